/*
 * Stand-in for the maker's token library (uz.yt.token): the secure channel parameters of a token connection.
 */
package uz.yt.token.dto;

public class TokenConnectionParams {

    private final byte[] enc;
    private final byte[] mac;
    private final byte[] dek;
    private final String diversification;
    private final String apduMode;
    private final int loadSize;

    public TokenConnectionParams(byte[] enc, byte[] mac, byte[] dek, String diversification, String apduMode, int loadSize) {
        this.enc = enc;
        this.mac = mac;
        this.dek = dek;
        this.diversification = diversification;
        this.apduMode = apduMode;
        this.loadSize = loadSize;
    }

    public byte[] getEnc() {
        return enc;
    }

    public String getDiversification() {
        return diversification;
    }

    public String getApduMode() {
        return apduMode;
    }

    public int getLoadSize() {
        return loadSize;
    }
}
