/*
 * Successful JSON response that holds a digest as a hex string, set once by its only constructor.
 */
package uz.yt.eimzo.kernel.plugin.cryptoauth.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetDigestResponse extends JsonSuccessfulResponse {

    private String digest_hex;

    public JsonGetDigestResponse(String digest_hex) {
        this.digest_hex = digest_hex;
    }

}
