/*
 * Stand-in for the maker's PKI library (uz.yt.cams): signature of a message, or of its ready hash.
 * A signature over data equals the signature over the data's hash.
 */
package uz.yt.cams.pki;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

public class MessageSigner {

    static final String DIGEST_SIGNATURE_ALG = "NONEwithECDSA";

    private final Provider provider;
    private final PrivateKey privateKey;

    public MessageSigner(Provider provider, PrivateKey privateKey) {
        this.provider = provider;
        this.privateKey = privateKey;
    }

    public byte[] getSignature(byte[] message, String digestAlg)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        return getDigestSignature(MessageDigest.getInstance(digestAlg, provider).digest(message));
    }

    public byte[] getDigestSignature(byte[] digest)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signature = Signature.getInstance(DIGEST_SIGNATURE_ALG, provider);
        signature.initSign(privateKey);
        signature.update(digest);
        return signature.sign();
    }
}
