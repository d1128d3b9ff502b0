/*
 * Successful plugin response pairing an identifier with a type string; the constructor sets both
 * fields, and getters and setters read or replace them later.
 */
package uz.yt.eimzo.kernel.plugin.ytks.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private String ytksId;
    private String type;

    public JsonIdTypeResponse(String ytksId, String type) {
        this.ytksId = ytksId;
        this.type = type;
    }

    public String getYtksId() {
        return ytksId;
    }

    public void setYtksId(String ytksId) {
        this.ytksId = ytksId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
