/*
 * Stand-in for the maker's PKI library (uz.yt.cams): a source of trusted certificates.
 */
package uz.yt.cams.pki.provider;

import java.security.cert.X509Certificate;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

public interface TrustedCertificateProvider {

    /**
     * @param match what to look for, or null for every trusted certificate
     */
    X509Certificate[] get(CertificateMatch match) throws ProviderException;
}
