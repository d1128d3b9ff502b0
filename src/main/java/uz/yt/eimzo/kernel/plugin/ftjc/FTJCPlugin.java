package uz.yt.eimzo.kernel.plugin.ftjc;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import net.sf.scuba.smartcards.CardService;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.kernel.plugin.certkey.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.ftjc.dto.PinTypeDesc;
import uz.yt.eimzo.kernel.plugin.ftjc.dto.TokenInfo;
import uz.yt.eimzo.kernel.plugin.ftjc.json.JsonListTokensResponse;
import uz.yt.eimzo.kernel.plugin.ftjc.json.JsonRandomDataResponse;
import uz.yt.eimzo.kernel.plugin.ftjc.json.JsonUserDataResponse;
import uz.yt.eimzo.kernel.plugin.ftjc.params.CBSTokenConnectionParamsProvider;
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
import uz.yt.token.service.Service;

public class FTJCPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(FTJCPlugin.class.getName());

    private static final int RANDOM_DATA_LENGTH = 32;

    public FTJCPlugin() {
        super("ftjc", "Плагин для работы с USB-токеном FT Javacard");
    }

    /**
     * Token identifier shown to the user.
     *
     * @param sessionData Data of the loaded token key
     * @return Identifier
     */
    public static String getTokenIdentifier(SessionData sessionData) {
        return "UID: " + sessionData.get("$$CARD_UID");
    }

    /**
     * Message about the PIN tries left.
     *
     * @param pinTypeDesc PIN type
     * @param service Token
     * @return Message
     */
    public static String getPinLeftStr(PinTypeDesc pinTypeDesc, Service service) {
        try {
            int left = service.getPinTriesLeft(pinTypeDesc.getPinType());
            if (left == 0) {
                return pinTypeDesc.getDesc() + " заблокирован";
            }
            return "Неверный " + pinTypeDesc.getDesc() + ". Осталось попыток: " + left;
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "ftjc", t);
            return "Неверный " + pinTypeDesc.getDesc();
        }
    }

    @Func(name = "list_tokens", desc = "Получить список подключенных USB-токенов")
    public JsonResponse listTokens() {
        List<Service> services = new LinkedList<>();
        try {
            List<TokenInfo> tokens = new LinkedList<>();
            services = connectTokens();
            for (Service service : services) {
                TokenInfo tokenInfo = new TokenInfo(Hex.toHexString(service.getCardService().getATR()).toUpperCase(), service.getCardUID());
                tokenInfo.setStatusInfo(service.getStatusInfo());
                tokens.add(tokenInfo);
            }
            return new JsonListTokensResponse(tokens);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        } finally {
            for (Service service : services) {
                service.close();
            }
        }
    }

    @Func(name = "load_key", desc = "Загрузить ключ USB-токена и получить идентификатор ключа")
    public JsonResponse loadKey(@Arg(name = "cardUID", desc = "UID карты токена") String cardUID) {
        List<Service> services = new LinkedList<>();
        try {
            Service token = null;
            services = connectTokens();
            for (Service service : services) {
                if (token == null && service.getCardUID().equalsIgnoreCase(cardUID)) {
                    token = service;
                }
            }
            if (token == null) {
                return new JsonFailResponse("Токен не найден");
            }
            X509Certificate certificate = CommonUtils.convert(token.readAllFile(Service.FileType.USER_CERTIFICATE), provider);
            SessionData data = new SessionData();
            data.put("$TYPE", SessionManager.Type.TOKEN_KEY_STORE.name());
            data.put("$$CARD_UID", cardUID);
            data.put("$$TOKEN_SERVICE", token);
            data.put("$$CERTIFICATE_CHAIN", new X509Certificate[]{certificate});
            String key = sessionManager.setSessionData(data);
            // the loaded token stays open in the session, the others are closed
            services.remove(token);
            return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        } finally {
            for (Service service : services) {
                service.close();
            }
        }
    }

    @Func(name = "unload_key", desc = "Удалить загруженный ключ USB-токена по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        Service service = getService(tokenId);
        if (service == null) {
            return new JsonFailResponse("Идентификатор ключа типа '" + SessionManager.Type.TOKEN_KEY_STORE + "' не найден");
        }
        service.close();
        sessionManager.unsetSessionData(tokenId);
        return new JsonSuccessfulResponse();
    }

    @Func(name = "get_random_data", desc = "Получить случайные данные, сгенерированные USB-токеном")
    public JsonResponse getRandomData(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        Service service = getService(tokenId);
        if (service == null) {
            return new JsonFailResponse("Идентификатор ключа типа '" + SessionManager.Type.TOKEN_KEY_STORE + "' не найден");
        }
        try {
            return new JsonRandomDataResponse(Base64.toBase64String(service.getRandomData(RANDOM_DATA_LENGTH)));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "get_user_data", desc = "Получить пользовательские данные из USB-токена")
    public JsonResponse getUserData(@Arg(name = "tokenId", desc = "Идентификатор ключа") String tokenId) {
        Service service = getService(tokenId);
        if (service == null) {
            return new JsonFailResponse("Идентификатор ключа типа '" + SessionManager.Type.TOKEN_KEY_STORE + "' не найден");
        }
        try {
            return new JsonUserDataResponse(Base64.toBase64String(service.readAllFile(Service.FileType.USER_DATA)));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    private Service getService(String tokenId) {
        SessionManager.Type type = sessionManager.getSessionDataType(tokenId);
        if (type == null || !type.equals(SessionManager.Type.TOKEN_KEY_STORE)) {
            return null;
        }
        return (Service) sessionManager.getSessionData(tokenId).get("$$TOKEN_SERVICE");
    }

    /**
     * Open every FT Javacard token in the readers that javax.smartcardio finds.
     */
    private List<Service> connectTokens() throws CardException {
        List<Service> services = new LinkedList<>();
        for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT)) {
            try {
                services.add(new Service(CardService.getInstance(terminal), new CBSTokenConnectionParamsProvider()));
            } catch (Throwable t) {
                LOG.log(Level.WARNING, terminal.getName(), t);
            }
        }
        return services;
    }
}
