/*
 * Stand-in for the maker's PKI library (uz.yt.cams): verifies each signer of a PKCS#7/CMS document: its
 * signature, its certificate chain against the trusted certificates (when a provider of them is given),
 * its time-stamp token and, in subclasses with a source of certificate status, its certificate status.
 */
package uz.yt.cams.pki;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

public class DocumentVerifier {

    private static final int MAX_CHAIN_LENGTH = 10;

    protected final Provider provider;
    private final TrustedCertificateProvider tcp;

    public DocumentVerifier(Provider provider, TrustedCertificateProvider tcp) {
        this.provider = provider;
        this.tcp = tcp;
    }

    public Pkcs7Info verifyPkcs7Attached(byte[] pkcs7) throws CMSException {
        return verify(new CMSSignedData(pkcs7));
    }

    public Pkcs7Info verifyPkcs7Detached(byte[] pkcs7, byte[] document) throws CMSException {
        return verify(new CMSSignedData(new CMSProcessableByteArray(document), pkcs7));
    }

    /**
     * Verify, and put each signer's certificate status into its info (see checkStatus).
     */
    public Pkcs7Info verifyPkcs7WithTimeStampAttached(byte[] pkcs7) throws CMSException {
        return checkStatus(verifyPkcs7Attached(pkcs7));
    }

    public Pkcs7Info verifyPkcs7WithTimeStampDetached(byte[] pkcs7, byte[] document) throws CMSException {
        return checkStatus(verifyPkcs7Detached(pkcs7, document));
    }

    private Pkcs7Info checkStatus(Pkcs7Info info) {
        for (Pkcs7SignerInfo signer : info) {
            if (signer.getCertificateChain().length > 0) {
                checkStatus(signer);
            }
        }
        return info;
    }

    /**
     * Put the status of the signer's certificate at its status date into the signer info: a verifier
     * with a source of certificate status does; this one has none.
     */
    protected void checkStatus(Pkcs7SignerInfo signer) {
    }

    private Pkcs7Info verify(CMSSignedData signedData) {
        Store<X509CertificateHolder> certificates = signedData.getCertificates();
        List<Pkcs7SignerInfo> signers = new ArrayList<>();
        for (SignerInformation signer : signedData.getSignerInfos()) {
            Pkcs7SignerInfo info = new Pkcs7SignerInfo(signer.getSID(), signer.getSignature(), signingTime(signer));
            Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
            if (!matches.isEmpty()) {
                X509CertificateHolder holder = matches.iterator().next();
                try {
                    info.setVerified(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(holder)));
                } catch (Exception e) {
                    info.setVerified(false);
                }
                info.setCertificateChain(chain(holder, certificates));
                if (tcp != null) {
                    verifyChain(info);
                }
            }
            Attribute timeStamp = signer.getUnsignedAttributes() == null ? null
                    : signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            if (timeStamp != null) {
                try {
                    TimeStampToken token = new TimeStampToken(new CMSSignedData(
                            timeStamp.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
                    info.setTimeStamp(token, verifyTimeStamp(token, signer.getSignature()));
                } catch (Exception e) {
                    info.setTimeStamp(null, false);
                }
            }
            signers.add(info);
        }
        byte[] document = signedData.isDetachedSignature() ? null : (byte[]) signedData.getSignedContent().getContent();
        return new Pkcs7Info(signers, document);
    }

    private static Date signingTime(SignerInformation signer) {
        Attribute attribute = signer.getSignedAttributes() == null ? null
                : signer.getSignedAttributes().get(CMSAttributes.signingTime);
        return attribute == null ? null : Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
    }

    /**
     * The signer's certificate and its issuers among the document's certificates.
     */
    private X509Certificate[] chain(X509CertificateHolder holder, Store<X509CertificateHolder> certificates) {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        List<X509Certificate> chain = new ArrayList<>();
        try {
            X509CertificateHolder current = holder;
            while (current != null && chain.size() < MAX_CHAIN_LENGTH) {
                chain.add(converter.getCertificate(current));
                X509CertificateHolder issuer = null;
                if (!current.getIssuer().equals(current.getSubject())) {
                    for (X509CertificateHolder candidate : certificates.getMatches(null)) {
                        if (candidate.getSubject().equals(current.getIssuer())) {
                            issuer = candidate;
                        }
                    }
                }
                current = issuer;
            }
        } catch (Exception e) {
            // a certificate that can't be read ends the chain
        }
        return chain.toArray(new X509Certificate[0]);
    }

    /**
     * Each certificate of the chain is signed by the next one, and the last one by a trusted certificate.
     */
    private void verifyChain(Pkcs7SignerInfo info) {
        X509Certificate[] chain = info.getCertificateChain();
        try {
            for (int i = 0; i + 1 < chain.length; i++) {
                chain[i].verify(chain[i + 1].getPublicKey(), provider.getName());
            }
            X509Certificate last = chain[chain.length - 1];
            Date validAt = info.getSigningTime() != null ? info.getSigningTime() : new Date();
            for (X509Certificate trusted : tcp.get(new CertificateMatch(last.getIssuerDN().getName(), validAt))) {
                try {
                    last.verify(trusted.getPublicKey(), provider.getName());
                    info.setTrustedCertificate(trusted);
                    info.setCertificateVerified(true);
                    return;
                } catch (Exception e) {
                    // signed by another key, try the next one
                }
            }
        } catch (Exception e) {
            // a broken chain is not verified
        }
        info.setCertificateVerified(false);
    }

    /**
     * The token stamps this signature, and its time-stamp authority signed it.
     */
    private boolean verifyTimeStamp(TimeStampToken token, byte[] signature) {
        try {
            MessageDigest digest = MessageDigest.getInstance(
                    token.getTimeStampInfo().getMessageImprintAlgOID().getId(), provider);
            if (!MessageDigest.isEqual(digest.digest(signature), token.getTimeStampInfo().getMessageImprintDigest())) {
                return false;
            }
            Collection<X509CertificateHolder> tsa = token.getCertificates().getMatches(token.getSID());
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(tsa.iterator().next()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
