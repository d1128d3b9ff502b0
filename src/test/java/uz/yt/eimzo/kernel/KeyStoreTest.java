package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pfx and ytks plugins with key stores in DSKEYS, and cryptoauth signing with their keys.
 */
class KeyStoreTest extends KernelTestBase {

    static final String PASSWORD = "secret";
    static final String DATA_64 = Base64.toBase64String("Документ".getBytes());
    static X509Certificate pfxCertificate;
    static X509Certificate ytksCertificate;

    @BeforeAll
    static void makeKeyStores() throws Exception {
        pfxCertificate = store(KeyStore.getInstance("PKCS12"), "petrov.pfx", "CN=Petrov");
        ytksCertificate = store(KeyStore.getInstance("YTKS", provider), "sidorov.yks", "CN=Sidorov");
    }

    static X509Certificate store(KeyStore keyStore, String file, String subject) throws Exception {
        KeyPair keys = pki.keyPair();
        X509Certificate certificate = pki.certificate(subject, keys, ca, caKeys.getPrivate());
        keyStore.load(null, null);
        keyStore.setKeyEntry("key1", keys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[]{certificate, ca});
        try (FileOutputStream os = new FileOutputStream(home.resolve("DSKEYS").resolve(file).toFile())) {
            keyStore.store(os, PASSWORD.toCharArray());
        }
        return certificate;
    }

    static String loadPfx(String password) {
        answerPasswordDialog(password);
        return call("pfx", "load_key", home.toString(), "DSKEYS", "petrov", "key1").get("keyId").getAsString();
    }

    static String loadYtks() {
        return call("ytks", "load_key", home.toString(), "DSKEYS", "sidorov", "key1").get("ytksId").getAsString();
    }

    @Test
    void listsKeyStoresAndTheirKeys() {
        for (String plugin : new String[]{"pfx", "ytks"}) {
            assertTrue(call(plugin, "list_disks").getAsJsonArray("disks").contains(new JsonPrimitive(home.toString())));
            JsonArray keys = call(plugin, "list_certificates", home.toString()).getAsJsonArray("certificates");
            assertEquals(1, keys.size());
            assertEquals("key1", keys.get(0).getAsJsonObject().get("alias").getAsString());
            assertEquals(keys, call(plugin, "list_all_certificates").getAsJsonArray("certificates"));
            assertEquals("Диск не найден", call(plugin, "list_certificates", "/no/such/disk").get("reason").getAsString());
        }
        assertEquals("CN=Sidorov", call("ytks", "list_certificates", home.toString()).getAsJsonArray("certificates")
                .get(0).getAsJsonObject().get("subjectName").getAsString());
    }

    @Test
    void loadsKeysAndGivesTheirChains() throws Exception {
        String[][] loaded = {{"pfx", loadPfx(PASSWORD), base64(pfxCertificate)}, {"ytks", loadYtks(), base64(ytksCertificate)}};
        for (String[] key : loaded) {
            JsonArray chain = call("x509", "get_certificate_chain", key[1]).getAsJsonArray("certificates");
            assertEquals(key[2], chain.get(0).getAsString());
            assertEquals(base64(ca), chain.get(1).getAsString());
            assertTrue(call(key[0], "unload_key", key[1]).get("success").getAsBoolean());
            assertFalse(call("x509", "get_certificate_chain", key[1]).get("success").getAsBoolean());
        }
        // a name that leaves the folder is refused before the password is asked
        assertEquals("Аргумент 'name' недействителен", call("pfx", "load_key", home.toString(), "DSKEYS", "../DSKEYS/petrov", "key1").get("reason").getAsString());
        assertEquals("Аргумент 'name' недействителен", call("ytks", "load_key", home.toString(), "DSKEYS", "../DSKEYS/sidorov", "key1").get("reason").getAsString());
        answerPasswordDialog(PASSWORD);
        assertFalse(call("pfx", "load_key", home.toString(), "DSKEYS", "petrov", "key2").get("success").getAsBoolean());
        assertFalse(call("ytks", "load_key", home.toString(), "DSKEYS", "sidorov", "key2").get("success").getAsBoolean());
        answerPasswordDialog("wrong");
        assertFalse(call("pfx", "load_key", home.toString(), "DSKEYS", "petrov", "key1").has("keyId"));
        answerPasswordDialog(null);
        assertEquals("Ввод пароля отменен", call("pfx", "load_key", home.toString(), "DSKEYS", "petrov", "key1").get("reason").getAsString());
    }

    @Test
    void cryptoauthSignsWithKeyStoreKeys() throws Exception {
        String digest = call("cryptoauth", "get_digest_hex", DATA_64).get("digest_hex").getAsString();
        // the pfx password is cached by its entry; the ytks one is asked at the first signature
        String[][] keys = {{loadPfx(PASSWORD), base64(pfxCertificate)}, {loadYtks(), base64(ytksCertificate)}};
        answerPasswordDialog(PASSWORD);
        for (String[] key : keys) {
            JsonObject signature = call("cryptoauth", "get_signature", DATA_64, key[0]);
            JsonObject digestSignature = call("cryptoauth", "get_digest_hex_signature", digest, key[0]);
            for (JsonObject answer : new JsonObject[]{signature, digestSignature}) {
                String signatureHex = answer.get("signature_hex").getAsString();
                assertTrue(call("cryptoauth", "verify_signature_with_certificate", DATA_64, signatureHex, key[1]).get("valid").getAsBoolean());
                assertTrue(call("cryptoauth", "verify_signature_with_id", DATA_64, signatureHex, key[0]).get("valid").getAsBoolean());
                assertTrue(call("cryptoauth", "verify_digest_hex_signature_with_id", digest, signatureHex, key[0]).get("valid").getAsBoolean());
            }
        }
    }

    @Test
    void wrongPasswordFailsAndIsNotKept() {
        String ytksId = loadYtks();
        answerPasswordDialog("wrong");
        assertFalse(call("cryptoauth", "get_signature", DATA_64, ytksId).get("success").getAsBoolean());
        answerPasswordDialog(PASSWORD);
        assertTrue(call("cryptoauth", "get_signature", DATA_64, ytksId).get("success").getAsBoolean());
    }
}
