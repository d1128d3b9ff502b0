/*
 * Exposes CRL operations as named plugin functions. A CRL is loaded from Base64 text or from a
 * file already held in the session, parsed once, and stored under a new session key together with
 * a status provider built from it. Later calls pass that key as cid to read the CRL's fields, to
 * verify its signature and issuer against a trust-store entry, or to check a certificate's status
 * at a given date. Each function checks the key's type first and returns a failure response when
 * the key is missing or of the wrong kind. Parse and crypto errors are logged and returned as a
 * runtime-exception response instead of being thrown.
 */
package uz.yt.eimzo.kernel.plugin.crl;

import java.io.File;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.kernel.dto.StatusRequestInfo;
import uz.yt.eimzo.kernel.plugin.crl.json.JsonCertificateCheckResponse;
import uz.yt.eimzo.kernel.plugin.crl.json.JsonCrlInfoResponse;
import uz.yt.eimzo.kernel.plugin.crl.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.crl.view.CertificateStatusView;
import uz.yt.eimzo.kernel.plugin.crl.view.CrlView;
import uz.yt.eimzo.kernel.provider.CrlCertificateStatusProvder;
import uz.yt.eimzo.kernel.provider.OfflineCertificateStatusProvider;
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

public class CrlPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(CrlPlugin.class.getName());

    public CrlPlugin() {
        super("crl", "Плагин для работы с CRL");
    }

    @Func(name = "open_crl", desc = "Открывает CRL")
    public JsonResponse openCrl(@Arg(name = "crl_64", desc = "CRL в кодировке BASE64") String crl_64) {
        try {
            // Malformed Base64 or DER input throws here and is caught below, so the caller always
            // gets a JSON response.
            return _openCrl(Base64.decode(crl_64));
        } catch (Throwable t) {
            // The message logged is the inherited plugin name field, with the throwable attached
            // for the stack trace.
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "open_crl_file", desc = "Открывает CRL из файла")
    public JsonResponse openCrlFile(
            @Arg(name = "file_id", desc = "Идентификатор файла (полученный из фукнции других плагинов)")
                    String fileId
    ) {
        try {
            // The entry is fetched before its type is known but is only used after the type check
            // passes.
            SessionData sessionData = sessionManager.getSessionData(fileId);
            SessionManager.Type type = sessionManager.getSessionDataType(fileId);

            if (type == null) {
                return new JsonFailResponse("Файл по идентификатору не найден");
            }

            if (type.equals(SessionManager.Type.FILE)) {
                // FILE entries keep their File object under the "$$FILE" key.
                File file = (File) sessionData.get("$$FILE");
                return _openCrl(CommonUtils.loadFile(file));
            }

            // Reached for any known key that is not a file, for example a CRL key passed by
            // mistake.
            return new JsonFailResponse("Несоответствующий файлу идентификатор");

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    private JsonResponse _openCrl(byte[] raw)
            throws IOException, CRLException {
        // The holder parses the encoded CRL and throws IOException on malformed bytes, before
        // anything is stored in the session.
        X509CRLHolder crlHolder = new X509CRLHolder(raw);
        // The status provider is built once here so that later status checks reuse it instead of
        // rescanning the CRL.
        OfflineCertificateStatusProvider ocsp = new CrlCertificateStatusProvder(provider, crlHolder);
        SessionData data = new SessionData();
        // The type name is stored with the objects and echoed in the response, so the caller
        // learns both the new key and its kind.
        data.put("$TYPE", SessionManager.Type.CRL.name());
        // The keys "$$CRL" and "$$OFFLINE_CERTIFICATE_STATUS_PROVIDER" are read back by
        // getCrlInfo, verifyCrl and checkCertificate.
        data.put("$$CRL", crlHolder);
        data.put("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER", ocsp);
        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    @Func(name = "get_crl_info", desc = "Получить информацию о CRL")
    public JsonResponse getCrlInfo(
            @Arg(name = "cid",
                    desc = "Идентификатор CRL (полученный из фукнции других плагинов)")
                    String cid
    ) {
        // Unlike the open functions, only the conversion block below is guarded by a try.
        SessionData sessionData = sessionManager.getSessionData(cid);
        SessionManager.Type type = sessionManager.getSessionDataType(cid);
        if (type == null) {
            return new JsonFailResponse("CRL по идентификатору не найден");
        }

        if (type.equals(SessionManager.Type.CRL)) {
            X509CRLHolder crlHolder = (X509CRLHolder) sessionData.get("$$CRL");
            // _openCrl stores a CrlCertificateStatusProvder under this key, so the cast to the
            // concrete class matches, and it is needed to call size().
            CrlCertificateStatusProvder ccsp = (CrlCertificateStatusProvder) sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");
            try {
                // Converts the Bouncy Castle holder to a JCA X509CRL through the plugin's provider
                // so the issuer, dates and signature fields can be read.
                X509CRL crlv2 = new JcaX509CRLConverter().setProvider(provider).getCRL(crlHolder);
                CrlView crlView = new CrlView();
                // A new formatter is made on each call because SimpleDateFormat keeps mutable
                // state and is not thread-safe.
                DateFormat df = new SimpleDateFormat(dateFormat);
                crlView.setIssuerDN(crlv2.getIssuerDN().getName());
                crlView.setThisUpdate(df.format(crlv2.getThisUpdate()));
                crlView.setNextUpdate(df.format(crlv2.getNextUpdate()));
                crlView.setSigAlgName(crlv2.getSigAlgName());
                crlView.setSigAlgOID(crlv2.getSigAlgOID());
                // The raw signature bytes become lowercase hex, so bytes 0x0A 0xFF give "0aff".
                crlView.setSignature(Hex.toHexString(crlv2.getSignature()));
                crlView.setSize(ccsp.size());

                return new JsonCrlInfoResponse(crlView);

            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        return new JsonFailResponse("Несоответствующий CRL идентификатор");
    }

    @Func(name = "verify_crl", desc = "Верификация CRL")
    public JsonResponse verifyCrl(
            @Arg(name = "cid",
                    desc = "Идентификатор CRL (полученный из фукнции других плагинов)")
                    String cid,
            @Arg(name = "crl_issuer_certificate_64",
                    desc = "Сертификат издателя CRL в кодировке BASE64")
                    String crl_issuer_certificate_64,
            @Arg(name = "tsid",
                    desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов)," +
                            " для верификации сертификата издателя CRL")
                    String tsid
    ) {
        // Verification has two steps: the CRL must be signed by the supplied issuer certificate,
        // and that issuer must be signed by a trusted root.
        SessionData sessionData = sessionManager.getSessionData(cid);
        SessionManager.Type type = sessionManager.getSessionDataType(cid);
        if (type == null) {
            return new JsonFailResponse("CRL по идентификатору не найден");
        }

        if (type.equals(SessionManager.Type.CRL)) {
            X509CRLHolder crlHolder = (X509CRLHolder) sessionData.get("$$CRL");
            // The CRL holder is taken out first because sessionData is now reused for the
            // trust-store entry.
            sessionData = sessionManager.getSessionData(tsid);
            type = sessionManager.getSessionDataType(tsid);
            if (type == null) {
                return new JsonFailResponse("Хранилище доверенных сертификатов по идентификатору не найден");
            }

            if (type.equals(SessionManager.Type.TRUST_STORE)) {
                TrustedCertificateProvider tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                if (tcp == null) {
                    return new JsonFailResponse("На найден провайдер доверенных сертификатов");
                }

                try {
                    // The issuer certificate comes from the argument rather than from the store,
                    // which is why it must itself be checked against the roots below.
                    X509Certificate crlIssuer = CommonUtils.convert(Base64.decode(crl_issuer_certificate_64), provider);

                    // The first step: the CRL signature is checked against the public key of the
                    // supplied issuer.
                    if (!crlHolder.isSignatureValid(new JcaContentVerifierProviderBuilder().
                            setProvider(provider).build(crlIssuer.getPublicKey()))) {

                        return new JsonFailResponse("Подпись CRL недействительна." +
                                " CRL издан другим сертификатом.");
                    }

                    // The second step: the issuer must verify directly under one root's public
                    // key, so an issuer under an intermediate CA matches none. The first match
                    // returns success, and a failure for one root is swallowed so the loop moves
                    // on to the next.
                    for (X509Certificate root : tcp.get(null)) {
                        try {
                            crlIssuer.verify(root.getPublicKey(), provider.getName());
                            return new JsonSuccessfulResponse();
                        } catch (Throwable e) {
                            // not issued by this root, try the next one
                        }
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                }

                // Reached when no root verified the issuer, including when the provider returns no
                // roots.
                return new JsonFailResponse("Доверенный корневой сертификат" +
                        " издавший сертификат издателя CRL не найден");
            }

            // Reached when tsid names an entry of another type.
            return new JsonFailResponse("Несоответствующий хранилищу доверенных сертификатов идентификатор");
        }
        return new JsonFailResponse("Несоответствующий CRL идентификатор");
    }

    @Func(name = "check_certificate", desc = "Проверка статуса сертификата по CRL")
    public JsonResponse checkCertificate(
            @Arg(name = "cid",
                    desc = "Идентификатор CRL (полученный из фукнции других плагинов)")
                    String cid,
            @Arg(name = "subject_certificate_64", desc = "Проверяемый сертификат в кодировке BASE64")
                    String certificate_64,
            @Arg(name = "check_date", desc = "Дата проверки в формате 'yyyy.MM.dd HH:mm:ss'")
                    String checkDate
    ) {
        SessionData sessionData = sessionManager.getSessionData(cid);
        SessionManager.Type type = sessionManager.getSessionDataType(cid);
        if (type == null) {
            return new JsonFailResponse("CRL по идентификатору не найден");
        }

        if (type.equals(SessionManager.Type.CRL)) {
            // The same provider object built in _openCrl is reused for every check on this CRL.
            OfflineCertificateStatusProvider ocsp = (OfflineCertificateStatusProvider) sessionData.get("$$OFFLINE_CERTIFICATE_STATUS_PROVIDER");
            try {
                DateFormat df = new SimpleDateFormat(dateFormat);
                X509Certificate subject = CommonUtils.convert(Base64.decode(certificate_64), provider);
                // The date is parsed with the inherited dateFormat pattern, and an unparsable
                // string throws ParseException, which is caught below.
                StatusRequestInfo sri = new StatusRequestInfo(subject, df.parse(checkDate));
                // After the check, the status fields are read back from the same request object.
                ocsp.check(sri);

                CertificateStatusView status = new CertificateStatusView();
                // Dates are formatted with the same pattern that parsed the input, so the caller
                // gets them back in the same form they sent.
                status.setForDate(df.format(sri.getForDate()));
                status.setStatusValid(sri.isStatusValid());
                status.setStatusUpdatedAt(df.format(sri.getStatusUpdatedAt()));
                status.setStatusNextUpdateAt(df.format(sri.getStatusNextUpdateAt()));
                status.setRevokedStatusInfo(sri.getRevokedStatusInfo());

                return new JsonCertificateCheckResponse(status);

            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }
        // Reached when cid names an entry of another type, such as a trust store or a file.
        return new JsonFailResponse("Несоответствующий CRL идентификатор");
    }
}
