package uz.yt.eimzo.kernel.plugin.tsaclient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.eimzo.kernel.plugin.tsaclient.json.JsonTimeStampRequestResponse;
import uz.yt.eimzo.kernel.plugin.tsaclient.json.JsonTimeStampTokenInfoResponse;
import uz.yt.eimzo.kernel.plugin.tsaclient.json.JsonTimeStampTokenResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;

public class TsaClientPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(TsaClientPlugin.class.getName());

    /**
     * Kernel setting (system property): address of the time-stamp server.
     */
    public static final String TSA_URL_PROPERTY = "eimzo.tsa.url";

    public TsaClientPlugin() {
        super("tsaclient", "Плагин для получения токенов штампов времени");
    }

    @Func(name = "get_timestamp_token_request_for_signature", desc = "Создать запрос на токен штампа времени для подписи")
    public JsonResponse getTimeStampTokenRequestForSignature(@Arg(name = "signature_hex", desc = "Подпись в формате HEX") String signature_hex) {
        try {
            return new JsonTimeStampRequestResponse(Base64.toBase64String(request(signature_hex).getEncoded()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "get_timestamp_token_for_signature", desc = "Получить токен штампа времени для подписи от сервера штампов времени")
    public JsonResponse getTimeStampTokenForSignature(@Arg(name = "signature_hex", desc = "Подпись в формате HEX") String signature_hex) {
        String url = System.getProperty(TSA_URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            return new JsonFailResponse("Адрес сервера штампов времени не задан");
        }
        try {
            TimeStampRequest request = request(signature_hex);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(request.getEncoded());
            }
            TimeStampResponse response;
            try (InputStream is = connection.getInputStream()) {
                response = new TimeStampResponse(is.readAllBytes());
            }
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                return new JsonFailResponse("Сервер штампов времени отказал: " + response.getStatusString());
            }
            return new JsonTimeStampTokenResponse(Base64.toBase64String(response.getTimeStampToken().getEncoded()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "get_timestamp_token_info", desc = "Получить информацию о токене штампа времени")
    public JsonResponse getTimeStampTokenInfo(@Arg(name = "timestamp_token_64", desc = "Токен штампа времени в кодировке BASE64") String timestamp_token_64) {
        try {
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.decode(timestamp_token_64)));
            return new JsonTimeStampTokenInfoResponse(mvc.get(token));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * RFC 3161 request over the hash of the signature, asking for the server's certificate.
     */
    private TimeStampRequest request(String signature_hex) throws Exception {
        byte[] digest = MessageDigest.getInstance(TSPAlgorithms.SHA256.getId(), provider).digest(Hex.decode(signature_hex));
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        return generator.generate(TSPAlgorithms.SHA256, digest);
    }
}
