/*
 * Stand-in for the maker's PKI library (uz.yt.cams): makes PKCS#7/CMS signed documents with a private key
 * (the stand-in signature SHA256withECDSA), or adds a signer to an existing one.
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class DocumentSigner {

    static final String SIGNATURE_ALG = "SHA256withECDSA";

    private final Provider provider;
    private final X509Certificate[] chain;
    private final PrivateKey privateKey;

    public DocumentSigner(Provider provider, X509Certificate[] chain, PrivateKey privateKey) {
        this.provider = provider;
        this.chain = chain;
        this.privateKey = privateKey;
    }

    public byte[] getPkcs7(byte[] document, boolean attached)
            throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        return generator().generate(new CMSProcessableByteArray(document), attached).getEncoded();
    }

    public byte[] appendPkcs7Attached(byte[] pkcs7)
            throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        CMSSignedData signedDocument = new CMSSignedData(pkcs7);
        return append(signedDocument, signedDocument.getSignedContent(), true);
    }

    public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] originalDocument)
            throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        return append(new CMSSignedData(pkcs7), new CMSProcessableByteArray(originalDocument), false);
    }

    private byte[] append(CMSSignedData signedDocument, CMSTypedData content, boolean attached)
            throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
        CMSSignedDataGenerator gen = generator();
        gen.addCertificates(signedDocument.getCertificates());
        gen.addSigners(signedDocument.getSignerInfos());
        return gen.generate(content, attached).getEncoded();
    }

    private CMSSignedDataGenerator generator() throws CertificateEncodingException, OperatorCreationException, CMSException {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(provider).build());
        gen.addSignerInfoGenerator(builder.build(
                new JcaContentSignerBuilder(SIGNATURE_ALG).setProvider(provider).build(privateKey), chain[0]));
        gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        return gen;
    }
}
