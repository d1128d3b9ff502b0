/*
 * Implements a "truststore" plugin whose list_truststore function turns a session id into the list
 * of trusted certificates held in that session. The session data and its type are both looked up
 * by the same id through the plugin's session manager. Only a TRUST_STORE session is read: the
 * certificate provider stored in it is queried, and each certificate becomes a view paired with
 * its Base64 DER encoding. Unknown ids, other session types and thrown errors each return a
 * distinct failure response rather than propagating.
 */
package uz.yt.eimzo.kernel.plugin.truststore;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.cams.pki.view.CertificateView;
import uz.yt.eimzo.kernel.plugin.truststore.json.JsonListTrustedCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.truststore.json.JsonTrustedCertificateEntry;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

public class TrustStorePlugin extends AbstractPlugin {
	private static final Logger LOG = Logger.getLogger(TrustStorePlugin.class.getName());

	public TrustStorePlugin() {
		super("truststore", "Плагин для работы с хранилищами доверенных сертификатов");
	}

	@Func(name = "list_truststore", desc = "Получить список доверенных сертификатов")
	public JsonResponse listTruststore(@Arg(name = "tsid") String tsid) {
		SessionData sessionData = sessionManager.getSessionData(tsid);
		SessionManager.Type type = sessionManager.getSessionDataType(tsid);

		// A null type means the id matches no session; this check must come first, since calling
		// equals on null would throw.
		if (type == null) {
			return new JsonFailResponse("Ключ по идентификатору не найден");
		}

		if (type.equals(SessionManager.Type.TRUST_STORE)) {
			try {
				// A new formatter is built on each call, so its mutable state is never shared
				// between concurrent calls.
				ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

				TrustedCertificateProvider tcp = (TrustedCertificateProvider) sessionData
						.get("$$TRUSTED_CERTIFICATE_PROVIDER");

				X509Certificate[] certificates = tcp.get(null);

				List<JsonTrustedCertificateEntry> list = new LinkedList<>();

				for (X509Certificate certificate : certificates) {
					CertificateView view = mvc.get(certificate);
					// The certificate's DER bytes are encoded as Base64 text; an encoding failure
					// is handled by the catch-all below.
					String certificate_64 = Base64.toBase64String(certificate.getEncoded());
					list.add(new JsonTrustedCertificateEntry(view, certificate_64));
				}

				return new JsonListTrustedCertificatesResponse(list.toArray(new JsonTrustedCertificateEntry[0]));

			} catch (ProviderException ex) {
				LOG.log(Level.SEVERE, name, ex);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}

		// Reached when the id is known but its session holds another kind of data.
		return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
	}

}
