/*
 * Response type that marks itself successful through the inherited success flag and holds a list
 * of KeyInfo entries fixed at construction, with no accessor.
 */
package uz.yt.eimzo.kernel.plugin.pfx.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListPfxCertificatesResponse extends JsonResponse {
    private final List<KeyInfo> certificates;

    public JsonListPfxCertificatesResponse(List<KeyInfo> certificates) {
        this.success = true;
        this.certificates = certificates;
    }
}
