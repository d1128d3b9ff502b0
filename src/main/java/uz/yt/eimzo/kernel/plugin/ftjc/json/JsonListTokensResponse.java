/*
 * Success response type carrying a list of TokenInfo, which is set only through the constructor
 * and has no getter or setter.
 */
package uz.yt.eimzo.kernel.plugin.ftjc.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.ftjc.dto.TokenInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListTokensResponse extends JsonSuccessfulResponse {
    private List<TokenInfo> tokens;

    public JsonListTokensResponse() {
    }

    public JsonListTokensResponse(List<TokenInfo> tokens) {
        this.tokens = tokens;
    }
}
