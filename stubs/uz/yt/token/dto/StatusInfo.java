/*
 * Stand-in for the maker's token library (uz.yt.token): the token's PIN status.
 */
package uz.yt.token.dto;

public class StatusInfo {

    private final boolean userPinValidated;
    private final int userPinTriesLeft;

    public StatusInfo(boolean userPinValidated, int userPinTriesLeft) {
        this.userPinValidated = userPinValidated;
        this.userPinTriesLeft = userPinTriesLeft;
    }

    public boolean isUserPinValidated() {
        return userPinValidated;
    }
}
