package uz.yt.eimzo.kernel.plugin.certkey.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private String keyId;
    private String type;

    public JsonIdTypeResponse(String keyId, String type) {
        this.keyId = keyId;
        this.type = type;
    }
}
