package uz.yt.eimzo.kernel;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates and CRLs of the stand-in algorithms for the tests.
 */
public class TestPki {

    public static final long DAY = 24L * 60 * 60 * 1000;

    private final Provider provider;
    private long serial = 1;

    public TestPki(Provider provider) {
        this.provider = provider;
    }

    public KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    private ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").setProvider(provider).build(key);
    }

    /**
     * Certificate for subject's key, valid from a year ago for a year on, signed by the issuer key
     * (self-signed when issuer is null), with the extensions given.
     */
    public X509Certificate certificate(String subject, KeyPair subjectKeys, X509Certificate issuer, PrivateKey issuerKey, Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++),
                new Date(now - 365 * DAY), new Date(now + 365 * DAY), new X500Name(subject), subjectKeys.getPublic());
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().setProvider(provider)
                .getCertificate(builder.build(signer(issuerKey == null ? subjectKeys.getPrivate() : issuerKey)));
    }

    /**
     * CRL of the issuer, updated now, that revokes the certificate at revokedAt.
     */
    public byte[] crl(X509Certificate issuer, PrivateKey issuerKey, X509Certificate revoked, Date revokedAt) throws Exception {
        return crl(issuer, issuerKey, revoked, revokedAt, CRLReason.keyCompromise);
    }

    /**
     * The same CRL with the reason code given, none when it is 0.
     */
    public byte[] crl(X509Certificate issuer, PrivateKey issuerKey, X509Certificate revoked, Date revokedAt, int reason) throws Exception {
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), now);
        builder.setNextUpdate(new Date(now.getTime() + 7 * DAY));
        builder.addCRLEntry(revoked.getSerialNumber(), revokedAt, reason);
        return builder.build(signer(issuerKey)).getEncoded();
    }
}
