/*
 * Successful JSON response that pairs a CRL identifier with a type string. Both fields have
 * getters and setters, so it can be built empty and filled in later, or built in one constructor
 * call.
 */
package uz.yt.eimzo.kernel.plugin.crl.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private String crlId;
    private String type;

    public JsonIdTypeResponse() {
    }

    public JsonIdTypeResponse(String crlId, String type) {
        this.crlId = crlId;
        this.type = type;
    }

    public String getCrlId() {
        return crlId;
    }

    public void setCrlId(String crlId) {
        this.crlId = crlId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
