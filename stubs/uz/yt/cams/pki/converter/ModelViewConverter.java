/*
 * Stand-in for the maker's PKI library (uz.yt.cams): turns the library's models into views for a page.
 */
package uz.yt.cams.pki.converter;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.view.CertificateView;
import uz.yt.cams.pki.view.Pkcs10InfoView;
import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.cams.pki.view.TimeStampBasicInfoView;

public class ModelViewConverter {

    private static final DefaultAlgorithmNameFinder ALGORITHM_NAMES = new DefaultAlgorithmNameFinder();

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

    /**
     * The request's details, and whether its signature verifies with its own public key.
     */
    public Pkcs10InfoView get(PKCS10CertificationRequest request) {
        String publicKeyAlgName = null;
        boolean signatureValid;
        try {
            PublicKey publicKey = new JcaPKCS10CertificationRequest(request).getPublicKey();
            publicKeyAlgName = publicKey.getAlgorithm();
            signatureValid = request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey));
        } catch (Exception e) {
            signatureValid = false;
        }
        return new Pkcs10InfoView(request.getSubject().toString(), publicKeyAlgName,
                Hex.toHexString(request.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()),
                ALGORITHM_NAMES.getAlgorithmName(request.getSignatureAlgorithm()), signatureValid);
    }

    private String format(Date date) {
        return date == null ? null : dateFormat.format(date);
    }
}
