/*
 * JSON response that holds a hex-encoded signature; it extends the plain base response and sets
 * success to true itself.
 */
package uz.yt.eimzo.kernel.plugin.cryptoauth.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonGetSignatureResponse extends JsonResponse {

    private String signature_hex;

    public JsonGetSignatureResponse(String signature_hex) {
        this.signature_hex = signature_hex;
        this.success = true;
    }
}
