/*
 * Exposes an "open_truststore" function that takes the id of a token key store session, reads the
 * four configured certificate files from the token's service, and registers a new trust-store
 * session built from the readable ones. That session holds a provider that returns these
 * certificates, optionally filtered by exact subject name and by validity at a given date. The new
 * session key and its type are returned. Unknown ids, ids of other session types and build errors
 * each produce a distinct failure response.
 */
package uz.yt.eimzo.kernel.plugin.truststore.ftjc;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.kernel.plugin.truststore.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.token.service.Service;

public class TrustStoreFtjcPlugin extends AbstractPlugin {
	private static final Logger LOG = Logger.getLogger(TrustStoreFtjcPlugin.class.getName());

	public TrustStoreFtjcPlugin() {
		super("truststore-ftjc", "Плагин для работы с хранилищами доверенных сертификатов в USB-токене FT Javacard");
	}

	/**
	 * Read order here is also the order of certificates in every provider result.
	 */
	private Service.FileType[] trustedCertificateFiles = { Service.FileType.ROOT_CERTIFICATE,
			Service.FileType.TRUSTED_CERTIFICATE_1, Service.FileType.TRUSTED_CERTIFICATE_2,
			Service.FileType.TRUSTED_CERTIFICATE_3 };

	@Func(name = "open_truststore", desc = "Открывает хранилище доверенных сертификатов")
	public JsonResponse openTruststore(
			@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {

		SessionData sessionData = sessionManager.getSessionData(tokenId);
		SessionManager.Type type = sessionManager.getSessionDataType(tokenId);

		// Sessions of other types fall through to the mismatch failure at the end, not this one.
		if (type == null) {
			return new JsonFailResponse("Ключ по идентификатору не найден");
		}

		if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
			Service service = (Service) sessionData.get("$$TOKEN_SERVICE");

			try {
				List<X509Certificate> trustedList = new LinkedList<>();

				for (Service.FileType ft : trustedCertificateFiles) {
					try {
						// A missing or malformed file only drops that certificate, so the store
						// can end up empty without any error.
						X509Certificate certificate = CommonUtils.convert(service.readAllFile(ft), provider);
						trustedList.add(certificate);
					} catch (Throwable e) {
						// files that cannot be read or converted are skipped
					}
				}

				// The provider captures trustedList and, on each call, re-encodes and reconverts
				// every certificate with the plugin's provider.
				TrustedCertificateProvider tcp = new TrustedCertificateProvider() {

					@Override
					public X509Certificate[] get(CertificateMatch match) throws ProviderException {
						try {
							List<X509Certificate> list = new LinkedList<>();
							for (X509Certificate cer : trustedList) {
								X509CertificateHolder holder = new X509CertificateHolder(cer.getEncoded());
								X509Certificate certificate = new JcaX509CertificateConverter()
										.setProvider(TrustStoreFtjcPlugin.this.provider).getCertificate(holder);

								// A null match returns every stored certificate.
								if (match != null) {
									// Plain string equality against the trimmed name, so a
									// different attribute order or spacing in the DN does not
									// match.
									if (match.getX500Name() != null
											&& !certificate.getSubjectDN().getName().equals(match.getX500Name().trim())) {
										continue;
									}

									// Validity is inclusive at both ends: kept when notBefore <=
									// validAt <= notAfter, e.g. a certificate whose notAfter
									// equals validAt is still returned.
									if (match.getValidAt() != null
											&& (!(certificate.getNotBefore().before(match.getValidAt())
													|| certificate.getNotBefore().equals(match.getValidAt()))
											|| !(certificate.getNotAfter().after(match.getValidAt())
													|| certificate.getNotAfter().equals(match.getValidAt())))) {
										continue;
									}
								}

								list.add(certificate);
							}

							// No match yields an empty array, not null.
							return list.toArray(new X509Certificate[0]);
						} catch (Throwable t) {
							throw new ProviderException(t);
						}
					}

				};

				SessionData data = new SessionData();
				// The response echoes this stored value, so callers always receive "TRUST_STORE".
				data.put("$TYPE", SessionManager.Type.TRUST_STORE.name());
				data.put("$$TRUSTED_CERTIFICATE_PROVIDER", tcp);
				String key = sessionManager.setSessionData(data);
				return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));

			} catch (Throwable t) {
				// Logged with the plugin name as the message.
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}

		return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
	}

}
