/*
 * Successful JSON response that carries a certificate status view; the no-argument constructor
 * leaves the status null.
 */
package uz.yt.eimzo.kernel.plugin.crl.json;

import uz.yt.eimzo.kernel.plugin.crl.view.CertificateStatusView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateCheckResponse extends JsonSuccessfulResponse {

    private CertificateStatusView status;

    public JsonCertificateCheckResponse() {
    }

    public JsonCertificateCheckResponse(CertificateStatusView status) {
        this.status = status;
    }
}
