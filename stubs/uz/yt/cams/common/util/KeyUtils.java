/*
 * Stand-in for the maker's PKI library (uz.yt.cams): key decoding and key store access, on the JCA.
 */
package uz.yt.cams.common.util;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import uz.yt.cams.common.dto.CertificateKeyInfo;

public class KeyUtils {

    private final Provider provider;

    public KeyUtils(Provider provider) {
        this.provider = provider;
    }

    /**
     * Decode a PKCS#8 private key.
     */
    public PrivateKey generatePrivateKey(byte[] encoded, String algorithm)
            throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
        return KeyFactory.getInstance(algorithm, provider.getName()).generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /**
     * Private key and certificate chain of a key store entry.
     */
    public CertificateKeyInfo fetchKeyInfo(KeyStore keyStore, String alias, String password)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
        if (privateKey == null) {
            throw new UnrecoverableKeyException("No private key under alias " + alias);
        }
        Certificate[] chain = keyStore.getCertificateChain(alias);
        return new CertificateKeyInfo(privateKey, Arrays.copyOf(chain, chain.length, X509Certificate[].class));
    }
}
