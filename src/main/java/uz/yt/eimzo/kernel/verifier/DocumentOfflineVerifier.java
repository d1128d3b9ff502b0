package uz.yt.eimzo.kernel.verifier;

import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSException;

import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.kernel.dto.StatusRequestInfo;
import uz.yt.eimzo.kernel.provider.OfflineCertificateStatusProvider;

/**
 * Verifies a PKCS#7/CMS document, the status of each signer's certificate taken offline (from a CRL)
 * at the time stamp's time, or at the signing time.
 */
public class DocumentOfflineVerifier extends DocumentVerifier {

    private final OfflineCertificateStatusProvider ocsp;

    public DocumentOfflineVerifier(Provider provider, TrustedCertificateProvider tcp, OfflineCertificateStatusProvider ocsp) {
        super(provider, tcp);
        this.ocsp = ocsp;
    }

    public Pkcs7Info verifyPkcs7WithTimeStampAttached(byte[] pkcs7) throws CMSException {
        return checkStatus(verifyPkcs7Attached(pkcs7));
    }

    public Pkcs7Info verifyPkcs7WithTimeStampDetached(byte[] pkcs7, byte[] document) throws CMSException {
        return checkStatus(verifyPkcs7Detached(pkcs7, document));
    }

    private Pkcs7Info checkStatus(Pkcs7Info info) {
        for (Pkcs7SignerInfo signer : info) {
            X509Certificate[] chain = signer.getCertificateChain();
            if (chain.length == 0) {
                continue;
            }
            StatusRequestInfo sri = new StatusRequestInfo(chain[0], signer.getStatusDate());
            ocsp.check(sri);
            signer.setStatus(sri.isStatusValid(), sri.getStatusUpdatedAt(), sri.getStatusNextUpdateAt(), sri.getRevokedStatusInfo());
        }
        return info;
    }
}
