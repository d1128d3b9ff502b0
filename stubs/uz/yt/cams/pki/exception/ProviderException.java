/*
 * Stand-in for the maker's PKI library (uz.yt.cams): a provider failed.
 */
package uz.yt.cams.pki.exception;

public class ProviderException extends Exception {

    public ProviderException(String message) {
        super(message);
    }

    public ProviderException(Throwable cause) {
        super(cause);
    }
}
