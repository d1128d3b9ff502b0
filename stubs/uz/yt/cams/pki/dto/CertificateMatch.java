/*
 * Stand-in for the maker's PKI library (uz.yt.cams): which trusted certificates a caller looks for.
 */
package uz.yt.cams.pki.dto;

import java.util.Date;

public class CertificateMatch {

    private final String x500Name;
    private final Date validAt;

    public CertificateMatch(String x500Name, Date validAt) {
        this.x500Name = x500Name;
        this.validAt = validAt;
    }

    public String getX500Name() {
        return x500Name;
    }

    public Date getValidAt() {
        return validAt;
    }
}
