/*
 * Successful response that carries the trusted certificate entries in a single array field,
 * storing the given array reference unchanged.
 */
package uz.yt.eimzo.kernel.plugin.truststore.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListTrustedCertificatesResponse extends JsonSuccessfulResponse {
	private JsonTrustedCertificateEntry[] trusted_certificates;

	public JsonListTrustedCertificatesResponse(JsonTrustedCertificateEntry[] trusted_certificates) {
		this.trusted_certificates = trusted_certificates;
	}

}
