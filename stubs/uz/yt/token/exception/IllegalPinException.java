/*
 * Stand-in for the maker's token library (uz.yt.token): the token refused the form of a PIN.
 */
package uz.yt.token.exception;

public class IllegalPinException extends Exception {

    public IllegalPinException(String message) {
        super(message);
    }
}
