package uz.yt.eimzo.kernel.plugin.crl.view;

import uz.yt.cams.pki.dto.RevokedStatusInfo;

/**
 * Certificate status answered by crl.check_certificate.
 */
public class CertificateStatusView {

    private String forDate;
    private boolean statusValid;
    private String statusUpdatedAt;
    private String statusNextUpdateAt;
    private RevokedStatusInfo revokedStatusInfo;

    public void setForDate(String forDate) {
        this.forDate = forDate;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
    }

    public void setStatusUpdatedAt(String statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public void setStatusNextUpdateAt(String statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }
}
