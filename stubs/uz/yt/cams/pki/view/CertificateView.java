/*
 * Stand-in for the maker's PKI library (uz.yt.cams): the details of a certificate shown to a page.
 */
package uz.yt.cams.pki.view;

public class CertificateView {

    private final String serialNumber;
    private final String subjectName;
    private final String issuerName;
    private final String validFrom;
    private final String validTo;
    private final String publicKeyAlgName;
    private final String signatureAlgName;

    public CertificateView(String serialNumber, String subjectName, String issuerName, String validFrom,
            String validTo, String publicKeyAlgName, String signatureAlgName) {
        this.serialNumber = serialNumber;
        this.subjectName = subjectName;
        this.issuerName = issuerName;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.publicKeyAlgName = publicKeyAlgName;
        this.signatureAlgName = signatureAlgName;
    }
}
