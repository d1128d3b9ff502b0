/*
 * Response type that marks itself successful by setting the inherited success flag and holds the
 * set of disk strings passed in.
 */
package uz.yt.eimzo.kernel.plugin.pfx.json;

import java.util.Set;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListDisksResponse extends JsonResponse {
    private Set<String> disks;

    public JsonListDisksResponse(Set<String> disks) {
        this.success = true;
        this.disks = disks;
    }
}
