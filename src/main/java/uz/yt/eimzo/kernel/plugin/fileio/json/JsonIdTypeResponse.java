/*
 * Successful JSON response that pairs a file identifier with a type string; the no-argument
 * constructor leaves both null.
 */
package uz.yt.eimzo.kernel.plugin.fileio.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {

    private String fileId;
    private String type;

    public JsonIdTypeResponse() {
    }

    public JsonIdTypeResponse(String fileId, String type) {
        this.fileId = fileId;
        this.type = type;
    }
}
