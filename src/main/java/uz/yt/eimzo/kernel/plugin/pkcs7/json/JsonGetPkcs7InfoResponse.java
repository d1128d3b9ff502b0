/*
 * Success response type wrapping one Pkcs7InfoView, set by its only constructor and not exposed
 * through any accessor.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7.json;

import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetPkcs7InfoResponse extends JsonSuccessfulResponse {
    private Pkcs7InfoView pkcs7Info;

    public JsonGetPkcs7InfoResponse(Pkcs7InfoView pkcs7Info) {
        this.pkcs7Info = pkcs7Info;
    }
}
