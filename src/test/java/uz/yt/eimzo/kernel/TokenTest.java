package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ftjc, truststore-ftjc and cryptoauth plugins with the stand-in token, found through javax.smartcardio.
 */
class TokenTest extends KernelTestBase {

    static final String DATA_64 = Base64.toBase64String("Документ".getBytes());
    static X509Certificate tokenCertificate;

    @BeforeAll
    static void makeToken() throws Exception {
        KeyPair keys = pki.keyPair();
        tokenCertificate = pki.certificate("CN=Sidorov", keys, ca, caKeys.getPrivate());
        insertToken(keys, tokenCertificate);
    }

    @BeforeEach
    void resetPin() throws Exception {
        resetPinCounter();
    }

    static JsonObject signWithPin(String tokenId, String pin) {
        answerPasswordDialog(pin);
        return call("cryptoauth", "get_signature", DATA_64, tokenId);
    }

    @Test
    void listsLoadsAndReadsToken() {
        JsonObject listed = call("ftjc", "list_tokens").getAsJsonArray("tokens").get(0).getAsJsonObject();
        assertEquals(TOKEN_UID, listed.get("cardUID").getAsString());
        assertFalse(listed.getAsJsonObject("statusInfo").get("userPinValidated").getAsBoolean());

        String tokenId = loadToken();
        assertEquals(32, Base64.decode(call("ftjc", "get_random_data", tokenId).get("randomData64").getAsString()).length);
        assertEquals("user data", new String(Base64.decode(call("ftjc", "get_user_data", tokenId).get("userData64").getAsString())));
        assertTrue(call("ftjc", "unload_key", tokenId).get("success").getAsBoolean());
        assertFalse(call("ftjc", "get_user_data", tokenId).get("success").getAsBoolean());

        assertEquals("Токен не найден", call("ftjc", "load_key", "FFFF").get("reason").getAsString());
    }

    @Test
    void pinIsAskedOnceAndWrongPinCountsDown() {
        String tokenId = loadToken();
        assertEquals("Неверный Пользовательский ПИН код. Осталось попыток: 2", signWithPin(tokenId, "0000").get("reason").getAsString());
        assertEquals("Неверный Пользовательский ПИН код. Осталось попыток: 1", signWithPin(tokenId, "1111").get("reason").getAsString());
        assertTrue(signWithPin(tokenId, TOKEN_PIN).get("success").getAsBoolean());
        // validated: no dialog any more
        assertTrue(call("cryptoauth", "get_signature", DATA_64, tokenId).get("success").getAsBoolean());

        String other = loadToken();
        assertEquals("ПИН код недействителен", signWithPin(other, "12").get("reason").getAsString());
        assertEquals("Ввод ПИН кода отменен", signWithPin(other, null).get("reason").getAsString());
    }

    @Test
    void blockedPinStaysRefused() {
        String tokenId = loadToken();
        for (int left = 2; left > 0; left--) {
            signWithPin(tokenId, "0000");
        }
        assertEquals("Пользовательский ПИН код заблокирован", signWithPin(tokenId, "0000").get("reason").getAsString());
        assertEquals("Пользовательский ПИН код заблокирован", signWithPin(tokenId, TOKEN_PIN).get("reason").getAsString());
    }

    @Test
    void trustStoreOfTokenVerifiesCrlIssuer() throws Exception {
        String tsid = openTrustStore();
        JsonObject trusted = call("truststore", "list_truststore", tsid).getAsJsonArray("trusted_certificates").get(0).getAsJsonObject();
        assertEquals(base64(ca), trusted.get("certificate_64").getAsString());

        KeyPair crlIssuerKeys = pki.keyPair();
        X509Certificate crlIssuer = pki.certificate("CN=CRL issuer", crlIssuerKeys, ca, caKeys.getPrivate());
        String cid = call("crl", "open_crl", Base64.toBase64String(pki.crl(crlIssuer, crlIssuerKeys.getPrivate(), user, new Date()))).get("crlId").getAsString();
        assertTrue(call("crl", "verify_crl", cid, base64(crlIssuer), tsid).get("success").getAsBoolean());

        KeyPair otherKeys = pki.keyPair();
        X509Certificate selfIssued = pki.certificate("CN=CRL issuer", otherKeys, null, null);
        String otherCid = call("crl", "open_crl", Base64.toBase64String(pki.crl(selfIssued, otherKeys.getPrivate(), user, new Date()))).get("crlId").getAsString();
        assertFalse(call("crl", "verify_crl", otherCid, base64(crlIssuer), tsid).get("success").getAsBoolean());
        assertFalse(call("crl", "verify_crl", otherCid, base64(selfIssued), tsid).get("success").getAsBoolean());
    }

    @Test
    void cryptoauthSignaturesOfCertkeyAndTokenKeysVerify() throws Exception {
        String tokenId = loadToken();
        signWithPin(tokenId, TOKEN_PIN);
        String otherData = Base64.toBase64String("Другой документ".getBytes());
        String digest = call("cryptoauth", "get_digest_hex", DATA_64).get("digest_hex").getAsString();
        assertEquals(64, digest.length());
        assertEquals("Несоответствующий хеш", call("cryptoauth", "get_digest_hex_signature", "abcd", tokenId).get("reason").getAsString());

        String[][] keys = {{loadKey("ivanov"), base64(user)}, {tokenId, base64(tokenCertificate)}};
        for (String[] key : keys) {
            String[] signatures = {
                    call("cryptoauth", "get_signature", DATA_64, key[0]).get("signature_hex").getAsString(),
                    call("cryptoauth", "get_digest_hex_signature", digest, key[0]).get("signature_hex").getAsString()};
            for (String signature : signatures) {
                assertTrue(valid(call("cryptoauth", "verify_signature_with_id", DATA_64, signature, key[0])));
                assertTrue(valid(call("cryptoauth", "verify_signature_with_certificate", DATA_64, signature, key[1])));
                assertTrue(valid(call("cryptoauth", "verify_digest_hex_signature_with_id", digest, signature, key[0])));
                assertTrue(valid(call("cryptoauth", "verify_digest_hex_signature_with_certificate", digest, signature, key[1])));
                assertFalse(valid(call("cryptoauth", "verify_signature_with_id", otherData, signature, key[0])));
                assertFalse(valid(call("cryptoauth", "verify_signature_with_certificate", otherData, signature, key[1])));
            }
        }
    }

    private static boolean valid(JsonObject answer) {
        assertTrue(answer.get("success").getAsBoolean(), answer.toString());
        return answer.get("valid").getAsBoolean();
    }
}
