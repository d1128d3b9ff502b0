/*
 * Successful JSON response that carries CRL details in the crl_info field; the no-argument
 * constructor leaves that field null.
 */
package uz.yt.eimzo.kernel.plugin.crl.json;

import uz.yt.eimzo.kernel.plugin.crl.view.CrlView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCrlInfoResponse extends JsonSuccessfulResponse {

    private CrlView crl_info;

    public JsonCrlInfoResponse() {
    }

    public JsonCrlInfoResponse(CrlView crl_info) {
        this.crl_info = crl_info;
    }
}
