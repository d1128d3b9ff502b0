/*
 * Stand-in for the maker's token library (uz.yt.token): the token refused a wrong PIN.
 */
package uz.yt.token.exception;

public class InvalidPinException extends Exception {

    public InvalidPinException(String message) {
        super(message);
    }
}
