/*
 * Stand-in for the maker's PKI library (uz.yt.cams): a source of certificate status.
 */
package uz.yt.cams.pki.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.exception.ProviderException;

public interface CertificateStatusProvder {

    /**
     * Puts the status of the subject certificate, issued by issuer, at the date into the signer info.
     */
    void check(X509Certificate subject, X509Certificate issuer, Date forDate, Pkcs7SignerInfo signerInfo) throws ProviderException;
}
