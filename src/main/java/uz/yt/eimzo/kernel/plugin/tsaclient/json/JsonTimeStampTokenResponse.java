/*
 * Extends JsonSuccessfulResponse with one string, timestamp_token_64, which is assigned only by
 * the constructor and has no accessor here.
 */
package uz.yt.eimzo.kernel.plugin.tsaclient.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampTokenResponse extends JsonSuccessfulResponse {

    private String timestamp_token_64;

    public JsonTimeStampTokenResponse(String timestamp_token_64) {
        this.timestamp_token_64 = timestamp_token_64;
    }
}
