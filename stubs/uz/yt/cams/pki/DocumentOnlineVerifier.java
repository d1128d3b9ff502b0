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

import org.bouncycastle.cms.CMSException;

import uz.yt.cams.pki.dto.Pkcs7Info;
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

    public Pkcs7Info verifyPkcs7WithTimeStampAttached(byte[] pkcs7) throws CMSException {
        return checkStatus(verifyPkcs7Attached(pkcs7));
    }

    public Pkcs7Info verifyPkcs7WithTimeStampDetached(byte[] pkcs7, byte[] document) throws CMSException {
        return checkStatus(verifyPkcs7Detached(pkcs7, document));
    }

    private Pkcs7Info checkStatus(Pkcs7Info info) {
        for (Pkcs7SignerInfo signer : info) {
            X509Certificate[] chain = signer.getCertificateChain();
            X509Certificate issuer = chain.length > 1 ? chain[1] : signer.getTrustedCertificate();
            if (chain.length == 0 || issuer == null) {
                continue;
            }
            try {
                csp.check(chain[0], issuer, signer.getStatusDate(), signer);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "OCSP", e);
            }
        }
        return info;
    }
}
