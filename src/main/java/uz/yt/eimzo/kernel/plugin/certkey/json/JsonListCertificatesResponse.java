/*
 * Successful JSON reply carrying the found keys; the constructor sets the inherited success flag
 * and keeps the given list.
 */
package uz.yt.eimzo.kernel.plugin.certkey.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.certkey.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListCertificatesResponse extends JsonResponse {

    private final List<KeyInfo> certificates;

    public JsonListCertificatesResponse(List<KeyInfo> certificates) {
        this.success = true;
        this.certificates = certificates;
    }
}
