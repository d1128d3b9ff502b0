package uz.yt.eimzo.kernel.spi.plugin.manager;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;

/**
 * Keeps the loaded keys, CRLs, files and trust stores under unguessable ids, shared by all plugins.
 * An entry that holds "$$TTL_MINUTES" is dropped after that many minutes.
 */
public class SessionManager {

    public enum Type {
        CERTIFICATE_AND_PRIVATE_KEY,
        PFX_KEY_STORE,
        YTKS_KEY_STORE,
        TOKEN_KEY_STORE,
        TRUST_STORE,
        CRL,
        FILE,
        KEY_PAIR
    }

    private static final String EXPIRES_AT = "$$EXPIRES_AT";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, SessionData> sessions = new ConcurrentHashMap<>();

    public String setSessionData(SessionData data) {
        if (data.get("$$TTL_MINUTES") != null) {
            data.put(EXPIRES_AT, System.currentTimeMillis() + ((Integer) data.get("$$TTL_MINUTES")) * 60000L);
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String id = Hex.toHexString(bytes);
        sessions.put(id, data);
        return id;
    }

    public SessionData getSessionData(String id) {
        if (id == null) {
            return null;
        }
        SessionData data = sessions.get(id);
        if (data != null && data.get(EXPIRES_AT) != null
                && System.currentTimeMillis() >= (Long) data.get(EXPIRES_AT)) {
            sessions.remove(id);
            return null;
        }
        return data;
    }

    public Type getSessionDataType(String id) {
        SessionData data = getSessionData(id);
        if (data == null || data.get("$TYPE") == null) {
            return null;
        }
        return Type.valueOf((String) data.get("$TYPE"));
    }

    public void unsetSessionData(String id) {
        sessions.remove(id);
    }
}
