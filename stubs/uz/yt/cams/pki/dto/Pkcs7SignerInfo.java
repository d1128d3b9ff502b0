/*
 * Stand-in for the maker's PKI library (uz.yt.cams): what verification found out about one signer of a
 * PKCS#7/CMS document.
 */
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cms.SignerId;
import org.bouncycastle.tsp.TimeStampToken;

public class Pkcs7SignerInfo {

    private final SignerId signerId;
    private final byte[] signature;
    private final Date signingTime;
    private boolean verified;
    private X509Certificate[] certificateChain = new X509Certificate[0];
    private boolean certificateVerified;
    private X509Certificate trustedCertificate;
    private TimeStampToken timeStampToken;
    private boolean timeStampVerified;
    private Boolean statusValid;
    private Date statusUpdatedAt;
    private Date statusNextUpdateAt;
    private RevokedStatusInfo revokedStatusInfo;

    public Pkcs7SignerInfo(SignerId signerId, byte[] signature, Date signingTime) {
        this.signerId = signerId;
        this.signature = signature;
        this.signingTime = signingTime;
    }

    public SignerId getSignerId() {
        return signerId;
    }

    public byte[] getSignature() {
        return signature;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    /**
     * When the certificate status is asked for: the time stamp's time, else the signing time.
     */
    public Date getStatusDate() {
        if (timeStampToken != null && timeStampVerified) {
            return timeStampToken.getTimeStampInfo().getGenTime();
        }
        return signingTime != null ? signingTime : new Date();
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public void setCertificateChain(X509Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    public boolean isCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    public void setTrustedCertificate(X509Certificate trustedCertificate) {
        this.trustedCertificate = trustedCertificate;
    }

    public TimeStampToken getTimeStampToken() {
        return timeStampToken;
    }

    public boolean isTimeStampVerified() {
        return timeStampVerified;
    }

    public void setTimeStamp(TimeStampToken timeStampToken, boolean timeStampVerified) {
        this.timeStampToken = timeStampToken;
        this.timeStampVerified = timeStampVerified;
    }

    public Boolean getStatusValid() {
        return statusValid;
    }

    public Date getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public Date getStatusNextUpdateAt() {
        return statusNextUpdateAt;
    }

    public RevokedStatusInfo getRevokedStatusInfo() {
        return revokedStatusInfo;
    }

    public void setStatus(boolean statusValid, Date statusUpdatedAt, Date statusNextUpdateAt, RevokedStatusInfo revokedStatusInfo) {
        this.statusValid = statusValid;
        this.statusUpdatedAt = statusUpdatedAt;
        this.statusNextUpdateAt = statusNextUpdateAt;
        this.revokedStatusInfo = revokedStatusInfo;
    }
}
