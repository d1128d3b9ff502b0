package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class Pkcs10Test extends KernelTestBase {

    @Test
    void createsSignedRequestForGeneratedKeyPair() {
        String kpId = call("pkcs10", "generate_keypair").get("kpId").getAsString();
        String pkcs10 = call("pkcs10", "create_pkcs10", kpId, "CN=Иванов,O=Test,C=UZ").get("pkcs10_64").getAsString();
        JsonObject info = call("pkcs10", "get_pkcs10_info", pkcs10).getAsJsonObject("pkcs10_info");
        assertEquals("CN=Иванов,O=Test,C=UZ", info.get("subjectName").getAsString());
        assertEquals("EC", info.get("publicKeyAlgName").getAsString());
        assertTrue(info.get("signatureValid").getAsBoolean());

        assertFalse(call("pkcs10", "create_pkcs10", "unknown", "CN=Иванов").get("success").getAsBoolean());
        assertFalse(call("pkcs10", "create_pkcs10", loadKey("ivanov"), "CN=Иванов").get("success").getAsBoolean());
    }
}
