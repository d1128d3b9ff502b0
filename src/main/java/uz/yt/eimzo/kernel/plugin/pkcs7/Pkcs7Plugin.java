/*
 * Exposes PKCS#7/CMS signing, co-signing, inspection, verification and timestamp attachment as
 * functions of a plugin; each function is a public method marked with @Func whose string arguments
 * are described by @Arg. Signing functions look up a session id in the inherited sessionManager
 * and pick a branch by the session type. The branches cover an in-memory certificate and private
 * key, a PFX or YTKS key store opened with a password, and a token that signs through its Service
 * object. Each signing branch builds the CMS, parses it again to pull out the new raw signature,
 * and returns BASE64 CMS, hex serial and hex signature. Verification functions combine an optional
 * trust store session with either an online certificate status provider or a CRL-based offline
 * provider, and return a Pkcs7InfoView. setProvider must run before any function that uses
 * keyUtils or timeStamper.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.pki.DocumentOnlineVerifier;
import uz.yt.cams.pki.DocumentSigner;
import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.TimeStamper;
import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.exception.SignerNotFoundException;
import uz.yt.cams.pki.provider.DefaultCertificateStatusProvder;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.cams.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.kernel.plugin.ftjc.FTJCPlugin;
import uz.yt.eimzo.kernel.plugin.ftjc.dto.PinTypeDesc;
import uz.yt.eimzo.kernel.plugin.ftjc.signer.FTJCDocumentSigner;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonGetPkcs7InfoResponse;
import uz.yt.eimzo.kernel.provider.OfflineCertificateStatusProvider;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.verifier.DocumentOfflineVerifier;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.service.Service;

/**
 * Plugin registered under the name "pkcs7". State kept across calls lives in the inherited
 * sessionManager, not in this class. Every function reports problems as a value: JsonFailResponse
 * for an expected condition such as an unknown id or a cancelled prompt, and JsonRuntimeException
 * for an exception caught inside a try block.
 */
public class Pkcs7Plugin extends AbstractPlugin {

	/**
	 * Shared by every function; each caught failure is logged at SEVERE with the inherited plugin
	 * name as the message and the throwable attached, so the stack trace survives even though the
	 * caller only gets a class name and message.
	 */
	private final static Logger LOG = Logger.getLogger(Pkcs7Plugin.class.getName());
	
	/**
	 * Rebuilt in setProvider from the current security provider. Every PFX and YTKS branch uses it
	 * to pull the certificate, chain and private key out of a KeyStore by alias and password. It
	 * stays null until setProvider has run.
	 */
	private KeyUtils keyUtils;
	/**
	 * Created in setProvider alongside keyUtils and used only by attachTimeStampTokenPkcs7, so
	 * that function depends on a provider having been set first.
	 */
	private TimeStamper timeStamper;

	/**
	 * Passes the plugin name and its description to AbstractPlugin; the provider-bound helpers are
	 * not built yet at this point.
	 */
	public Pkcs7Plugin() {
		super("pkcs7", "Плагин для работы с форматом PKCS#7/CMS");
	}

	/**
	 * The super call runs first, so the inherited provider field, which signers and verifiers read
	 * directly, and the two helpers built next all hold the same provider; calling this again
	 * replaces both helpers.
	 */
	@Override
	public void setProvider(Provider value) {
		super.setProvider(value);
		keyUtils = new KeyUtils(value);
		timeStamper = new TimeStamper(value);
	}

	/**
	 * Signs the BASE64-decoded data with the key behind id. Returns the new CMS in BASE64, the
	 * signer certificate serial in lowercase hex and the raw signature bytes in hex. Password and
	 * PIN prompts are interactive through askKeyPassword; patchedCreatePkcs7 takes them as an
	 * argument instead.
	 */
	@Func(
			name = "create_pkcs7",
			desc = "Создать PKCS#7/CMS документ подписав ключем задаваемым идентификатором")
	public JsonResponse createPkcs7(
		@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)") String data_64,	
		@Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id,
		@Arg(name = "detached", desc = 
			"Возможные значения: 'yes' - будет создан PKCS#7/CMS документ без вложения исходных данных, "
			+ "'no' или '' - будет создан PKCS#7/CMS документ с вложением исходных данных",
			optional = true) String detached
	) {
		// Both lookups use the same id. A null type means sessionManager does not know the id, and
		// that is checked before sessionData is read.
		SessionData sessionData = sessionManager.getSessionData(id);
		SessionManager.Type type = sessionManager.getSessionDataType(id);
		if (type == null) return new JsonFailResponse("Ключ по идентификатору не найден");

		// Only the exact string "yes" produces a detached CMS. "no", "" and anything else,
		// including "YES", embed the data, because equals is case-sensitive.
		final boolean attached = !detached.equals("yes");

		// The session already holds the certificate under "$$CERTIFICATE" and the key under
		// "$$PRIVATE_KEY", so no prompt is needed; the chain handed to the signer is a one-element
		// array holding just that certificate.
		if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
			try {
				// Decoding sits inside the try, so malformed BASE64 reaches the Throwable handler
				// and comes back as a JsonRuntimeException rather than escaping the function.
				byte[] data = Base64.decode(data_64);
				
				X509Certificate signerCertificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
				DocumentSigner signer = new DocumentSigner(provider, new X509Certificate[]{
						signerCertificate},
						(PrivateKey) sessionData.get("$$PRIVATE_KEY")
				);
				// The attached flag decides whether the content is embedded in the CMS or left out
				// of it.
				byte[] pkcs7 = signer.getPkcs7(data, attached);

				// The fresh CMS is parsed again with a null trusted-certificate provider, only to
				// reach its signer infos. A detached CMS carries no content, so the original data
				// has to be passed back in for that case.
				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				Pkcs7Info info = null;
				if(attached) info = verifier.verifyPkcs7Attached(pkcs7);
				else info = verifier.verifyPkcs7Detached(pkcs7, data);

				// Walks every signer info and keeps the signature of the last one whose signer id
				// serial equals the signing certificate serial. A newly created CMS has a single
				// signer, so this picks the signature just produced.
				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				Pkcs7SignerInfo pkcs7SignerInfo;
				while(signers.hasNext()) {
					pkcs7SignerInfo = signers.next();
					if(!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) continue;
					signature = pkcs7SignerInfo.getSignature();
				}

				// BigInteger.toString(16) gives lowercase hex with no leading zeros: serial 255
				// becomes "ff" and 4096 becomes "1000". attachTimeStampTokenPkcs7 parses this form
				// back with radix 16.
				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch (CMSException | CertificateEncodingException | IOException | OperatorCreationException ex) {
				// These checked exceptions get the same handling as the Throwable handler below:
				// the exception is logged and returned as its simple class name and message. No
				// password state is touched in this branch.
				LOG.log(Level.SEVERE, name, ex);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
			// For YTKS and PFX key stores the password is requested before any decoding or file
			// access, and the prompt shows the key store path from "$$KEY_STORE_PATH". sessionData
			// goes to askKeyPassword, and the same object is later passed to expirePassword.
			String password = askKeyPassword("Пароль ключа", "<html>"
						+ "Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
			// A null result means the prompt was cancelled. The function returns a failure without
			// touching the data or the key store.
			if (password == null) {
				return new JsonFailResponse("Ввод пароля отменен");
			}
			try {
				byte[] data = Base64.decode(data_64);

				CertificateKeyInfo cki;
				// A PFX store is reopened from its file as a PKCS12 KeyStore on every call, using
				// the entered password. Try-with-resources closes the stream even when load
				// throws, for example the IOException that PKCS12 loading raises for a wrong
				// password.
				if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
					KeyStore keyStore = KeyStore.getInstance("PKCS12");
					try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
						keyStore.load(fis, password.toCharArray());
					}
					// The alias saved in the session selects the entry, and the same password that
					// opened the file is passed to fetchKeyInfo for the key entry.
					String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
					cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
				}
				else {
					// A YTKS store is already loaded and held in the session under "$$KEY_STORE",
					// so no file is read here; only the alias and the password are supplied.
					cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
						(String) sessionData.get("$$KEY_STORE_ALIAS"), password);
				}

				// Only this certificate's serial is matched and returned, while the signer below
				// receives the whole chain from the key store.
				X509Certificate signerCertificate = cki.getCertificate();
				
				DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
				byte[] pkcs7 = signer.getPkcs7(data, attached);

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				Pkcs7Info info = null;
				if(attached) info = verifier.verifyPkcs7Attached(pkcs7);
				else info = verifier.verifyPkcs7Detached(pkcs7, data);

				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				Pkcs7SignerInfo pkcs7SignerInfo;
				while(signers.hasNext()) {
					pkcs7SignerInfo = signers.next();
					if(!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) continue;
					signature = pkcs7SignerInfo.getSignature();
				}

				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch (CMSException
					| CertificateException
					| IOException
					| KeyStoreException
					| NoSuchAlgorithmException
					| OperatorCreationException
					| UnrecoverableKeyException ex) {
				// After logging, expirePassword is called on the session for these checked errors,
				// which include a wrong password (UnrecoverableKeyException, or IOException from
				// KeyStore.load). Errors that reach the Throwable handler instead leave the
				// password state alone.
				LOG.log(Level.SEVERE, name, ex);
				expirePassword(sessionData);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
			// The token's Service object, kept in the session under "$$TOKEN_SERVICE", does the
			// signing. It is read before the try so that the InvalidPinException handler can still
			// query it.
			Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
			try {
				// The PIN is asked only while the token reports the user PIN as not validated, so
				// later calls on the same token sign without a prompt.
				if (!service.getStatusInfo().isUserPinValidated()) {
					// The prompt shows the user PIN description and the token identifier that
					// FTJCPlugin builds from the session. Unlike the key store prompt, no
					// sessionData is passed here.
					String password = askKeyPassword("ПИН код ключа",
							"<html>Введите " + PinTypeDesc.USER_PIN.getDesc()
									+ "<br />" + FTJCPlugin.getTokenIdentifier(sessionData));
					if (password == null) {
						return new JsonFailResponse("Ввод ПИН кода отменен");
					}
					// A rejected PIN raises IllegalPinException or InvalidPinException, which the
					// handlers below turn into plain failure responses instead of logged runtime
					// errors.
					service.validatePin(Service.PinType.USER_PIN, password);
				}

				// The chain comes from the session, not from the token. An empty array returns a
				// failure before chain[0] is read as the signer certificate.
				X509Certificate[] chain = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
				if (chain.length == 0) {
					return new JsonFailResponse("Ключ не содержит сертификат");
				}

				X509Certificate signerCertificate = chain[0];

				byte[] data = Base64.decode(data_64);

				// FTJCDocumentSigner takes the Service in place of a PrivateKey, so the
				// private-key operation goes through the token.
				FTJCDocumentSigner signer = new FTJCDocumentSigner(provider, chain, service);
				byte[] pkcs7 = signer.getPkcs7(data, attached);

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				Pkcs7Info info = null;
				if(attached) info = verifier.verifyPkcs7Attached(pkcs7);
				else info = verifier.verifyPkcs7Detached(pkcs7, data);

				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				Pkcs7SignerInfo pkcs7SignerInfo;
				while(signers.hasNext()) {
					pkcs7SignerInfo = signers.next();
					if(!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) continue;
					signature = pkcs7SignerInfo.getSignature();
				}

				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch(IllegalPinException ex) {
				// IllegalPinException maps to a fixed message and is not logged.
				return new JsonFailResponse("ПИН код недействителен");
			} catch (InvalidPinException ex) {
				// InvalidPinException maps to the text getPinLeftStr builds for the user PIN from
				// this service, and is not logged either.
				return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		else
		{
			// Ids of types with no signing branch, such as TRUST_STORE or CRL, end here.
			return new JsonFailResponse("Несоответствующий ключу идентификатор");
		}
	}

	/**
	 * Same signing flow as createPkcs7, but the key store password or token PIN comes from the
	 * optional password argument, with no dialog. A null or empty password fails for PFX and YTKS
	 * stores, and for a token only when its user PIN is not yet validated. The certificate-and-key
	 * branch ignores the argument.
	 */
	@Func(name = "patched_create_pkcs7", desc = "Создать PKCS#7/CMS документ подписав ключем задаваемым идентификатором")
	public JsonResponse patchedCreatePkcs7(@Arg(name = "password", desc = "Пароль ключа (строка)", optional = true) String password, @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)") String data_64, @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id, @Arg(name = "detached", desc = "Возможные значения: 'yes' - будет создан PKCS#7/CMS документ без вложения исходных данных, 'no' или '' - будет создан PKCS#7/CMS документ с вложением исходных данных", optional = true) String detached) {
		SessionData sessionData = sessionManager.getSessionData(id);
		SessionManager.Type type = sessionManager.getSessionDataType(id);
		if (type == null)
			return new JsonFailResponse("Ключ по идентификатору не найден");
		// As in createPkcs7, only the exact string "yes" leaves the content out.
		boolean attached = !detached.equals("yes");
		// This unbraced if governs the whole try statement. Every path through that try returns,
		// so this type never falls through to the checks that follow.
		if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY))
			try {
				byte[] data = Base64.decode(data_64);
				X509Certificate signerCertificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
				DocumentSigner signer = new DocumentSigner(this.provider, new X509Certificate[] { signerCertificate }, (PrivateKey) sessionData.get("$$PRIVATE_KEY"));
				// The signer gets a one-element chain holding the session certificate.
				byte[] pkcs7 = signer.getPkcs7(data, attached);
				// The CMS is parsed again with no trust store, only to read its signer infos.
				DocumentVerifier verifier = new DocumentVerifier(this.provider, null);
				Pkcs7Info info = null;
				if (attached) {
					info = verifier.verifyPkcs7Attached(pkcs7);
				} else {
					info = verifier.verifyPkcs7Detached(pkcs7, data);
				}
				// Keeps the last signer info whose serial matches, which is the only signer in a
				// fresh CMS.
				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				while (signers.hasNext()) {
					Pkcs7SignerInfo pkcs7SignerInfo = signers.next();
					if (!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
						continue;
					signature = pkcs7SignerInfo.getSignature();
				}
				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16),
						Hex.toHexString(signature));
			} catch (CMSException | CertificateEncodingException | IOException | OperatorCreationException ex) {
				LOG.log(Level.SEVERE, this.name, ex);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, this.name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		if (type.equals(SessionManager.Type.YTKS_KEY_STORE) ||
				type.equals(SessionManager.Type.PFX_KEY_STORE)) {
			// The unbraced if covers the try, so a null or empty password skips signing entirely
			// and falls to the "not passed" failure after it.
			if (password != null && !password.isEmpty())
				try {
					byte[] data = Base64.decode(data_64);
					CertificateKeyInfo certificateKeyInfo;
					if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
						// The PKCS12 file is opened with the argument password, and the stream is
						// closed by try-with-resources whether or not load succeeds.
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
							keyStore.load(fis, password.toCharArray());
						}
						String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
						certificateKeyInfo = this.keyUtils.fetchKeyInfo(keyStore, alias, password);
					} else {
						// YTKS path: the store object comes from the session, and only the key
						// entry uses the password.
						certificateKeyInfo = this.keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
					}
					X509Certificate signerCertificate = certificateKeyInfo.getCertificate();
					DocumentSigner signer = new DocumentSigner(this.provider, certificateKeyInfo.getCertificateChain(), certificateKeyInfo.getPrivateKey());
					// Signing happens only after the key entry has been recovered, so a wrong
					// password fails before any CMS is built.
					byte[] pkcs7 = signer.getPkcs7(data, attached);
					DocumentVerifier verifier = new DocumentVerifier(this.provider, null);
					Pkcs7Info info = null;
					if (attached) {
						info = verifier.verifyPkcs7Attached(pkcs7);
					} else {
						info = verifier.verifyPkcs7Detached(pkcs7, data);
					}
					byte[] signature = null;
					Iterator<Pkcs7SignerInfo> signers = info.iterator();
					while (signers.hasNext()) {
						Pkcs7SignerInfo pkcs7SignerInfo = signers.next();
						if (!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
							continue;
						signature = pkcs7SignerInfo.getSignature();
					}
					return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
							signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
				} catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex) {
					LOG.log(Level.SEVERE, this.name, ex);
					// The session password is expired on these errors even though no prompt was
					// used in this function; the same session data is shared with the prompting
					// functions.
					expirePassword(sessionData);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, this.name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			// Reached only when the password argument is null or empty.
			return new JsonFailResponse("Пароль не передан");
		}  if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
			Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
			try {
				// A token whose user PIN is already validated needs no password, so an empty
				// argument is accepted in that state.
				if (!service.getStatusInfo().isUserPinValidated()) {
					if (password == null || password.isEmpty()) {
						return new JsonFailResponse("Пароль не передан");
					}
					// The argument password is checked as the user PIN. A bad value ends in one of
					// the PIN handlers below.
					service.validatePin(Service.PinType.USER_PIN, password);
				}
				X509Certificate[] chain = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
				// An empty chain returns a failure before chain[0] is used.
				if (chain.length == 0) {
					return new JsonFailResponse("Ключ не содержит сертификат");
				}
				X509Certificate signerCertificate = chain[0];
				byte[] data = Base64.decode(data_64);
				// The token Service produces the signature; the chain is only embedded in the CMS.
				FTJCDocumentSigner signer = new FTJCDocumentSigner(this.provider, chain, service);
				byte[] pkcs7 = signer.getPkcs7(data, attached);
				DocumentVerifier verifier = new DocumentVerifier(this.provider, null);
				Pkcs7Info info = null;
				if (attached) {
					info = verifier.verifyPkcs7Attached(pkcs7);
				} else {
					info = verifier.verifyPkcs7Detached(pkcs7, data);
				}
				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				while (signers.hasNext()) {
					Pkcs7SignerInfo pkcs7SignerInfo = signers.next();
					if (!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
						continue;
					signature = pkcs7SignerInfo.getSignature();
				}
				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch (IllegalPinException ex) {
				// A rejected PIN value maps to a fixed failure message.
				return new JsonFailResponse("ПИН код недействителен");
			} catch (InvalidPinException ex) {
				// The failure message comes from getPinLeftStr for the user PIN on this service.
				return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, this.name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		// Reached for any type that has no branch above.
		return new JsonFailResponse("Несоответствующий ключу идентификатор");
	}

	/**
	 * Adds a signature by the key behind id to an existing CMS that embeds its content. The
	 * content is taken from the CMS, so no data argument is needed. The returned CMS keeps the
	 * earlier signers and adds the new one. Session lookup and prompting follow createPkcs7.
	 */
	@Func(
			name = "append_pkcs7_attached",
			desc = "Добавить подпись в существующий документ PKCS#7/CMS")
	// PKCS#7/CMS attached
	public JsonResponse appendPkcs7Attached(
		@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
		@Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id
	) {
		SessionData sessionData = sessionManager.getSessionData(id);
		SessionManager.Type type = sessionManager.getSessionDataType(id);
		if (type == null) return new JsonFailResponse("Ключ по идентификатору не найден");
		
		if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
			try {
				X509Certificate signerCertificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
				DocumentSigner signer = new DocumentSigner(provider, new X509Certificate[]{
						signerCertificate},
						(PrivateKey) sessionData.get("$$PRIVATE_KEY")
				);
				// The decoded CMS is handed to appendPkcs7Attached, which signs the content
				// already inside it and returns the extended structure.
				byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				// The CMS now holds several signers, and the loop below selects one by this
				// certificate's serial.
				Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);

				// If the same certificate had already signed this CMS, two signer infos match, and
				// the loop keeps the one the iterator yields last.
				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				Pkcs7SignerInfo pkcs7SignerInfo;
				while(signers.hasNext()) {
					pkcs7SignerInfo = signers.next();
					if(!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) continue;
					signature = pkcs7SignerInfo.getSignature();
				}

				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch (CMSException | CertificateEncodingException | IOException | OperatorCreationException ex) {
				LOG.log(Level.SEVERE, name, ex);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
			// The key store password is prompted for just as in createPkcs7, and the key store
			// path is shown in the dialog.
			String password = askKeyPassword("Пароль ключа", "<html>"
						+ "Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
			if (password == null) {
				return new JsonFailResponse("Ввод пароля отменен");
			}
			try {
				CertificateKeyInfo cki;
				if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
					// The PFX file is reloaded with the entered password on each call.
					KeyStore keyStore = KeyStore.getInstance("PKCS12");
					try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
						keyStore.load(fis, password.toCharArray());
					}
					String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
					cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
				}
				else {
					cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
							(String) sessionData.get("$$KEY_STORE_ALIAS"), password);
				}

				X509Certificate signerCertificate = cki.getCertificate();
				
				DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
				// The existing signers come from the decoded input; only the new signature is made
				// with this key store's key.
				byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);

				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				Pkcs7SignerInfo pkcs7SignerInfo;
				while(signers.hasNext()) {
					pkcs7SignerInfo = signers.next();
					if(!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) continue;
					signature = pkcs7SignerInfo.getSignature();
				}

				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch (CMSException
					| CertificateException
					| IOException
					| KeyStoreException
					| NoSuchAlgorithmException
					| OperatorCreationException
					| UnrecoverableKeyException ex) {
				LOG.log(Level.SEVERE, name, ex);
				// Expires the session password on these checked errors, including a wrong
				// password, before the error is returned.
				expirePassword(sessionData);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
			Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
			try {
				// The PIN is requested only when the token has not validated the user PIN yet.
				if (!service.getStatusInfo().isUserPinValidated()) {
					String password = askKeyPassword("ПИН код ключа",
							"<html>Введите " + PinTypeDesc.USER_PIN.getDesc()
									+ "<br />" + FTJCPlugin.getTokenIdentifier(sessionData));
					if (password == null) {
						return new JsonFailResponse("Ввод ПИН кода отменен");
					}
					service.validatePin(Service.PinType.USER_PIN, password);
				}

				X509Certificate[] chain = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");

				// The signer certificate is the first element of the chain kept in the session.
				X509Certificate signerCertificate = chain[0];

				FTJCDocumentSigner signer = new FTJCDocumentSigner(provider, chain, service);
				// The token signs the content already embedded in the decoded CMS.
				byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);

				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				Pkcs7SignerInfo pkcs7SignerInfo;
				while(signers.hasNext()) {
					pkcs7SignerInfo = signers.next();
					if(!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) continue;
					signature = pkcs7SignerInfo.getSignature();
				}

				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch(IllegalPinException ex) {
				// A rejected PIN gives a fixed failure message without logging.
				return new JsonFailResponse("ПИН код недействителен");
			} catch (InvalidPinException ex) {
				// The failure text comes from getPinLeftStr for the user PIN.
				return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		else
		{
			// Types with no signing branch end here.
			return new JsonFailResponse("Несоответствующий ключу идентификатор");
		}

	}

	/**
	 * appendPkcs7Attached with the key store password or token PIN taken from the optional
	 * password argument instead of a prompt. An empty string counts as absent.
	 */
	@Func(name = "patched_append_pkcs7_attached", desc = "Добавить подпись в существующий документ PKCS#7/CMS")
	
	public JsonResponse patchedAppendPkcs7Attached(@Arg(name = "password", desc = "Пароль ключа (строка)", optional = true) String password, @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64, @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
		SessionData sessionData = sessionManager.getSessionData(id);
		SessionManager.Type type = sessionManager.getSessionDataType(id);
		if (type == null)
			return new JsonFailResponse("Ключ по идентификатору не найден");
		// This unbraced if covers the try, and every path in it returns.
		if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY))
			try {
				X509Certificate signerCertificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
				DocumentSigner signer = new DocumentSigner(this.provider, new X509Certificate[] { signerCertificate }, (PrivateKey) sessionData.get("$$PRIVATE_KEY"));
				// The existing signers are kept and one signature by the session key is added.
				byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));
				DocumentVerifier verifier = new DocumentVerifier(this.provider, null);
				Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);
				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				while (signers.hasNext()) {
					Pkcs7SignerInfo pkcs7SignerInfo = signers.next();
					if (!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
						continue;
					signature = pkcs7SignerInfo.getSignature();
				}
				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16),
						Hex.toHexString(signature));
			} catch (CMSException | CertificateEncodingException | IOException | OperatorCreationException ex) {
				LOG.log(Level.SEVERE, this.name, ex);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, this.name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		if (type.equals(SessionManager.Type.YTKS_KEY_STORE) ||
				type.equals(SessionManager.Type.PFX_KEY_STORE)) {
			// The try runs only for a non-empty password; otherwise control drops to the "not
			// passed" failure.
			if (password != null && !password.isEmpty())
				try {
					CertificateKeyInfo certificateKeyInfo;
					if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
							keyStore.load(fis, password.toCharArray());
						}
						String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
						certificateKeyInfo = this.keyUtils.fetchKeyInfo(keyStore, alias, password);
					} else {
						certificateKeyInfo = this.keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
					}
					X509Certificate signerCertificate = certificateKeyInfo.getCertificate();
					DocumentSigner signer = new DocumentSigner(this.provider, certificateKeyInfo.getCertificateChain(), certificateKeyInfo.getPrivateKey());
					// Co-signs the embedded content with the entry recovered by the argument
					// password.
					byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));
					DocumentVerifier verifier = new DocumentVerifier(this.provider, null);
					Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);
					byte[] signature = null;
					Iterator<Pkcs7SignerInfo> signers = info.iterator();
					while (signers.hasNext()) {
						Pkcs7SignerInfo pkcs7SignerInfo = signers.next();
						if (!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
							continue;
						signature = pkcs7SignerInfo.getSignature();
					}
					return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
							signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
				} catch (CMSException | CertificateException |IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex) {

					LOG.log(Level.SEVERE, this.name, ex);
					// The session password is expired on these checked errors, the same as in the
					// prompting variant.
					expirePassword(sessionData);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, this.name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			return new JsonFailResponse("Пароль не передан");
		}
		if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
			Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
			try {
				// With the PIN already validated the password argument is not read at all.
				if (!service.getStatusInfo().isUserPinValidated()) {
					if (password == null || password.isEmpty()) {
						return new JsonFailResponse("Пароль не передан");
					}
					service.validatePin(Service.PinType.USER_PIN, password);
				}
				X509Certificate[] chain = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
				// The first chain element supplies the serial used to find the new signature.
				X509Certificate signerCertificate = chain[0];
				FTJCDocumentSigner signer = new FTJCDocumentSigner(this.provider, chain, service);
				byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));
				DocumentVerifier verifier = new DocumentVerifier(this.provider, null);
				Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);
				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				while (signers.hasNext()) {
					Pkcs7SignerInfo pkcs7SignerInfo = signers.next();
					if (!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
						continue;
					signature = pkcs7SignerInfo.getSignature();
				}
				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16),
						Hex.toHexString(signature));
			} catch (IllegalPinException ex) {
				return new JsonFailResponse("ПИН код недействителен");
			} catch (InvalidPinException ex) {
				return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, this.name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		// Fallback for session types that cannot sign.
		return new JsonFailResponse("Несоответствующий ключу идентификатор");
	}

	/**
	 * Adds a signature to an existing CMS that does not carry its content. The caller supplies the
	 * content as data_64, and the key is resolved as in createPkcs7. The same decoded data is used
	 * both for signing and for the verification that follows.
	 */
	@Func(
			name = "append_pkcs7_detached",
			desc = "Добавить подпись в существующий документ PKCS#7/CMS, который не содержит исходного документа")
	// PKCS#7/CMS detached
	public JsonResponse appendPkcs7Detached(
		@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы для подписания)") String data_64,
		@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
		@Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id
	) {
		SessionData sessionData = sessionManager.getSessionData(id);
		SessionManager.Type type = sessionManager.getSessionDataType(id);
		if (type == null) return new JsonFailResponse("Ключ по идентификатору не найден");

		if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
			try {
				// The content is decoded first, because both the signer and the verifier need it.
				byte[] data = Base64.decode(data_64);

				X509Certificate signerCertificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
				DocumentSigner signer = new DocumentSigner(provider, new X509Certificate[]{
						signerCertificate},
						(PrivateKey) sessionData.get("$$PRIVATE_KEY")
				);
				// The argument order is the CMS first, then the content.
				byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				// A detached CMS can only be parsed against its content, so the same data array is
				// passed again.
				Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);

				// Selects the last signer info whose serial matches the signing certificate;
				// earlier signers with other serials are skipped.
				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				Pkcs7SignerInfo pkcs7SignerInfo;
				while(signers.hasNext()) {
					pkcs7SignerInfo = signers.next();
					if(!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) continue;
					signature = pkcs7SignerInfo.getSignature();
				}

				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch (CMSException | CertificateEncodingException | IOException | OperatorCreationException ex) {
				LOG.log(Level.SEVERE, name, ex);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
			// The password prompt is the same as in the other key store branches.
			String password = askKeyPassword("Пароль ключа", "<html>"
						+ "Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
			if (password == null) {
				return new JsonFailResponse("Ввод пароля отменен");
			}
			try {
				// The data is decoded only after a password was entered, so a cancelled prompt
				// never decodes it.
				byte[] data = Base64.decode(data_64);

				CertificateKeyInfo cki;
				if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
					KeyStore keyStore = KeyStore.getInstance("PKCS12");
					try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
						keyStore.load(fis, password.toCharArray());
					}
					String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
					cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
				}
				else {
					cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
						(String) sessionData.get("$$KEY_STORE_ALIAS"), password);
				}

				X509Certificate signerCertificate = cki.getCertificate();
				
				DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
				// Co-signs the supplied content with the key recovered from the store.
				byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);

				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				Pkcs7SignerInfo pkcs7SignerInfo;
				while(signers.hasNext()) {
					pkcs7SignerInfo = signers.next();
					if(!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) continue;
					signature = pkcs7SignerInfo.getSignature();
				}

				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch (CMSException
					| CertificateException
					| IOException
					| KeyStoreException
					| NoSuchAlgorithmException
					| OperatorCreationException
					| UnrecoverableKeyException ex) {
				LOG.log(Level.SEVERE, name, ex);
				// The session password is expired on these checked errors.
				expirePassword(sessionData);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
			Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
			try {
				// The PIN prompt is shown only while the token's user PIN is not validated.
				if (!service.getStatusInfo().isUserPinValidated()) {
					String password = askKeyPassword("ПИН код ключа",
							"<html>Введите " + PinTypeDesc.USER_PIN.getDesc()
									+ "<br />" + FTJCPlugin.getTokenIdentifier(sessionData));
					if (password == null) {
						return new JsonFailResponse("Ввод ПИН кода отменен");
					}
					service.validatePin(Service.PinType.USER_PIN, password);
				}

				X509Certificate[] chain = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");

				X509Certificate signerCertificate = chain[0];

				// In this branch the content is decoded after the PIN step and after the signer
				// certificate is taken from the chain.
				byte[] data = Base64.decode(data_64);

				FTJCDocumentSigner signer = new FTJCDocumentSigner(provider, chain, service);
				// The token signs the supplied content and the result is merged into the existing
				// CMS.
				byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);

				DocumentVerifier verifier = new DocumentVerifier(provider, null);
				Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);

				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				Pkcs7SignerInfo pkcs7SignerInfo;
				while(signers.hasNext()) {
					pkcs7SignerInfo = signers.next();
					if(!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) continue;
					signature = pkcs7SignerInfo.getSignature();
				}

				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
						signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
			} catch(IllegalPinException ex) {
				// A rejected PIN gives a fixed message.
				return new JsonFailResponse("ПИН код недействителен");
			} catch (InvalidPinException ex) {
				// The message reports on the user PIN through getPinLeftStr.
				return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		else
		{
			// Unsupported session types end here.
			return new JsonFailResponse("Несоответствующий ключу идентификатор");
		}
	}

	/**
	 * appendPkcs7Detached with the password or PIN taken from the optional argument. A null or
	 * empty value fails for key stores, and for tokens only when the user PIN is not validated.
	 */
	@Func(name = "patched_append_pkcs7_detached", desc = "Добавить подпись в существующий документ PKCS#7/CMS, который не содержит исходного документа")
	public JsonResponse patchedAppendPkcs7Detached(@Arg(name = "password", desc = "Пароль ключа (строка)", optional = true) String password, @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы для подписания)") String data_64, @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64, @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
		SessionData sessionData = sessionManager.getSessionData(id);
		SessionManager.Type type = sessionManager.getSessionDataType(id);
		if (type == null)
			return new JsonFailResponse("Ключ по идентификатору не найден");
		// This unbraced if spans the try, and all of its paths return.
		if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY))
			try {
				byte[] data = Base64.decode(data_64);
				X509Certificate signerCertificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
				DocumentSigner signer = new DocumentSigner(this.provider, new X509Certificate[] { signerCertificate }, (PrivateKey) sessionData.get("$$PRIVATE_KEY"));
				// Merges a new signature over data into the decoded CMS.
				byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);
				DocumentVerifier verifier = new DocumentVerifier(this.provider, null);
				Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);
				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				while (signers.hasNext()) {
					Pkcs7SignerInfo pkcs7SignerInfo = signers.next();
					if (!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
						continue;
					signature = pkcs7SignerInfo.getSignature();
				}
				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16),
						Hex.toHexString(signature));
			} catch (CMSException | CertificateEncodingException | IOException | OperatorCreationException ex) {
				LOG.log(Level.SEVERE, this.name, ex);
				return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, this.name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		if (type.equals(SessionManager.Type.YTKS_KEY_STORE) ||
				type.equals(SessionManager.Type.PFX_KEY_STORE)) {
			// Without a non-empty password the try is skipped and the "not passed" failure
			// follows.
			if (password != null && !password.isEmpty())
				try {
					byte[] data = Base64.decode(data_64);
					CertificateKeyInfo certificateKeyInfo;
					if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
							keyStore.load(fis, password.toCharArray());
						}
						String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
						certificateKeyInfo = this.keyUtils.fetchKeyInfo(keyStore, alias, password);
					} else {
						certificateKeyInfo = this.keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
					}
					X509Certificate signerCertificate = certificateKeyInfo.getCertificate();
					DocumentSigner signer = new DocumentSigner(this.provider, certificateKeyInfo.getCertificateChain(), certificateKeyInfo.getPrivateKey());
					// Signs with the key store entry opened by the argument password.
					byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);
					DocumentVerifier verifier = new DocumentVerifier(this.provider, null);
					Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);
					byte[] signature = null;
					Iterator<Pkcs7SignerInfo> signers = info.iterator();
					while (signers.hasNext()) {
						Pkcs7SignerInfo pkcs7SignerInfo = signers.next();
						if (!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
							continue;
						signature = pkcs7SignerInfo.getSignature();
					}
					return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7),
							signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
				} catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex) {

					LOG.log(Level.SEVERE, this.name, ex);
					// The session password is expired on these checked errors.
					expirePassword(sessionData);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, this.name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			return new JsonFailResponse("Пароль не передан");
		}  if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
			Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
			try {
				if (!service.getStatusInfo().isUserPinValidated()) {
					// Only a token with an unvalidated user PIN needs the argument.
					if (password == null || password.isEmpty()) {
						return new JsonFailResponse("Пароль не передан");
					}
					service.validatePin(Service.PinType.USER_PIN, password);
				}
				X509Certificate[] chain = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
				X509Certificate signerCertificate = chain[0];
				byte[] data = Base64.decode(data_64);
				FTJCDocumentSigner signer = new FTJCDocumentSigner(this.provider, chain, service);
				// The token adds its signature over the supplied content.
				byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);
				DocumentVerifier verifier = new DocumentVerifier(this.provider, null);
				Pkcs7Info info = verifier.verifyPkcs7Detached(pkcs7, data);
				byte[] signature = null;
				Iterator<Pkcs7SignerInfo> signers = info.iterator();
				while (signers.hasNext()) {
					Pkcs7SignerInfo pkcs7SignerInfo = signers.next();
					if (!pkcs7SignerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
						continue;
					signature = pkcs7SignerInfo.getSignature();
				}
				return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16),
						Hex.toHexString(signature));
			} catch (IllegalPinException ex) {
				return new JsonFailResponse("ПИН код недействителен");
			} catch (InvalidPinException ex) {
				return new JsonFailResponse(FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, this.name, t);
				return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
			}
		}
		// Fallback for unsupported types.
		return new JsonFailResponse("Несоответствующий ключу идентификатор");
	}

	/**
	 * Parses and verifies an attached CMS and returns its details as a Pkcs7InfoView. No key or
	 * password is involved. When tsid is non-empty, the trusted-certificate provider from that
	 * session is passed to the verifier; otherwise null is passed.
	 */
	@Func(
			name = "get_pkcs7_attached_info",
			desc = "Получить полную информацию о документе PKCS#7/CMS, который содержит исходный документ")
	public JsonResponse getPkcs7AttachedInfo(
		@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
		@Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), если требуется верификация сертификатов, иначе может быть пустым", optional = true) String tsid
	) {		
		
		try {
			TrustedCertificateProvider tcp = null;
			// A new SimpleDateFormat built from the inherited dateFormat pattern is made on each
			// call, which keeps the non-thread-safe formatter local to the call.
			ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

			// The empty string means no trust store. A non-empty tsid must name a TRUST_STORE
			// session that holds a provider, or a specific failure is returned.
			if (!tsid.isEmpty()) {
				SessionData sessionData = sessionManager.getSessionData(tsid);
				
				SessionManager.Type type = sessionManager.getSessionDataType(tsid);

				if (type == null)
					return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
				if (!type.equals(SessionManager.Type.TRUST_STORE))
					return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
				// The provider is read from "$$TRUSTED_CERTIFICATE_PROVIDER"; a TRUST_STORE
				// session without it is reported separately.
				tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");

				if (tcp == null) return new JsonFailResponse("На найден провайдер доверенных сертификатов");
			}

			// tcp is still null here when tsid was empty.
			DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
			Pkcs7Info info = verifier.verifyPkcs7Attached(Base64.decode(pkcs7_64));
			// The converter turns the model into the view, formatting dates with the formatter
			// built above.
			Pkcs7InfoView view = mvc.get(info);

			return new JsonGetPkcs7InfoResponse(view);
		} catch(CMSException ex) {
			// CMS parse errors are handled the same way as other throwables: logged and returned
			// by class name and message.
			LOG.log(Level.SEVERE, name, ex);
			return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
		}
	}

	/**
	 * Same as getPkcs7AttachedInfo for a CMS without embedded content; the content comes
	 * separately as data_64.
	 */
	@Func(
			name = "get_pkcs7_detached_info",
			desc = "Получить полную информацию о документе PKCS#7/CMS, который не содержит исходный документ")
	// PKCS#7/CMS detached
	public JsonResponse getPkcs7DetachedInfo(
		@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
		@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
		@Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), если требуется верификация сертификатов, иначе может быть пустым", optional = true) String tsid
	)
	{		
		try {
			// Decoding happens inside the try, so bad BASE64 in data_64 becomes a
			// JsonRuntimeException.
			byte[] data = Base64.decode(data_64);
			
			TrustedCertificateProvider tcp = null;
			ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

			// The optional trust store lookup is the same as in getPkcs7AttachedInfo.
			if (!tsid.isEmpty()) {
				SessionData sessionData = sessionManager.getSessionData(tsid);
				
				SessionManager.Type type = sessionManager.getSessionDataType(tsid);

				if (type == null)
					return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
				if (!type.equals(SessionManager.Type.TRUST_STORE))
					return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
				tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");

				if (tcp == null) return new JsonFailResponse("На найден провайдер доверенных сертификатов");
			}

			DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
			// The detached CMS is parsed against the decoded data.
			Pkcs7Info info = verifier.verifyPkcs7Detached(Base64.decode(pkcs7_64), data);
			Pkcs7InfoView view = mvc.get(info);

			return new JsonGetPkcs7InfoResponse(view);
		} catch(CMSException ex) {
			LOG.log(Level.SEVERE, name, ex);
			return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
		}
	}

	/**
	 * Verifies an attached CMS, timestamp included, with DocumentOnlineVerifier. Certificate
	 * status comes from a DefaultCertificateStatusProvder that may hold a requester certificate
	 * and key taken from rid. Both session lookups run outside any try, before verification.
	 */
	@Func(
			name = "verify_pkcs7_attached",
			desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ")
	public JsonResponse verifyPkcs7Attached(
		@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
		@Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов", optional = true) String tsid,
		@Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid
	) {
		// tcp stays null unless tsid names a TRUST_STORE session.
		TrustedCertificateProvider tcp = null;
		ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

		// Same three trust store failures as the info functions: unknown id, wrong type, missing
		// provider.
		if (!tsid.isEmpty()) {
			SessionData sessionData = sessionManager.getSessionData(tsid);
			SessionManager.Type type = sessionManager.getSessionDataType(tsid);

			if (type == null) return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
			if (!type.equals(SessionManager.Type.TRUST_STORE)) return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
			tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");

			if (tcp == null) return new JsonFailResponse("На найден провайдер доверенных сертификатов");
		}

		// Assigned on every path that reaches verification: from the rid certificate and key, from
		// a key store entry, or without a requester key when rid is empty. Any other rid type
		// returns a failure.
		DefaultCertificateStatusProvder defaultCertificateStatusProvder;
		if (!rid.isEmpty()) {
			SessionData sessionData = sessionManager.getSessionData(rid);
			SessionManager.Type type = sessionManager.getSessionDataType(rid);
			
			if (type == null) return new JsonFailResponse("Ключ по идентификатору не найден");

			// The rid session holds the certificate and key directly, so no prompt is needed.
			if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
				try {
					X509Certificate certificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
					PrivateKey privateKey = (PrivateKey) sessionData.get("$$PRIVATE_KEY");

					// The certificate is re-encoded into a BouncyCastle X509CertificateHolder
					// through getEncoded and passed with the private key and tcp.
					defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
				} catch (CertificateEncodingException | IOException ex) {
					LOG.log(Level.SEVERE, name, ex);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			}
			else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
				// A key store used as rid needs its password, and the prompt is the same as for
				// signing.
				String password = askKeyPassword("Пароль ключа", "<html>"
					+ "Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
				// A cancelled prompt ends the call before any key store is opened.
				if (password == null) return new JsonFailResponse("Ввод пароля отменен");

				try {
					CertificateKeyInfo cki;
					// The PFX file is reopened as PKCS12 with the entered password.
					if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
							keyStore.load(fis, password.toCharArray());
						}
						String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
						cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
					}
					else {
						cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
							(String) sessionData.get("$$KEY_STORE_ALIAS"), password);
					}

					X509Certificate certificate = cki.getCertificate();
					PrivateKey privateKey = cki.getPrivateKey();

					// The recovered certificate and key become the requester identity of the
					// status provider.
					defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
				}
				catch (CertificateException
						| IOException
						| KeyStoreException
						| NoSuchAlgorithmException
						| UnrecoverableKeyException ex) {
					LOG.log(Level.SEVERE, name, ex);
					// The session password is expired on these checked errors, including a wrong
					// password.
					expirePassword(sessionData);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			}
			else {
				// Token and other session types are not accepted as rid.
				return new JsonFailResponse("Несоответствующий ключу идентификатор");
			}
		}
		else {
			// Empty rid: the status provider gets only the security provider and tcp.
			defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(provider, tcp);
		}

		try {
			DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(provider, tcp, defaultCertificateStatusProvder);
			// Verification runs in its own try, so errors after the setup above are also returned
			// as JsonRuntimeException.
			Pkcs7Info info = verifier.verifyPkcs7WithTimeStampAttached(Base64.decode(pkcs7_64));
			Pkcs7InfoView view = mvc.get(info);

			return new JsonGetPkcs7InfoResponse(view);
		} catch(CMSException ex) {
			LOG.log(Level.SEVERE, name, ex);
			return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
		}
	}

	/**
	 * verifyPkcs7Attached with the rid key store password taken from the optional password
	 * argument instead of a prompt; the argument is read only for PFX and YTKS rid sessions.
	 */
	@Func(name = "patched_verify_pkcs7_attached", desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ")
	public JsonResponse patchedVerifyPkcs7Attached(@Arg(name = "password", desc = "Пароль ключа (строка)", optional = true) String password, @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64, @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов", optional = true) String tsid, @Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid) {
		TrustedCertificateProvider tcp = null;
		ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(this.dateFormat));
		// The optional trust store lookup matches verifyPkcs7Attached.
		if (!tsid.isEmpty()) {
			SessionData sessionData = sessionManager.getSessionData(tsid);
			SessionManager.Type type = sessionManager.getSessionDataType(tsid);
			if (type == null)
				return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
			if (!type.equals(SessionManager.Type.TRUST_STORE))
				return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
			tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
			if (tcp == null)
				return new JsonFailResponse("На найден провайдер доверенных сертификатов");
		}
		DefaultCertificateStatusProvder defaultCertificateStatusProvder;
		if (!rid.isEmpty()) {
			SessionData sessionData = sessionManager.getSessionData(rid);
			SessionManager.Type type = sessionManager.getSessionDataType(rid);
			if (type == null)
				return new JsonFailResponse("Ключ по идентификатору не найден");
			// A certificate-and-key rid needs no password.
			if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
				try {
					X509Certificate certificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
					PrivateKey privateKey = (PrivateKey) sessionData.get("$$PRIVATE_KEY");
					defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(this.provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
				} catch (CertificateEncodingException | IOException ex) {
					LOG.log(Level.SEVERE, this.name, ex);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, this.name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			} else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) ||
					type.equals(SessionManager.Type.PFX_KEY_STORE)) {
				// Unlike the patched signing functions, the missing-password check comes before
				// the try here and returns immediately.
				if (password == null || password.isEmpty())
					return new JsonFailResponse("Пароль не передан");
				try {
					CertificateKeyInfo certificateKeyInfo;
					if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
							keyStore.load(fis, password.toCharArray());
						}
						String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
						certificateKeyInfo = this.keyUtils.fetchKeyInfo(keyStore, alias, password);
					} else {
						certificateKeyInfo = this.keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
					}
					X509Certificate certificate = certificateKeyInfo.getCertificate();
					PrivateKey privateKey = certificateKeyInfo.getPrivateKey();
					// The requester certificate and key come from the entry opened with the
					// argument password.
					defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(this.provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
				} catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {

					LOG.log(Level.SEVERE, this.name, ex);
					// The session password is expired on these checked errors.
					expirePassword(sessionData);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, this.name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			} else {
				return new JsonFailResponse("Несоответствующий ключу идентификатор");
			}
		} else {
			// No rid means no requester key.
			defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(this.provider, tcp);
		}
		try {
			DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(this.provider, tcp, defaultCertificateStatusProvder);
			// Verifies the CMS together with its timestamp.
			Pkcs7Info info = verifier.verifyPkcs7WithTimeStampAttached(Base64.decode(pkcs7_64));
			Pkcs7InfoView view = mvc.get(info);
			return new JsonGetPkcs7InfoResponse(view);
		} catch (CMSException ex) {
			LOG.log(Level.SEVERE, this.name, ex);
			return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, this.name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
		}
	}

	/**
	 * Verifies an attached CMS offline. tsid and cid are both required and have no optional flag.
	 * cid must name a CRL session, whose offline status provider replaces online checks.
	 */
	@Func(
			name = "verify_pkcs7_attached_crl",
			desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ")
	public JsonResponse verifyPkcs7AttachedCrl(
		@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
		@Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов") String tsid,
		@Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме оффлайн") String cid
		
	) {
		TrustedCertificateProvider tcp = null;
		ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
		// tsid is not tested for emptiness here; an empty or unknown id gives a null type and the
		// not-found failure.
		SessionData sessionData = sessionManager.getSessionData(tsid);
		SessionManager.Type type = sessionManager.getSessionDataType(tsid);

		if (type == null) return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
		if (!type.equals(SessionManager.Type.TRUST_STORE)) return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");

		tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
		if (tcp == null) return new JsonFailResponse("На найден провайдер доверенных сертификатов");

		// sessionData and type are reused for the CRL id, since tcp has already been taken from
		// the trust store session.
		sessionData = sessionManager.getSessionData(cid);
		type = sessionManager.getSessionDataType(cid);
		
		if (type == null) return new JsonFailResponse("CRL по идентификатору не найден");
		if (!type.equals(SessionManager.Type.CRL)) return new JsonFailResponse("Несоответствующий CRL идентификатор");

		// The CRL session stores the provider under "$$OFFLINE_CERTIFICATE_STATUS_PROVIDER"; the
		// local name ocsp refers to this offline provider.
		OfflineCertificateStatusProvider ocsp = (OfflineCertificateStatusProvider) sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");

		try {
			// DocumentOfflineVerifier takes the trust provider and the offline status provider.
			DocumentOfflineVerifier verifier = new DocumentOfflineVerifier(provider, tcp, ocsp);
			Pkcs7Info info = verifier.verifyPkcs7WithTimeStampAttached(Base64.decode(pkcs7_64));
			Pkcs7InfoView view = mvc.get(info);

			return new JsonGetPkcs7InfoResponse(view);
		} catch(CMSException ex) {
			LOG.log(Level.SEVERE, name, ex);
			return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
		}
	}

	/**
	 * Online verification of a detached CMS with its timestamp. The content comes as data_64, and
	 * rid is handled as in verifyPkcs7Attached, with an interactive password prompt for key
	 * stores.
	 */
	@Func(name = "verify_pkcs7_detached", desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ")
	public JsonResponse verifyPkcs7Detached(@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64, @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64, @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для вырификация сертификатов", optional = true) String tsid, @Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid) {
		TrustedCertificateProvider tcp = null;
		ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(this.dateFormat));
		// Optional trust store lookup, with the same failures as the other verification functions.
		if (!tsid.isEmpty()) {
			SessionData sessionData = sessionManager.getSessionData(tsid);
			SessionManager.Type type = sessionManager.getSessionDataType(tsid);
			if (type == null)
				return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
			if (!type.equals(SessionManager.Type.TRUST_STORE))
				return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
			tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
			if (tcp == null)
				return new JsonFailResponse("На найден провайдер доверенных сертификатов");
		}
		DefaultCertificateStatusProvder defaultCertificateStatusProvder;
		if (!rid.isEmpty()) {
			SessionData sessionData = sessionManager.getSessionData(rid);
			SessionManager.Type type = sessionManager.getSessionDataType(rid);
			if (type == null)
				return new JsonFailResponse("Ключ по идентификатору не найден");
			if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
				try {
					X509Certificate certificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
					PrivateKey privateKey = (PrivateKey) sessionData.get("$$PRIVATE_KEY");
					// The certificate is re-encoded into a holder for the status provider.
					defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(this.provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
				} catch (CertificateEncodingException | IOException ex) {
					LOG.log(Level.SEVERE, this.name, ex);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, this.name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			} else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) ||
					type.equals(SessionManager.Type.PFX_KEY_STORE)) {
				// A key store rid needs its password, which is asked through the dialog.
				String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData);
				if (password == null)
					return new JsonFailResponse("Ввод пароля отменен");
				try {
					CertificateKeyInfo certificateKeyInfo;
					if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
							keyStore.load(fis, password.toCharArray());
						}
						String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
						certificateKeyInfo = keyUtils.fetchKeyInfo(keyStore, alias, password);
					} else {
						certificateKeyInfo = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
					}
					X509Certificate certificate = certificateKeyInfo.getCertificate();
					PrivateKey privateKey = certificateKeyInfo.getPrivateKey();
					defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(this.provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
				} catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {

					// Logged and returned by class name and message.
					LOG.log(Level.SEVERE, this.name, ex);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, this.name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				} 
			} else {
				return new JsonFailResponse("Несоответствующий ключу идентификатор");
			}
		} else {
			// An empty rid gives a provider without a requester key.
			defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(this.provider, tcp);
		}
		try {
			// The data is decoded only now, after any prompt, inside the verification try.
			byte[] data = Base64.decode(data_64);
			DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(this.provider, tcp, defaultCertificateStatusProvder);
			// The decoded data supplies the content that the detached CMS lacks.
			Pkcs7Info info = verifier.verifyPkcs7WithTimeStampDetached(Base64.decode(pkcs7_64), data);
			Pkcs7InfoView view = mvc.get(info);
			return new JsonGetPkcs7InfoResponse(view);
		} catch (CMSException ex) {
			LOG.log(Level.SEVERE, this.name, ex);
			return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, this.name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
		}
	}

	/**
	 * verifyPkcs7Detached with the rid key store password taken from the optional argument. An
	 * empty password returns a failure before the key store is opened.
	 */
	@Func(name = "patched_verify_pkcs7_detached", desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ")
	public JsonResponse patchedVerifyPkcs7Detached(@Arg(name = "password", desc = "Пароль ключа (строка)", optional = true) String password, @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64, @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64, @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для вырификация сертификатов", optional = true) String tsid, @Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid) {
		TrustedCertificateProvider tcp = null;
		ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(this.dateFormat));
		if (!tsid.isEmpty()) {
			SessionData sessionData = sessionManager.getSessionData(tsid);
			SessionManager.Type type = sessionManager.getSessionDataType(tsid);
			if (type == null)
				return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
			if (!type.equals(SessionManager.Type.TRUST_STORE))
				return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
			tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
			if (tcp == null)
				return new JsonFailResponse("На найден провайдер доверенных сертификатов");
		}
		DefaultCertificateStatusProvder defaultCertificateStatusProvder;
		if (!rid.isEmpty()) {
			SessionData sessionData = sessionManager.getSessionData(rid);
			SessionManager.Type type = sessionManager.getSessionDataType(rid);
			if (type == null)
				return new JsonFailResponse("Ключ по идентификатору не найден");
			if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
				try {
					X509Certificate certificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
					PrivateKey privateKey = (PrivateKey) sessionData.get("$$PRIVATE_KEY");
					defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(this.provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
				} catch (CertificateEncodingException | IOException ex) {
					LOG.log(Level.SEVERE, this.name, ex);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, this.name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			} else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) ||
					type.equals(SessionManager.Type.PFX_KEY_STORE)) {
				// Checked before the try, so no file is opened without a password.
				if (password == null || password.isEmpty())
					return new JsonFailResponse("Пароль не передан");
				try {
					CertificateKeyInfo certificateKeyInfo;
					if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
							keyStore.load(fis, password.toCharArray());
						}
						String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
						certificateKeyInfo = keyUtils.fetchKeyInfo(keyStore, alias, password);
					} else {
						certificateKeyInfo = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
					}
					X509Certificate certificate = certificateKeyInfo.getCertificate();
					PrivateKey privateKey = certificateKeyInfo.getPrivateKey();
					// The requester certificate and key come from the entry opened with the
					// argument password.
					defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(this.provider, tcp, new X509CertificateHolder(certificate.getEncoded()), privateKey);
				} catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {

					LOG.log(Level.SEVERE, this.name, ex);
					return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
				} catch (Throwable t) {
					LOG.log(Level.SEVERE, this.name, t);
					return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
				}
			} else {
				return new JsonFailResponse("Несоответствующий ключу идентификатор");
			}
		} else {
			defaultCertificateStatusProvder = new DefaultCertificateStatusProvder(this.provider, tcp);
		}
		try {
			// The content is decoded inside the try, and bad BASE64 is returned as a runtime error
			// response.
			byte[] data = Base64.decode(data_64);
			DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(this.provider, tcp, defaultCertificateStatusProvder);
			Pkcs7Info info = verifier.verifyPkcs7WithTimeStampDetached(Base64.decode(pkcs7_64), data);
			Pkcs7InfoView view = mvc.get(info);
			return new JsonGetPkcs7InfoResponse(view);
		} catch (CMSException ex) {
			LOG.log(Level.SEVERE, this.name, ex);
			return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, this.name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
		}
	}

	/**
	 * Offline verification of a detached CMS. tsid and cid are both required, and cid must name a
	 * CRL session.
	 */
	@Func(
			name = "verify_pkcs7_detached_crl",
			desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ")
	public JsonResponse verifyPkcs7DetachedCrl(
		@Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
		@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
		@Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов") String tsid,
		@Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме оффлайн") String cid
		
	) {
		TrustedCertificateProvider tcp = null;
		ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
		// An empty or unknown tsid gives a null type and the not-found failure.
		SessionData sessionData = sessionManager.getSessionData(tsid);
		SessionManager.Type type = sessionManager.getSessionDataType(tsid);

		if (type == null) return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
		if (!type.equals(SessionManager.Type.TRUST_STORE)) return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");

		tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
		if (tcp == null) return new JsonFailResponse("На найден провайдер доверенных сертификатов");

		// sessionData and type are reused for the CRL lookup.
		sessionData = sessionManager.getSessionData(cid);
		type = sessionManager.getSessionDataType(cid);
		
		if (type == null) return new JsonFailResponse("CRL по идентификатору не найден");
		if (!type.equals(SessionManager.Type.CRL)) return new JsonFailResponse("Несоответствующий CRL идентификатор");

		OfflineCertificateStatusProvider ocsp = (OfflineCertificateStatusProvider) sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");

		try {
			// The data is decoded inside the try, after both session lookups have succeeded.
			byte[] data = Base64.decode(data_64);

			DocumentOfflineVerifier verifier = new DocumentOfflineVerifier(provider, tcp, ocsp);
			// The timestamp is verified together with the signatures against the supplied content.
			Pkcs7Info info = verifier.verifyPkcs7WithTimeStampDetached(Base64.decode(pkcs7_64), data);
			Pkcs7InfoView view = mvc.get(info);

			return new JsonGetPkcs7InfoResponse(view);
		} catch(CMSException ex) {
			LOG.log(Level.SEVERE, name, ex);
			return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
		}
	}

	/**
	 * Attaches a timestamp token to the signer of an existing CMS whose certificate serial matches
	 * signer_serial_number, given in hex. No session id is used. The response carries the updated
	 * CMS, the serial exactly as passed, and a null signature.
	 */
	@Func(name = "attach_timestamp_token_pkcs7", desc = "Прикрепить токен штампа времени к документу PKCS#7/CMS")
	public JsonResponse attachTimeStampTokenPkcs7(@Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64, @Arg(name = "signer_serial_number", desc = "Серийный номер сертификата подписавшего документ, на подпись которого будет прикреплен токен штампа времени") String signerSerialNumber, @Arg(name = "timestamp_token_64", desc = "Токен штампа времени (полученный из фукнции других плагинов)") String timestamp_token_64) {
		try {
			// The serial is parsed with radix 16, so "ff" gives 255 and "1000" gives 4096,
			// matching the toString(16) form the signing functions return. Non-hex text throws
			// NumberFormatException, which the Throwable handler returns as a runtime error.
			byte[] pkcs7 = this.timeStamper.attachTimeStampToken(Base64.decode(pkcs7_64), new BigInteger(signerSerialNumber, 16), Base64.decode(timestamp_token_64));
			// The serial is echoed unchanged, so an input of "00FF" comes back as "00FF", not
			// "ff".
			return new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerSerialNumber, null);
		} catch (CMSException | CertificateEncodingException | IOException | NoSuchAlgorithmException | ProviderException | SignerNotFoundException | TSPException ex) {

			// Errors from attaching the token, including ProviderException,
			// SignerNotFoundException and TSPException, are logged and returned by class name and
			// message.
			LOG.log(Level.SEVERE, this.name, ex);
			return new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, this.name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
		} 
	}
}
