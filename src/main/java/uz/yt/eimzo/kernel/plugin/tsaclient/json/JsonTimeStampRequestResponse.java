/*
 * Extends JsonSuccessfulResponse with one string, timestamp_request_64, which is assigned only by
 * the constructor and has no accessor here.
 */
package uz.yt.eimzo.kernel.plugin.tsaclient.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampRequestResponse extends JsonSuccessfulResponse {

    private String timestamp_request_64;

    public JsonTimeStampRequestResponse(String timestamp_request_64) {
        this.timestamp_request_64 = timestamp_request_64;
    }
}
