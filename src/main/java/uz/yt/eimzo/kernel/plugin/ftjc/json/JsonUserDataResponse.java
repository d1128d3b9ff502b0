/*
 * Success response type holding one string, userData64, readable and writable through its
 * accessors; with the no-argument constructor the value stays null until it is set.
 */
package uz.yt.eimzo.kernel.plugin.ftjc.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonUserDataResponse extends JsonSuccessfulResponse {
    private String userData64;

    public JsonUserDataResponse() {
    }

    public JsonUserDataResponse(String userData64) {
        this.userData64 = userData64;
    }

    public String getUserData64() {
        return userData64;
    }

    public void setUserData64(String userData64) {
        this.userData64 = userData64;
    }
}
