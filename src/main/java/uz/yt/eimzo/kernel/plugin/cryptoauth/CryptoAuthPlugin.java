/*
 * Exposes low-level signing, hashing and signature-verification functions as named plugin calls,
 * each taking string arguments and returning a JSON response object. Hashing and signing always
 * use the single algorithm name DIGEST_ALG, through helpers built from the provider given to
 * setProvider, which must be called before any function is used. Signing and id-based verification
 * look up a session entry by id, then branch on its type: an in-memory private key, a key store
 * file or object opened with a password prompt, or a hardware token reached through a Service that
 * needs a validated user PIN. Data arrives as Base64, while digests, signatures and results travel
 * as hex; every failure becomes a JsonFailResponse or a JsonRuntimeException rather than a thrown
 * exception.
 */
package uz.yt.eimzo.kernel.plugin.cryptoauth;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.pki.MessageDigester;
import uz.yt.cams.pki.MessageSigner;
import uz.yt.cams.pki.MessageVerifier;
import uz.yt.eimzo.kernel.plugin.cryptoauth.json.JsonGetDigestResponse;
import uz.yt.eimzo.kernel.plugin.cryptoauth.json.JsonGetSignatureResponse;
import uz.yt.eimzo.kernel.plugin.cryptoauth.json.JsonVerifySignatureResponse;
import uz.yt.eimzo.kernel.plugin.ftjc.FTJCPlugin;
import uz.yt.eimzo.kernel.plugin.ftjc.dto.PinTypeDesc;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.jce.TokenContentSignerBuilder;
import uz.yt.token.service.Service;

/**
 * Плагин для выполнения низкоуровневых крипто запросов. При активации должен
 * быть вызван метод setProvider()
 */
public class CryptoAuthPlugin extends AbstractPlugin {

    /**
     * Shared by all calls; each error path logs at SEVERE with the inherited plugin name as the
     * message and the exception attached.
     */
    private static final Logger LOG = Logger.getLogger(CryptoAuthPlugin.class
            .getName());

    /**
     * The single algorithm name used for hashing, content signing and verification. The provider
     * passed to setProvider must support it, or the calls fail with NoSuchAlgorithmException.
     */
    public static final String DIGEST_ALG = "OZDST-1106-2009-2-A";
    
    /**
     * Assigned only in setProvider and stays null until then. getDigestHex dereferences it, so a
     * call made earlier ends in the Throwable handler.
     */
    private MessageDigester digester;
    /**
     * Also assigned only in setProvider. It is used to pull the private key and certificate out of
     * an opened key store under an alias and password.
     */
    private KeyUtils keyUtils;

    /**
     * Registers the plugin under the call namespace "cryptoauth" with a human-readable
     * description; no crypto state exists until setProvider runs.
     */
    public CryptoAuthPlugin() {
        super("cryptoauth",
                "Плагин для выполнения низкоуровневых "
                + "криптографических преобразований");
    }

    @Override
    public void setProvider(Provider provider) {
        // The base class stores the provider first, because the methods below pass the inherited
        // provider field straight to MessageSigner, MessageVerifier and the other helpers.
        super.setProvider(provider);
        this.digester = new MessageDigester(provider);
        this.keyUtils = new KeyUtils(provider);
    }

    // --------------------------------------------------------------------------------------------
    // Get Digest Hex
    // --------------------------------------------------------------------------------------------

    @Func(name = "get_digest_hex", desc = "Вычислить хеш (в формате HEX) "
            + "данных по алгоритму " + DIGEST_ALG)
    public JsonResponse getDigestHex(
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут "
                    + "предваритьльно декодированы, перед хешированием)") String data_64) {
        // Base64-decodes data_64, hashes the bytes with DIGEST_ALG and returns the digest as
        // lowercase hex. For example, "AAEC" decodes to the three bytes 00 01 02, and a result of
        // bytes 0a ff would be reported as "0aff". Malformed Base64 throws a runtime decoder
        // error, which the Throwable handler catches.
        try {
            return new JsonGetDigestResponse(
                    Hex.toHexString(
                            digester.getDigest(
                                    Base64.decode(data_64),
                                    DIGEST_ALG
                            )
                    )
            );
        } catch (NoSuchAlgorithmException e) {
            // Reached when the provider lacks DIGEST_ALG. The class name and message go back to
            // the caller inside the response instead of escaping the plugin call.
            LOG.log(Level.SEVERE, name, e);
            return new JsonRuntimeException(
                    e.getClass().getSimpleName(),
                    e.getMessage()
            );
        } catch (Throwable t) {
            // Catches everything else, including a null argument or a digester that setProvider
            // has not yet assigned, so the caller always gets a response object.
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(
                    t.getClass().getSimpleName(),
                    t.getMessage()
            );
        }
    }

    // --------------------------------------------------------------------------------------------
    // Get Signature
    // --------------------------------------------------------------------------------------------

    @Func(name = "get_signature", desc = "Подписать данные ключем задаваемым идентификатором")
    public JsonResponse getSignature(
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут "
                    + "предваритьльно декодированы, перед хешированием)") String data_64,
            @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица "
                    + "(полученный из фукнции других плагинов)") String id) {
        // The id was issued by another plugin when a key was loaded. Its session data holds the
        // key material under "$$"-prefixed entries whose layout depends on the session type read
        // on the next line.
        SessionData sessionData = sessionManager.getSessionData(id);
        // A null type means the id is unknown, so the method returns before sessionData is
        // touched. A type outside the three handled groups falls through to the final "mismatched
        // identifier" failure.
        SessionManager.Type type = sessionManager.getSessionDataType(id);

        // -----------------------
        // Проверка существования ключа
        // -----------------------
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");

        // -----------------------
        // Обработка CERTIFICATE_AND_PRIVATE_KEY
        // -----------------------
        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            // This session already holds a decrypted PrivateKey under "$$PRIVATE_KEY", so no
            // password prompt is needed.
            try {
                // Создаем подписчика сообщений
                MessageSigner signer = new MessageSigner(provider,
                        (PrivateKey) sessionData.get("$$PRIVATE_KEY"));
                // MessageSigner receives the raw decoded data and the algorithm name, so the
                // hashing happens inside the signer rather than here.
                byte[] sign = signer.getSignature(Base64.decode(data_64),
                        DIGEST_ALG);
                // The raw signature bytes are returned as a hex string, which is the form the
                // verify functions expect back in signature_hex.
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
                // Signing and key failures are returned with their class name and message. No
                // session state changes here, since this branch used no password.
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(
                        ex.getClass().getSimpleName(),
                        ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage());
            }

            // -----------------------
            // Обработка YTKS_KEY_STORE и PFX_KEY_STORE
            // -----------------------
        } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE)
                || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            // The key password is requested on every call, with the key store path shown in the
            // prompt. The third argument passes the session data to the prompt helper.
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />"
                    + sessionData.get("$$KEY_STORE_PATH"), sessionData);
            // A null password is treated as a cancelled prompt and ends the call without touching
            // the key store.
            if (password == null)
                return new JsonFailResponse("Ввод пароля отменен");

            try {
                CertificateKeyInfo cki;
                // A PFX session keeps only the file path, so the PKCS#12 file is reopened and
                // decrypted with the typed password on every signing. A YTKS session instead keeps
                // an already loaded KeyStore object.
                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                    // "PKCS12" is requested without the plugin provider, so the JDK default
                    // provider chain supplies the key store implementation.
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    try (FileInputStream fis = new FileInputStream(
                            (String) sessionData.get("$$KEY_STORE_PATH"))) {
                        // The same password unlocks the PKCS#12 file here and the private key in
                        // fetchKeyInfo below. The try-with-resources closes the file even when
                        // load fails on a wrong password.
                        keyStore.load(fis, password.toCharArray());
                    }

                    // The alias was chosen when the session was created. It selects which entry of
                    // the file is used for signing.
                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                } else {
                    // Only the key entry needs the password here, because the key store object was
                    // already loaded when the session was created.
                    cki = keyUtils.fetchKeyInfo(
                            (KeyStore) sessionData.get("$$KEY_STORE"),
                            (String) sessionData.get("$$KEY_STORE_ALIAS"),
                            password
                    );
                }

                // From this point both store types sign the same way as the in-memory key branch,
                // using the recovered private key and DIGEST_ALG.
                MessageSigner signer = new MessageSigner(
                        provider, cki.getPrivateKey());
                byte[] sign = signer.getSignature(Base64.decode(data_64),
                        DIGEST_ALG);
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (UnrecoverableKeyException | KeyStoreException
                    | NoSuchAlgorithmException | IOException
                    | CertificateException | InvalidKeyException
                    | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                // expirePassword runs only for these key store, IO and signing exceptions, which
                // include a wrong password surfacing as UnrecoverableKeyException or IOException.
                // The generic Throwable handler below does not call it.
                expirePassword(sessionData);
                return new JsonRuntimeException(
                        ex.getClass().getSimpleName(),
                        ex.getMessage()
                );
            } catch (Throwable t) {
                // Unexpected errors, such as a missing session entry that causes a
                // ClassCastException or NullPointerException, are reported without calling
                // expirePassword.
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage()
                );
            }
            // -----------------------
            // Обработка TOKEN_KEY_STORE
            // -----------------------
        } else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            // A token session holds a Service object that talks to the device, and it keeps the
            // PIN state between calls.
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                // The PIN is requested only when the token does not already report the user PIN as
                // validated, so a later call in the same token session signs without prompting
                // again.
                if (!service.getStatusInfo().isUserPinValidated()) {
                    String password = askKeyPassword("ПИН код ключа", "<html>Введите " + PinTypeDesc.USER_PIN.getDesc()
                            + "<br />" + FTJCPlugin.getTokenIdentifier(sessionData));
                    // A wrong PIN is not handled here: validatePin throws, and the typed catch
                    // blocks below turn that into a user-facing message.
                    if (password != null)
                        service.validatePin(Service.PinType.USER_PIN, password);
                    else
                        return new JsonFailResponse("Ввод ПИН кода отменен");
                }

                // Хеш вычисляется здесь, токен подписывает готовый хеш
                byte[] message = Base64.decode(data_64);
                // Unlike the other two branches, the hash is computed in software with the plugin
                // provider. The token is then given only the finished digest to sign.
                MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG,
                        provider);
                digest.update(message, 0, message.length);
                // digest() returns the hash and resets the instance; the instance is local and
                // used only once.
                byte[] dig = digest.digest();
                TokenContentSignerBuilder contentSignerBuilder = new TokenContentSignerBuilder(
                        service, provider);
                // The content signer is built for DIGEST_ALG over the token service, so the
                // private key operation happens on the device.
                ContentSigner signer = contentSignerBuilder.build(DIGEST_ALG);
                OutputStream os = signer.getOutputStream();
                // The whole digest is written to the signer stream, and the stream is flushed
                // before getSignature is read.
                os.write(dig);
                os.flush();
                byte[] sign = signer.getSignature();
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (IllegalPinException ex) {
                // Returned as a plain failure message, with nothing logged.
                return new JsonFailResponse("ПИН код недействителен");
            } catch (InvalidPinException ex) {
                // The reply text comes from FTJCPlugin and is built from the user PIN type and the
                // service.
                return new JsonFailResponse(
                        FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage());
            }
        }
        // -----------------------
        // Формирование ответа
        // -----------------------
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    // --------------------------------------------------------------------------------------------
    // Get Digest Signature
    // --------------------------------------------------------------------------------------------

    @Func(name = "get_digest_hex_signature", desc = "Подписать хеш (в формате HEX) ключем задаваемым идентификатором")
    public JsonResponse getDigestHexSignature(
            @Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digest_hex,
            @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица "
                    + "(полученный из фукнции других плагинов)") String id) {
        // Signs a hash that the caller already computed, such as one obtained from get_digest_hex,
        // instead of raw data. The session lookup and the three key branches mirror getSignature.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);

        // -----------------------
        // Проверка существования ключа
        // -----------------------
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");

        // -----------------------
        // Проверка формата хеша
        // -----------------------
        if (!digest_hex.matches("^[0-9A-Fa-f]{64}$"))
            return new JsonFailResponse("Несоответствующий хеш");

        // -----------------------
        // Обработка CERTIFICATE_AND_PRIVATE_KEY
        // -----------------------
        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            // By this point digest_hex has passed the full-string match of exactly 64 hex digits
            // in either case, so "AB12…" with 64 digits passes, while 63 digits or a "0x" prefix
            // is rejected. Hex.decode therefore always yields 32 bytes.
            try {
                MessageSigner signer = new MessageSigner(provider,
                        (PrivateKey) sessionData.get("$$PRIVATE_KEY"));
                // getDigestSignature is given the 32 digest bytes directly, without an algorithm
                // name, so no further hashing is requested at this call.
                byte[] sign = signer.getDigestSignature(Hex.decode(digest_hex));
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(
                        ex.getClass().getSimpleName(),
                        ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage());
            }

            // -----------------------
            // Обработка YTKS_KEY_STORE и PFX_KEY_STORE
            // -----------------------
        } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE)
                || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            // The password prompt and cancel handling match getSignature, and they run before any
            // key store access.
            String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />"
                    + sessionData.get("$$KEY_STORE_PATH"), sessionData);
            if (password == null)
                return new JsonFailResponse("Ввод пароля отменен");
            try {
                CertificateKeyInfo cki;
                // Key recovery for both store types is the same as in getSignature, and it needs
                // the password on every call.
                if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    try (FileInputStream fis = new FileInputStream(
                            (String) sessionData.get("$$KEY_STORE_PATH"))) {
                        keyStore.load(fis, password.toCharArray());
                    }

                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                } else {
                    cki = keyUtils.fetchKeyInfo(
                            (KeyStore) sessionData.get("$$KEY_STORE"),
                            (String) sessionData.get("$$KEY_STORE_ALIAS"),
                            password
                    );
                }

                MessageSigner signer = new MessageSigner(
                        provider, cki.getPrivateKey());
                // Only the final step differs from getSignature: the decoded caller-supplied hash
                // is signed as is.
                byte[] sign = signer.getDigestSignature(Hex.decode(digest_hex));
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (UnrecoverableKeyException | KeyStoreException
                    | NoSuchAlgorithmException | IOException
                    | CertificateException | InvalidKeyException
                    | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                // As in getSignature, expirePassword runs only for the listed checked exceptions.
                expirePassword(sessionData);
                return new JsonRuntimeException(
                        ex.getClass().getSimpleName(),
                        ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage());
            }
            // -----------------------
            // Обработка TOKEN_KEY_STORE
            // -----------------------
        } else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            // The token PIN handling is the same as in getSignature. The Service remembers
            // validation, so repeat calls skip the prompt.
            Service service = (Service) sessionData.get("$$TOKEN_SERVICE");
            try {
                if (!service.getStatusInfo().isUserPinValidated()) {
                    String password = askKeyPassword("ПИН код ключа", "<html>Введите " + PinTypeDesc.USER_PIN.getDesc()
                            + "<br />" + FTJCPlugin.getTokenIdentifier(sessionData));
                    if (password != null)
                        service.validatePin(Service.PinType.USER_PIN, password);
                    else
                        return new JsonFailResponse("Ввод ПИН кода отменен");
                }

                // The caller's 32-byte hash takes the place of the locally computed digest from
                // getSignature. From here the two token paths run the same steps.
                byte[] hash = Hex.decode(digest_hex);
                TokenContentSignerBuilder contentSignerBuilder = new TokenContentSignerBuilder(
                        service, provider);
                ContentSigner signer = contentSignerBuilder.build(DIGEST_ALG);
                OutputStream os = signer.getOutputStream();
                // The token signer is given the supplied hash directly, as it is given the locally
                // computed digest in getSignature.
                os.write(hash);
                os.flush();
                byte[] sign = signer.getSignature();
                return new JsonGetSignatureResponse(Hex.toHexString(sign));
            } catch (IllegalPinException ex) {
                // The PIN exception mapping is identical to getSignature.
                return new JsonFailResponse("ПИН код недействителен");
            } catch (InvalidPinException ex) {
                return new JsonFailResponse(
                        FTJCPlugin.getPinLeftStr(PinTypeDesc.USER_PIN, service));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage());
            }
        }

        // -----------------------
        // Формирование ответа
        // -----------------------
        return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }

    // --------------------------------------------------------------------------------------------
    // Verify Signature With ID
    // --------------------------------------------------------------------------------------------

    @Func(name = "verify_signature_with_id", desc = "Верифицировать подпись данных ключем задаваемым идентификатором")
    public JsonResponse verifySignatureWithId(
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут "
                    + "предваритьльно декодированы, перед хешированием)") String data_64,
            @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) "
                    + "полученный другой функцией") String signature_hex,
            @Arg(name = "certId", desc = "Сертификат определяемый идентификатором "
                    + "ключа подписавшего лица (полученный из фукнции других плагинов)") String certId) {
        // Verifies a signature against the certificate stored in a session. It returns the
        // verifier's result in a JsonVerifySignatureResponse, and no password or PIN is needed
        // because only the public key is used.
        SessionData sessionData = sessionManager.getSessionData(certId);
        SessionManager.Type type = sessionManager.getSessionDataType(certId);

        // -----------------------
        // Проверка существования ключа
        // -----------------------
        if (type == null)
            return new JsonFailResponse("Сертификат по идентификатору не найден");

        // -----------------------
        // Обработка CERTIFICATE_AND_PRIVATE_KEY
        // -----------------------
        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            try {
                // A new verifier is built for each call from the current provider.
                MessageVerifier verifier = new MessageVerifier(provider);
                // In-memory key sessions store a single certificate under "$$CERTIFICATE", while
                // the other session types store a chain.
                X509Certificate certificate = (X509Certificate) sessionData
                        .get("$$CERTIFICATE");
                // The data is Base64-decoded and the signature hex-decoded, then verified under
                // DIGEST_ALG. A mismatch is reported through the response, and malformed input or
                // key errors through the handlers below.
                return new JsonVerifySignatureResponse(verifier.verifySignature(
                        certificate.getPublicKey(), Hex.decode(signature_hex),
                        Base64.decode(data_64), DIGEST_ALG));
            } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(
                        ex.getClass().getSimpleName(),
                        ex.getMessage()
                );
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage()
                );
            }

            // -----------------------
            // Обработка YTKS_KEY_STORE и PFX_KEY_STORE
            // -----------------------
        } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE)
                || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                // Key store sessions keep the chain under "$$CERTIFICATE_CHAIN", and element 0 is
                // taken as the signer certificate whose public key checks the signature.
                X509Certificate certificate = ((X509Certificate[]) sessionData
                        .get("$$CERTIFICATE_CHAIN"))[0];

                // The verification call is the same as in the in-memory branch; only the source of
                // the certificate differs.
                return new JsonVerifySignatureResponse(verifier.verifySignature(
                        certificate.getPublicKey(), Hex.decode(signature_hex),
                        Base64.decode(data_64), DIGEST_ALG));
            } catch (InvalidKeyException | NoSuchAlgorithmException
                    | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(
                        ex.getClass().getSimpleName(),
                        ex.getMessage()
                );
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage()
                );
            }
            // -----------------------
            // Обработка TOKEN_KEY_STORE
            // -----------------------
        } else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            // The chain is read before the try block so that an empty token can be reported as a
            // plain failure.
            X509Certificate[] chain = (X509Certificate[]) sessionData
                    .get("$$CERTIFICATE_CHAIN");

            // This guard comes before the index-0 access below and returns "token contains no
            // certificate" instead of reaching an index error.
            if (chain.length == 0)
                return new JsonFailResponse("Токен не содержит сертификат");

            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                // The chain is read from the session again, and its element 0 is used as the
                // signer certificate.
                X509Certificate certificate = ((X509Certificate[]) sessionData
                        .get("$$CERTIFICATE_CHAIN"))[0];

                // The verification itself is the same as in the key store branch.
                return new JsonVerifySignatureResponse(verifier.verifySignature(
                        certificate.getPublicKey(), Hex.decode(signature_hex),
                        Base64.decode(data_64), DIGEST_ALG));
            } catch (Throwable t) {
                // In this branch every failure, checked or not, goes through the one Throwable
                // handler and comes back as a JsonRuntimeException.
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage()
                );
            }
        }

        // -----------------------
        // Формирование ответа
        // -----------------------
        return new JsonFailResponse("Несоответствующий сертификату идентификатор");
    }

    // --------------------------------------------------------------------------------------------
    // Verify Signature With Certificate
    // --------------------------------------------------------------------------------------------

    @Func(name = "verify_signature_with_certificate", desc = "Верифицировать подпись данных сертификатом")
    public JsonResponse verifySignatureWithCertificate(
            @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут "
                    + "предваритьльно декодированы, перед хешированием)") String data_64,
            @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) "
                    + "полученный другой функцией") String signature_hex,
            @Arg(name = "certificate_64", desc = "Сертификат в кодировке "
                    + "BASE64 подписавшего лица (полученный из фукнции других "
                    + "плагинов)") String certificate_64) {
        // Needs no session: the signer certificate arrives as Base64 in the request, so any
        // certificate can be used, and the result depends only on the three arguments and the
        // provider.
        try {
            MessageVerifier verifier = new MessageVerifier(provider);
            // CommonUtils.convert turns the decoded certificate bytes into an X509Certificate
            // using the plugin provider. The multi-catch below adds CertificateException and
            // IOException to the verification exceptions.
            X509Certificate certificate = CommonUtils.convert(
                    Base64.decode(certificate_64),
                    provider
            );

            // The argument order matches the session-based verifiers: public key, decoded
            // signature, decoded data, DIGEST_ALG.
            return new JsonVerifySignatureResponse(
                    verifier.verifySignature(certificate.getPublicKey(),
                            Hex.decode(signature_hex), Base64.decode(data_64),
                            DIGEST_ALG)
            );
        } catch (InvalidKeyException | NoSuchAlgorithmException
                | SignatureException | CertificateException
                | IOException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(
                    ex.getClass().getSimpleName(),
                    ex.getMessage()
            );
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(
                    t.getClass().getSimpleName(),
                    t.getMessage()
            );
        }
    }

    // --------------------------------------------------------------------------------------------
    // Verify Digest Signature With ID
    // --------------------------------------------------------------------------------------------

    @Func(name = "verify_digest_hex_signature_with_id", desc = "Верифицировать подпись хеша (в формате HEX) ключем задаваемым идентификатором")
    public JsonResponse verifyDigestHexSignatureWithId(@Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digest_hex,
                                                       @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
                                                       @Arg(name = "certId", desc = "Сертификат определяемый идентификатором ключа подписавшего лица (полученный из фукнции других плагинов)") String certId) {
        // The hash-level counterpart of verifySignatureWithId. It rejects unknown ids and any
        // digest_hex that is not exactly 64 hex digits before any branch runs.
        SessionData sessionData = sessionManager.getSessionData(certId);
        SessionManager.Type type = sessionManager.getSessionDataType(certId);

        // -----------------------
        // Проверка существования ключа
        // -----------------------
        if (type == null)
            return new JsonFailResponse("Ключ по идентификатору не найден");

        // -----------------------
        // Проверка формата хеша
        // -----------------------
        if (!digest_hex.matches("^[0-9A-Fa-f]{64}$"))
            return new JsonFailResponse("Несоответствующий хеш");

        // -----------------------
        // Обработка CERTIFICATE_AND_PRIVATE_KEY
        // -----------------------
        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            // digest_hex is already known to be 64 hex digits, so Hex.decode below gives 32 bytes
            // and cannot fail on format.
            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                X509Certificate certificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
                // verifyDigestSignature takes no algorithm name and compares the signature against
                // the supplied digest bytes, not against hashed data.
                return new JsonVerifySignatureResponse(verifier.verifyDigestSignature(
                        certificate.getPublicKey(), Hex.decode(signature_hex), Hex.decode(digest_hex)));
            } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(
                        ex.getClass().getSimpleName(),
                        ex.getMessage()
                );
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(
                        t.getClass().getSimpleName(),
                        t.getMessage()
                );
            }

            // -----------------------
            // Обработка YTKS_KEY_STORE и PFX_KEY_STORE
            // -----------------------
        } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE)
                || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                // As in verifySignatureWithId, element 0 of the stored chain supplies the public
                // key.
                X509Certificate certificate = ((X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN"))[0];
                return new JsonVerifySignatureResponse(verifier.verifyDigestSignature(
                        certificate.getPublicKey(), Hex.decode(signature_hex), Hex.decode(digest_hex)));
            } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return new JsonRuntimeException(
                        ex.getClass().getSimpleName(),
                        ex.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
            // -----------------------
            // Обработка TOKEN_KEY_STORE
            // -----------------------
        } else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            // Read before the try block so that the empty-chain case below returns a fail
            // response.
            X509Certificate[] chain = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");

            // An empty chain stops here, before element 0 is read.
            if (chain.length == 0) return new JsonFailResponse("Токен не содержит сертификат");

            try {
                MessageVerifier verifier = new MessageVerifier(provider);
                X509Certificate certificate = ((X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN"))[0];

                // Same digest verification as the other branches, with the token's first
                // certificate as the signer.
                return new JsonVerifySignatureResponse(verifier.verifyDigestSignature(
                        certificate.getPublicKey(), Hex.decode(signature_hex), Hex.decode(digest_hex)));
            } catch (Throwable t) {
                // Token-branch failures of every kind share this one handler.
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        // Reached when the session type is known but not one of the handled types.
        return new JsonFailResponse("Несоответствующий сертификату идентификатор");
    }

    // --------------------------------------------------------------------------------------------
    // Verify Digest Signature With Certificate
    // --------------------------------------------------------------------------------------------

    @Func(name = "verify_digest_hex_signature_with_certificate", desc = "Верифицировать подпись хеша (в формате HEX) сертификатом")
    public JsonResponse verifyDigestHexSignatureWithCertificate(@Arg(name = "digest_hex", desc = "Хеш (в формате HEX) полученный ранее") String digest_hex,
                                                                @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) полученный другой функцией") String signature_hex,
                                                                @Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64 подписавшего лица (полученный из фукнции других плагинов)") String certificate_64) {
        // Unlike the id-based variant, this one does not check digest_hex against the 64-digit
        // pattern. The string goes straight to Hex.decode inside the try, so bad hex ends in the
        // Throwable handler.
        try {
            MessageVerifier verifier = new MessageVerifier(provider);
            // The certificate comes only from the request bytes, decoded the same way as in
            // verifySignatureWithCertificate.
            X509Certificate certificate = CommonUtils.convert(Base64.decode(certificate_64), provider);

            // Checks the hex signature against the supplied digest bytes with the certificate's
            // public key, and wraps the verifier's result.
            return new JsonVerifySignatureResponse(verifier.verifyDigestSignature(
                    certificate.getPublicKey(), Hex.decode(signature_hex), Hex.decode(digest_hex)));
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | CertificateException | IOException ex) {
            // Conversion and verification failures are returned with their class name and message.
            LOG.log(Level.SEVERE, name, ex);
            return new JsonRuntimeException(
                    ex.getClass().getSimpleName(),
                    ex.getMessage());
        } catch (Throwable t) {
            // Anything else, such as malformed Base64 or hex or a null argument, is caught here so
            // that the plugin call still returns a response.
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
