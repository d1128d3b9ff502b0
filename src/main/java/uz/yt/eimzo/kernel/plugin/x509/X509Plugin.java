/*
 * Exposes three plugin functions for X.509 certificates. One looks up a key identifier in the
 * session and returns its certificate or chain as Base64 DER strings. One decodes a Base64
 * certificate into a readable field model. One checks a subject certificate's signature against an
 * issuer's public key. The functions use the sessionManager, provider, dateFormat and name fields
 * inherited from AbstractPlugin, and none of them throws: a missing lookup becomes a fail
 * response, and any exception is logged and wrapped as a JsonRuntimeException carrying the
 * exception's simple class name and message.
 */
package uz.yt.eimzo.kernel.plugin.x509;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateChainResponse;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateInfoResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;

public class X509Plugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(X509Plugin.class.getName());

    public X509Plugin() {
        // Registers the plugin under the identifier "x509" with a human-readable description; the
        // base class is handed both values at construction.
        super("x509", "Плагин для работы с сертификатами X.509");
    }

    @Func(name = "get_certificate_chain", desc = "Получить цепочку сертификатов в кодировке BASE64 по идентификатору ключа")
    public JsonResponse getCertificateChain(
            @Arg(name = "certId", desc = "Идентификатор ключа") String certId) {

        // The data and its type are both looked up by the same identifier, but only the type is
        // checked for null before use, so an unknown identifier returns the not-found failure
        // before sessionData is touched.
        SessionData sessionData = sessionManager.getSessionData(certId);
        SessionManager.Type type = sessionManager.getSessionDataType(certId);
        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }
        // A session holding a certificate with its private key stores just one certificate under
        // "$$CERTIFICATE", so the response here is always a one-element array.
        if (type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            X509Certificate certificate = (X509Certificate) sessionData.get("$$CERTIFICATE");
            List<String> certificates = new LinkedList<>();
            try {
                certificates.add(Base64.toBase64String(certificate.getEncoded()));
                return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
            } catch (CertificateEncodingException e) {
                // Encoding failures are logged with only the message, while the Throwable handler
                // below passes the whole throwable; both produce the same response shape.
                LOG.log(Level.SEVERE, name, e.getMessage());
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            // Key-store sessions keep the whole chain under "$$CERTIFICATE_CHAIN"; an absent entry
            // gives a fail response instead of a NullPointerException from the loop.
            if (sessionData.get("$$CERTIFICATE_CHAIN") == null) {
                return new JsonFailResponse("Неудалось извлеч цепочку сертификатов");
            }
            X509Certificate[] certs = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
            List<String> certificates = new LinkedList<>();
            try {
                // Each certificate is DER-encoded and Base64-encoded in the stored array order, so
                // a three-certificate chain yields three strings in the same order, and an empty
                // array yields an empty response. The first certificate that fails to encode
                // aborts the whole call.
                for (X509Certificate c : certs) {
                    certificates.add(Base64.toBase64String(c.getEncoded()));
                }
                return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
            } catch (CertificateEncodingException e) {
                LOG.log(Level.SEVERE, name, e.getMessage());
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        } else if (type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            if (sessionData.get("$$CERTIFICATE_CHAIN") == null) {
                return new JsonFailResponse("Неудалось извлеч цепочку сертификатов");
            }
            X509Certificate[] certs = (X509Certificate[]) sessionData.get("$$CERTIFICATE_CHAIN");
            List<String> certificates = new LinkedList<>();
            try {
                for (X509Certificate c : certs) {
                    certificates.add(Base64.toBase64String(c.getEncoded()));
                }
                return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
            } catch (CertificateEncodingException e) {
                LOG.log(Level.SEVERE, name, e.getMessage());
                return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        else{
            // Reached for any non-null session type other than the four handled above.
            return new JsonFailResponse("Несоответствующий сертификату идентификатор");
        }
    }

    @Func(name = "get_certificate_info", desc = "Получить информацию о сертификате")
    public JsonResponse getCertificateInfo(
            @Arg(name = "certificate_64", desc = "Сертификат в кодировке BASE64") String certificate_64) {
        try {
            // Base64 decoding and parsing through the plugin's provider both happen inside the
            // try, so malformed input is reported as an error response rather than thrown.
            X509Certificate certificate = CommonUtils.convert(Base64.decode(certificate_64), provider);
            // A new SimpleDateFormat is built on every call from the configured pattern;
            // SimpleDateFormat is not thread-safe, so it is not shared between calls.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            return new JsonCertificateInfoResponse(mvc.get(certificate));
        } catch (CertificateException | IOException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "verify_certificate", desc = "Верификация подписи сертификата субъектка сертификатом издателя")
    public JsonResponse verifyCertificate(
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "issuer_certificate_64", desc = "Сертификат издателя в кодировке BASE64") String issuer_certificate_64) {

        try {
            X509Certificate subject_certificate = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate issuer_certificate = CommonUtils.convert(Base64.decode(issuer_certificate_64), provider);
            // verify returns normally only when the signature checks out. A mismatch raises
            // SignatureException, and a key or algorithm problem raises its own exception; those
            // are not CertificateException, so they reach the Throwable handler and come back with
            // that exception's simple name. Success yields an empty successful response.
            subject_certificate.verify(issuer_certificate.getPublicKey(), provider.getName());
            return new JsonSuccessfulResponse();
        } catch (CertificateException | IOException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
