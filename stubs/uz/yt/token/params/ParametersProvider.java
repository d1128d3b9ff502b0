/*
 * Stand-in for the maker's token library (uz.yt.token): gives the secure channel parameters of a token.
 */
package uz.yt.token.params;

import net.sf.scuba.smartcards.CardService;

import uz.yt.token.dto.TokenConnectionParams;

public interface ParametersProvider {

    TokenConnectionParams provide(CardService cardService, TokenConnectionParams defaultParams);
}
