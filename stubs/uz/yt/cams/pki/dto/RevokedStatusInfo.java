/*
 * Stand-in for the maker's PKI library (uz.yt.cams): when and why a certificate was revoked.
 */
package uz.yt.cams.pki.dto;

import java.util.Date;

public class RevokedStatusInfo {

    private final Date revocationDate;
    private String crlReason;

    public RevokedStatusInfo(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public String getCrlReason() {
        return crlReason;
    }

    public void setCrlReason(String crlReason) {
        this.crlReason = crlReason;
    }
}
