/*
 * Stand-in for the maker's PKI library (uz.yt.cams): a private key with its certificate chain.
 */
package uz.yt.cams.common.dto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CertificateKeyInfo {

    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    public CertificateKeyInfo(PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificateChain[0];
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
