/*
 * Response listing KeyInfo entries, extending the plain base response and setting its inherited
 * success flag in the constructor.
 */
package uz.yt.eimzo.kernel.plugin.ytks.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.ytks.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListYtksCertificatesResponse extends JsonResponse {

    /**
     * The list reference is final, but the supplier of the list can still change its contents.
     */
    private final List<KeyInfo> certificates;

    public JsonListYtksCertificatesResponse(List<KeyInfo> certificates) {
        this.success = true;
        this.certificates = certificates;
    }

}
