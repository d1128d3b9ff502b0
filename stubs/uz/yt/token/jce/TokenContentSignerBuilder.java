/*
 * Stand-in for the maker's token library (uz.yt.token): a BouncyCastle ContentSigner whose signature the
 * token makes. build(): what is written is the data, hashed here; build(digestAlg): what is written is the
 * ready hash. Either way the token signs the hash (ecdsa-with-SHA256, the stand-in signature).
 */
package uz.yt.token.jce;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.function.Supplier;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;

import uz.yt.token.service.Service;

public class TokenContentSignerBuilder {

    private static final String DIGEST_ALG = "OZDST-1106-2009-2-A";
    private static final AlgorithmIdentifier SIGNATURE_ALG = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withECDSA");

    private final Service service;
    private final Provider provider;

    public TokenContentSignerBuilder(Service service, Provider provider) {
        this.service = service;
        this.provider = provider;
    }

    /**
     * Signer of data: hashes what is written, then the token signs.
     */
    public ContentSigner build() throws OperatorCreationException {
        try {
            MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG, provider);
            return signer(new OutputStream() {
                @Override
                public void write(int b) {
                    digest.update((byte) b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    digest.update(b, off, len);
                }
            }, digest::digest);
        } catch (NoSuchAlgorithmException e) {
            throw new OperatorCreationException(e.getMessage(), e);
        }
    }

    /**
     * Signer of a ready hash of the given algorithm: what is written is the hash.
     */
    public ContentSigner build(String digestAlg) throws OperatorCreationException {
        ByteArrayOutputStream hash = new ByteArrayOutputStream();
        return signer(hash, hash::toByteArray);
    }

    private ContentSigner signer(OutputStream stream, Supplier<byte[]> hash) {
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return SIGNATURE_ALG;
            }

            @Override
            public OutputStream getOutputStream() {
                return stream;
            }

            @Override
            public byte[] getSignature() {
                try {
                    return service.sign(hash.get());
                } catch (Exception e) {
                    throw new RuntimeOperatorException("Token signature failed: " + e.getMessage(), e);
                }
            }
        };
    }
}
