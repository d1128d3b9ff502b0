package uz.yt.eimzo.kernel.plugin.pkcs10;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10InfoResponse;
import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

public class Pkcs10Plugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(Pkcs10Plugin.class.getName());

    // keys and signature of the provider's OZDST 1092:2009 algorithm (see README, stand-in algorithms)
    private static final String KEY_ALG = "EC";
    private static final int KEY_SIZE = 256;
    private static final String SIGNATURE_ALG = "SHA256withECDSA";

    public Pkcs10Plugin() {
        super("pkcs10", "Плагин для работы с запросами на сертификат PKCS#10");
    }

    @Func(name = "generate_keypair", desc = "Сгенерировать ключевую пару и получить её идентификатор")
    public JsonResponse generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALG, provider);
            generator.initialize(KEY_SIZE);
            SessionData data = new SessionData();
            data.put("$TYPE", SessionManager.Type.KEY_PAIR.name());
            data.put("$$KEY_PAIR", generator.generateKeyPair());
            String key = sessionManager.setSessionData(data);
            return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "create_pkcs10", desc = "Создать запрос на сертификат PKCS#10, подписанный ключевой парой")
    public JsonResponse createPkcs10(@Arg(name = "kpId", desc = "Идентификатор ключевой пары") String kpId,
                                     @Arg(name = "subject_name", desc = "Имя субъекта, например 'CN=Иванов,O=Организация,C=UZ'") String subjectName) {
        SessionData sessionData = sessionManager.getSessionData(kpId);
        SessionManager.Type type = sessionManager.getSessionDataType(kpId);
        if (type == null) {
            return new JsonFailResponse("Ключевая пара по идентификатору не найдена");
        }
        if (!type.equals(SessionManager.Type.KEY_PAIR)) {
            return new JsonFailResponse("Несоответствующий ключевой паре идентификатор");
        }
        try {
            KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");
            PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(new X500Name(subjectName), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(SIGNATURE_ALG).setProvider(provider).build(keyPair.getPrivate()));
            return new JsonPkcs10Response(Base64.toBase64String(request.getEncoded()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "get_pkcs10_info", desc = "Получить информацию о запросе на сертификат PKCS#10")
    public JsonResponse getPkcs10Info(@Arg(name = "pkcs10_64", desc = "Запрос PKCS#10 в кодировке BASE64") String pkcs10_64) {
        try {
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(pkcs10_64));
            return new JsonPkcs10InfoResponse(mvc.get(request), pkcs10_64);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }
}
