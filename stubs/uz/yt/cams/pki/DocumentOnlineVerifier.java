/*
 * Stand-in for the maker's PKI library (uz.yt.cams): verifies a PKCS#7/CMS document as DocumentVerifier
 * does, and asks each signer's certificate status of a certificate status provider (OCSP) at the time
 * stamp's time, or at the signing time.
 */
package uz.yt.cams.pki;

import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.provider.CertificateStatusProvder;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

public class DocumentOnlineVerifier extends DocumentVerifier {

    private static final Logger LOG = Logger.getLogger(DocumentOnlineVerifier.class.getName());

    private final CertificateStatusProvder csp;

    public DocumentOnlineVerifier(Provider provider, TrustedCertificateProvider tcp, CertificateStatusProvder csp) {
        super(provider, tcp);
        this.csp = csp;
    }

    @Override
    protected void checkStatus(Pkcs7SignerInfo signer) {
        X509Certificate[] chain = signer.getCertificateChain();
        X509Certificate issuer = chain.length > 1 ? chain[1] : signer.getTrustedCertificate();
        if (issuer == null) {
            return;
        }
        try {
            csp.check(chain[0], issuer, signer.getStatusDate(), signer);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "OCSP", e);
        }
    }
}
