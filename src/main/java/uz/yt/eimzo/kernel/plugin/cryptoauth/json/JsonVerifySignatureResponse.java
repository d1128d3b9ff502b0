/*
 * JSON response that reports whether a signature verified; success is true even when valid is
 * false.
 */
package uz.yt.eimzo.kernel.plugin.cryptoauth.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonVerifySignatureResponse extends JsonResponse {

    private boolean valid;

    public JsonVerifySignatureResponse(boolean valid) {
        this.valid = valid;
        this.success = true;
    }

}
