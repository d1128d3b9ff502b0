/*
 * Stand-in for the maker's PKI library (uz.yt.cams): attaches an RFC 3161 time-stamp token to a signer of a
 * PKCS#7/CMS document, as its signature time-stamp (unsigned attribute).
 */
package uz.yt.cams.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.exception.SignerNotFoundException;

public class TimeStamper {

    public TimeStamper(Provider provider) {
    }

    public byte[] attachTimeStampToken(byte[] pkcs7, BigInteger signerSerialNumber, byte[] timeStampToken)
            throws CMSException, CertificateEncodingException, IOException, NoSuchAlgorithmException,
            ProviderException, SignerNotFoundException, TSPException {
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        TimeStampToken token = new TimeStampToken(new CMSSignedData(timeStampToken));
        List<SignerInformation> signers = new ArrayList<>();
        boolean found = false;
        for (SignerInformation signer : signedData.getSignerInfos()) {
            if (signerSerialNumber.equals(signer.getSID().getSerialNumber())) {
                AttributeTable attributes = signer.getUnsignedAttributes() != null ? signer.getUnsignedAttributes()
                        : new AttributeTable(new Hashtable<>());
                attributes = attributes.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                        .add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure());
                signer = SignerInformation.replaceUnsignedAttributes(signer, attributes);
                found = true;
            }
            signers.add(signer);
        }
        if (!found) {
            throw new SignerNotFoundException("Signer " + signerSerialNumber.toString(16) + " not found");
        }
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers)).getEncoded();
    }
}
