/*
 * Stand-in for the maker's PKI library (uz.yt.cams): a PKCS#7/CMS document has no such signer.
 */
package uz.yt.cams.pki.exception;

public class SignerNotFoundException extends Exception {

    public SignerNotFoundException(String message) {
        super(message);
    }
}
