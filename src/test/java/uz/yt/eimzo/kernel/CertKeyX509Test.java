package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertKeyX509Test extends KernelTestBase {

    @Test
    void listsDisksAndTheKeysInThem() {
        assertTrue(call("certkey", "list_disks").getAsJsonArray("disks").toString().contains(home.toString().replace("\\", "\\\\")));

        JsonArray certificates = call("certkey", "list_certificates", home.toString()).getAsJsonArray("certificates");
        assertEquals(1, certificates.size());
        JsonObject key = certificates.get(0).getAsJsonObject();
        assertEquals("DSKEYS", key.get("path").getAsString());
        assertEquals("ivanov", key.get("name").getAsString());
        assertEquals(user.getSerialNumber().toString(16), key.get("serialNumber").getAsString());

        assertTrue(call("certkey", "list_all_certificates").toString().contains("\"ivanov\""));
        assertEquals("Диск не найден", call("certkey", "list_certificates", "/no/such/disk").get("reason").getAsString());
    }

    @Test
    void loadsAndUnloadsKey() {
        String keyId = loadKey("ivanov");
        assertTrue(call("certkey", "unload_key", keyId).get("success").getAsBoolean());
        assertFalse(call("certkey", "unload_key", keyId).get("success").getAsBoolean());

        assertEquals("Диск не найден", call("certkey", "load_key", "/no/such/disk", "", "ivanov", "1").get("reason").getAsString());
        assertEquals("Аргумент 'path' недействителен", call("certkey", "load_key", home.toString(), "..", "ivanov", "1").get("reason").getAsString());
        assertEquals("Аргумент 'name' недействителен", call("certkey", "load_key", home.toString(), "DSKEYS", "../DSKEYS/ivanov", "1").get("reason").getAsString());
    }

    @Test
    void givesCertificateChainAndInfo() throws Exception {
        JsonArray chain = call("x509", "get_certificate_chain", loadKey("ivanov")).getAsJsonArray("certificates");
        assertEquals(base64(user), chain.get(0).getAsString());

        JsonObject info = call("x509", "get_certificate_info", base64(user)).getAsJsonObject("certificate_info");
        assertEquals("CN=Ivanov", info.get("subjectName").getAsString());
        assertEquals("CN=Test CA", info.get("issuerName").getAsString());

        assertFalse(call("x509", "get_certificate_chain", "unknown").get("success").getAsBoolean());
    }

    @Test
    void verifiesCertificateAgainstItsIssuerOnly() throws Exception {
        assertTrue(call("x509", "verify_certificate", base64(user), base64(ca)).get("success").getAsBoolean());

        KeyPair otherKeys = pki.keyPair();
        X509Certificate other = pki.certificate("CN=Test CA", otherKeys, null, null);
        assertFalse(call("x509", "verify_certificate", base64(user), base64(other)).get("success").getAsBoolean());
    }
}
