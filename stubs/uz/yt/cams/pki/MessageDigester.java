/*
 * Stand-in for the maker's PKI library (uz.yt.cams): hash of a message.
 */
package uz.yt.cams.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class MessageDigester {

    private final Provider provider;

    public MessageDigester(Provider provider) {
        this.provider = provider;
    }

    public byte[] getDigest(byte[] message, String digestAlg) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(digestAlg, provider).digest(message);
    }
}
