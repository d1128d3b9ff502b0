/*
 * Wraps a certificate chain, given as an array of strings, in a successful plugin response,
 * keeping the caller's array reference.
 */
package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateChainResponse extends JsonSuccessfulResponse {

    private String[] certificates;

    public JsonCertificateChainResponse(String[] certificates) {
        this.certificates = certificates;
    }
}
