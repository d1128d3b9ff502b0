/*
 * Stand-in for the maker's PKI library (uz.yt.cams): turns the library's models into views for a page.
 */
package uz.yt.cams.pki.converter;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.view.CertificateView;
import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.cams.pki.view.TimeStampBasicInfoView;

public class ModelViewConverter {

    private final DateFormat dateFormat;

    public ModelViewConverter(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public CertificateView get(X509Certificate certificate) {
        return new CertificateView(certificate.getSerialNumber().toString(16),
                certificate.getSubjectX500Principal().getName(),
                certificate.getIssuerX500Principal().getName(),
                dateFormat.format(certificate.getNotBefore()),
                dateFormat.format(certificate.getNotAfter()),
                certificate.getPublicKey().getAlgorithm(),
                certificate.getSigAlgName());
    }

    public Pkcs7InfoView get(Pkcs7Info info) {
        List<Pkcs7InfoView.SignerView> signers = new ArrayList<>();
        for (Pkcs7SignerInfo signer : info) {
            Pkcs7InfoView.SignerView view = new Pkcs7InfoView.SignerView();
            view.signerId = signer.getSignerId().getSerialNumber().toString(16);
            view.signingTime = format(signer.getSigningTime());
            view.signature = Hex.toHexString(signer.getSignature());
            view.verified = signer.isVerified();
            X509Certificate[] chain = signer.getCertificateChain();
            view.certificate = new CertificateView[chain.length];
            for (int i = 0; i < chain.length; i++) {
                view.certificate[i] = get(chain[i]);
            }
            view.certificateVerified = signer.isCertificateVerified();
            view.trustedCertificate = signer.getTrustedCertificate() == null ? null : get(signer.getTrustedCertificate());
            view.statusValid = signer.getStatusValid();
            view.statusUpdatedAt = format(signer.getStatusUpdatedAt());
            view.statusNextUpdateAt = format(signer.getStatusNextUpdateAt());
            view.revokedStatusInfo = signer.getRevokedStatusInfo();
            view.timeStampInfo = signer.getTimeStampToken() == null ? null : get(signer.getTimeStampToken());
            view.timeStampVerified = signer.isTimeStampVerified();
            signers.add(view);
        }
        return new Pkcs7InfoView(info.getDocument() == null ? null : Base64.toBase64String(info.getDocument()),
                signers.toArray(new Pkcs7InfoView.SignerView[0]));
    }

    public TimeStampBasicInfoView get(TimeStampToken token) {
        TimeStampTokenInfo info = token.getTimeStampInfo();
        return new TimeStampBasicInfoView(format(info.getGenTime()), info.getSerialNumber().toString(16),
                info.getPolicy().getId(), info.getMessageImprintAlgOID().getId(),
                Hex.toHexString(info.getMessageImprintDigest()), info.getTsa() == null ? null : info.getTsa().toString());
    }

    private String format(Date date) {
        return date == null ? null : dateFormat.format(date);
    }
}
