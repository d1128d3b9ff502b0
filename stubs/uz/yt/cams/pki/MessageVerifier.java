/*
 * Stand-in for the maker's PKI library (uz.yt.cams): verification of a message's signature, or of a hash's.
 */
package uz.yt.cams.pki;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class MessageVerifier {

    private final Provider provider;

    public MessageVerifier(Provider provider) {
        this.provider = provider;
    }

    public boolean verifySignature(PublicKey publicKey, byte[] signature, byte[] message, String digestAlg)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        return verifyDigestSignature(publicKey, signature, MessageDigest.getInstance(digestAlg, provider).digest(message));
    }

    public boolean verifyDigestSignature(PublicKey publicKey, byte[] signature, byte[] digest)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature verifier = Signature.getInstance(MessageSigner.DIGEST_SIGNATURE_ALG, provider);
        verifier.initVerify(publicKey);
        verifier.update(digest);
        return verifier.verify(signature);
    }
}
