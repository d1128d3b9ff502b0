/*
 * Holds one trusted certificate as a CertificateView together with a string named certificate_64,
 * both set only by the constructor.
 */
package uz.yt.eimzo.kernel.plugin.truststore.json;

import uz.yt.cams.pki.view.CertificateView;

public class JsonTrustedCertificateEntry {
	private CertificateView certificate_info;
	private String certificate_64;

	public JsonTrustedCertificateEntry(CertificateView certificate_info, String certificate_64) {
		this.certificate_info = certificate_info;
		this.certificate_64 = certificate_64;
	}
}
