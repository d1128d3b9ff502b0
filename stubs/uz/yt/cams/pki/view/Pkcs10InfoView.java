/*
 * Stand-in for the maker's PKI library (uz.yt.cams): the details of a PKCS#10 certification request.
 */
package uz.yt.cams.pki.view;

public class Pkcs10InfoView {

    private final String subjectName;
    private final String publicKeyAlgName;
    private final String publicKey;
    private final String signatureAlgName;
    private final boolean signatureValid;

    public Pkcs10InfoView(String subjectName, String publicKeyAlgName, String publicKey, String signatureAlgName, boolean signatureValid) {
        this.subjectName = subjectName;
        this.publicKeyAlgName = publicKeyAlgName;
        this.publicKey = publicKey;
        this.signatureAlgName = signatureAlgName;
        this.signatureValid = signatureValid;
    }
}
