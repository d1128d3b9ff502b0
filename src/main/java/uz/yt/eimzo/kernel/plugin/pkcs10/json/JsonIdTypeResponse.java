/*
 * Success response type holding two strings, kpId and type, set only through its constructor and
 * exposed by no accessor.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {
    private String kpId;
    private String type;

    public JsonIdTypeResponse(String kpId, String type) {
        this.kpId = kpId;
        this.type = type;
    }
}
