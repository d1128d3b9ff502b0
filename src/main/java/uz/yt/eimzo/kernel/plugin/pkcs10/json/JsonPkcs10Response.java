/*
 * Success response type holding one string, pkcs10_64, set by its only constructor and with no
 * accessor.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonPkcs10Response extends JsonSuccessfulResponse {
    private String pkcs10_64;

    public JsonPkcs10Response(String pkcs10_64) {
        this.pkcs10_64 = pkcs10_64;
    }
}
