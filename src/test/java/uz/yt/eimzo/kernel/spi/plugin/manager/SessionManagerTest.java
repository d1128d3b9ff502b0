package uz.yt.eimzo.kernel.spi.plugin.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;

class SessionManagerTest {

    private static SessionData entry(Integer ttlMinutes) {
        SessionData data = new SessionData();
        data.put("$TYPE", SessionManager.Type.FILE.name());
        if (ttlMinutes != null) {
            data.put("$$TTL_MINUTES", ttlMinutes);
        }
        return data;
    }

    @Test
    void entryIsDroppedWhenItsTtlIsOver() {
        SessionManager manager = new SessionManager();
        String expired = manager.setSessionData(entry(0));
        String living = manager.setSessionData(entry(2));
        String forever = manager.setSessionData(entry(null));

        assertNotEquals(living, forever);
        assertNull(manager.getSessionData(expired));
        assertNull(manager.getSessionDataType(expired));
        assertEquals(SessionManager.Type.FILE, manager.getSessionDataType(living));
        assertEquals(SessionManager.Type.FILE, manager.getSessionDataType(forever));

        manager.unsetSessionData(forever);
        assertNull(manager.getSessionData(forever));
    }
}
