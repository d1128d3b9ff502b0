/*
 * Success response type pairing a Pkcs10InfoView with a string, pkcs10_64; both can be set
 * together through the two-argument constructor.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10.json;

import uz.yt.cams.pki.view.Pkcs10InfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonPkcs10InfoResponse extends JsonSuccessfulResponse {
    private Pkcs10InfoView pkcs10_info;
    private String pkcs10_64;

    public JsonPkcs10InfoResponse(Pkcs10InfoView pkcs10_info, String pkcs10_64) {
        this.pkcs10_info = pkcs10_info;
        this.pkcs10_64 = pkcs10_64;
    }

    /**
     * Leaves both fields null; pkcs10_info can be filled later through its setter, but pkcs10_64
     * has no setter, so it stays null on this path.
     */
    public JsonPkcs10InfoResponse() {
    }

    public Pkcs10InfoView getPkcs10_info() {
        return pkcs10_info;
    }

    public void setPkcs10_info(Pkcs10InfoView pkcs10_info) {
        this.pkcs10_info = pkcs10_info;
    }

    public String getPkcs10_64() {
        return pkcs10_64;
    }
}
