/*
 * Stand-in for the maker's PKI library (uz.yt.cams): asks a certificate's status by OCSP at the address of
 * the certificate's Authority Information Access extension, signing the request with the requestor's key
 * when one is given. The answer must be signed by the issuer or by a responder that the issuer certified.
 */
package uz.yt.cams.pki.provider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CRLReason;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.cams.pki.exception.ProviderException;

public class DefaultCertificateStatusProvder implements CertificateStatusProvder {

    private final Provider provider;
    private final X509CertificateHolder requestor;
    private final PrivateKey requestorKey;

    public DefaultCertificateStatusProvder(Provider provider, TrustedCertificateProvider tcp) {
        this(provider, tcp, null, null);
    }

    public DefaultCertificateStatusProvder(Provider provider, TrustedCertificateProvider tcp, X509CertificateHolder requestor, PrivateKey requestorKey) {
        this.provider = provider;
        this.requestor = requestor;
        this.requestorKey = requestorKey;
    }

    @Override
    public void check(X509Certificate subject, X509Certificate issuer, Date forDate, Pkcs7SignerInfo signerInfo) throws ProviderException {
        try {
            CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build()
                    .get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), subject.getSerialNumber());
            OCSPReqBuilder builder = new OCSPReqBuilder().addRequest(id);
            OCSPReq request;
            if (requestorKey != null) {
                builder.setRequestorName(requestor.getSubject());
                request = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(provider).build(requestorKey),
                        new X509CertificateHolder[]{requestor});
            } else {
                request = builder.build();
            }

            OCSPResp response = new OCSPResp(post(ocspUrl(subject), request.getEncoded()));
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new ProviderException("OCSP response status " + response.getStatus());
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            X509Certificate responder = new JcaX509CertificateConverter().setProvider(provider).getCertificate(basic.getCerts()[0]);
            if (!responder.equals(issuer)) {
                responder.verify(issuer.getPublicKey(), provider.getName());
            }
            if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider).build(responder))) {
                throw new ProviderException("OCSP response signature is invalid");
            }
            for (SingleResp single : basic.getResponses()) {
                if (!single.getCertID().equals(id)) {
                    continue;
                }
                CertificateStatus status = single.getCertStatus();
                if (status instanceof RevokedStatus && !((RevokedStatus) status).getRevocationTime().after(forDate)) {
                    RevokedStatus revoked = (RevokedStatus) status;
                    RevokedStatusInfo revokedStatusInfo = new RevokedStatusInfo(revoked.getRevocationTime());
                    if (revoked.hasRevocationReason()) {
                        revokedStatusInfo.setCrlReason(CRLReason.values()[revoked.getRevocationReason()].name());
                    }
                    signerInfo.setStatus(false, single.getThisUpdate(), single.getNextUpdate(), revokedStatusInfo);
                } else {
                    // good, or revoked only after that date; unknown is not valid
                    boolean known = status == CertificateStatus.GOOD || status instanceof RevokedStatus;
                    signerInfo.setStatus(known, single.getThisUpdate(), single.getNextUpdate(), null);
                }
                return;
            }
            throw new ProviderException("OCSP response has no status of " + subject.getSerialNumber().toString(16));
        } catch (ProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderException(e);
        }
    }

    private static String ocspUrl(X509Certificate certificate) throws Exception {
        byte[] extension = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extension != null) {
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
            for (AccessDescription description : aia.getAccessDescriptions()) {
                if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                    return ((ASN1String) description.getAccessLocation().getName()).getString();
                }
            }
        }
        throw new ProviderException("OCSP address of " + certificate.getSerialNumber().toString(16) + " not found");
    }

    private static byte[] post(String url, byte[] request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        try (OutputStream os = connection.getOutputStream()) {
            os.write(request);
        }
        try (InputStream is = connection.getInputStream()) {
            return is.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }
}
