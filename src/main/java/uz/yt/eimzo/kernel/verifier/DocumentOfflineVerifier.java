package uz.yt.eimzo.kernel.verifier;

import java.security.Provider;

import uz.yt.cams.pki.DocumentVerifier;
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

    @Override
    protected void checkStatus(Pkcs7SignerInfo signer) {
        StatusRequestInfo sri = new StatusRequestInfo(signer.getCertificateChain()[0], signer.getStatusDate());
        ocsp.check(sri);
        signer.setStatus(sri.isStatusValid(), sri.getStatusUpdatedAt(), sri.getStatusNextUpdateAt(), sri.getRevokedStatusInfo());
    }
}
