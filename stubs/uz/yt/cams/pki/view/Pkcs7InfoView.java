/*
 * Stand-in for the maker's PKI library (uz.yt.cams): a verified PKCS#7/CMS document shown to a page.
 */
package uz.yt.cams.pki.view;

import uz.yt.cams.pki.dto.RevokedStatusInfo;

public class Pkcs7InfoView {

    private final String document64;
    private final SignerView[] signers;

    public Pkcs7InfoView(String document64, SignerView[] signers) {
        this.document64 = document64;
        this.signers = signers;
    }

    public static class SignerView {
        public String signerId;
        public String signingTime;
        public String signature;
        public boolean verified;
        public CertificateView[] certificate;
        public boolean certificateVerified;
        public CertificateView trustedCertificate;
        public Boolean statusValid;
        public String statusUpdatedAt;
        public String statusNextUpdateAt;
        public RevokedStatusInfo revokedStatusInfo;
        public TimeStampBasicInfoView timeStampInfo;
        public boolean timeStampVerified;
    }
}
