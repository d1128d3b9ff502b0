/*
 * Supplies token connection parameters by keeping the diversification, APDU mode and load size
 * from the given defaults and putting this provider's ENC, MAC and DEK arrays in place of the
 * defaults' key values.
 */
package uz.yt.eimzo.kernel.plugin.ftjc.params;

import net.sf.scuba.smartcards.CardService;

import uz.yt.token.dto.TokenConnectionParams;
import uz.yt.token.params.ParametersProvider;

public class CBSTokenConnectionParamsProvider implements ParametersProvider {
    public final byte[] ENC = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    public final byte[] MAC = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    public final byte[] DEK = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    @Override
    public TokenConnectionParams provide(CardService cardService, TokenConnectionParams defaultParams) {
        // cardService is not read, and defaultParams must be non-null because its getters are
        // called.
        return new TokenConnectionParams(
                ENC,
                MAC,
                DEK,
                defaultParams.getDiversification(),
                defaultParams.getApduMode(),
                defaultParams.getLoadSize()
        );
    }
}
