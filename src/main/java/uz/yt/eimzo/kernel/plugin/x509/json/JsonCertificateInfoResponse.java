/*
 * Wraps one CertificateView in a successful plugin response, holding the reference passed to the
 * constructor without copying it or checking it for null.
 */
package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.cams.pki.view.CertificateView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateInfoResponse extends JsonSuccessfulResponse {

    private CertificateView certificate_info;

    public JsonCertificateInfoResponse(CertificateView certificate_info) {
        this.certificate_info = certificate_info;
    }
}
