/*
 * Builds CMS SignedData (PKCS#7) messages with Bouncy Castle, where the signature comes from a
 * ContentSigner built by TokenContentSignerBuilder from the stored Service and Provider, and
 * chain[0] is the signer certificate. getPkcs7 signs a new document. The two append methods parse
 * an existing message, add one new signer next to the copied signer infos, and merge its
 * certificates with the local chain. Each call builds a new generator, digest provider and signer,
 * so no state is kept between calls beyond the three constructor fields. The chain must hold at
 * least one certificate, or chain[0] throws.
 */
package uz.yt.eimzo.kernel.plugin.ftjc.signer;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import uz.yt.token.jce.TokenContentSignerBuilder;
import uz.yt.token.service.Service;

public class FTJCDocumentSigner {
    protected Provider provider;
    protected X509Certificate[] chain;
    protected Service service;

    public FTJCDocumentSigner(Provider provider, X509Certificate[] chain, Service service) {
        this.provider = provider;
        this.chain = chain;
        this.service = service;
    }

    /**
     * When attached is true the document is embedded in the output; when it is false only the
     * signature and certificates are written, and a verifier needs the document separately.
     */
    public byte[] getPkcs7(byte[] document, boolean attached) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, NoSuchAlgorithmException {
        CMSTypedData msg = new CMSProcessableByteArray(document);

        List<X509Certificate> certChain = Arrays.asList(chain);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // Digest algorithms for the signer info are looked up through the given provider and not
        // through the default JCA provider order.
        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ContentSigner contentSigner = new TokenContentSignerBuilder(service, provider).build();
        // The signer info names chain[0] as the signer, so that certificate must match the key the
        // content signer uses, or the signature will not verify; the rest of the chain only goes
        // into the certificate set.
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));

        gen.addCertificates(certs);

        return gen.generate(msg, attached).getEncoded();
    }


    /**
     * Adds a signature to a detached message. The new signer signs originalDocument while the
     * earlier signer infos are copied unchanged, so originalDocument must be the same content the
     * earlier signers signed for every signature to verify against one document. The result is
     * again detached.
     */
    public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] originalDocument) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, NoSuchAlgorithmException {
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);

        CMSTypedData msg = new CMSProcessableByteArray(originalDocument);

        List<X509Certificate> certChain = Arrays.asList(chain);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ContentSigner contentSigner = new TokenContentSignerBuilder(service, provider).build();
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));

        // Certificates already in the message are kept, and the local chain is added after them.
        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(certs);

        SignerInformationStore signers = signedDocument.getSignerInfos();
        // Existing signer infos are carried over as they are and are not signed again.
        gen.addSigners(signers);

        return gen.generate(msg, false).getEncoded();
    }

    /**
     * Adds a signature to an attached message by signing its encapsulated content and embedding
     * that content again; the input must carry that content, since no document is passed in
     * separately.
     */
    public byte[] appendPkcs7Attached(byte[] pkcs7) throws CertificateEncodingException, OperatorCreationException, CMSException, IOException, NoSuchAlgorithmException {
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);

        List<X509Certificate> certChain = Arrays.asList(chain);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);

        ContentSigner contentSigner = new TokenContentSignerBuilder(service, provider).build();
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));

        gen.addCertificates(signedDocument.getCertificates());
        gen.addCertificates(certs);

        SignerInformationStore signers = signedDocument.getSignerInfos();
        gen.addSigners(signers);

        return gen.generate(signedDocument.getSignedContent(), true).getEncoded();
    }

}
