package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pkiserver.PkiServer;

/**
 * The pkcs7 plugin with certkey, token, pfx and ytks keys, the stand-in OCSP responder and TSA (through
 * the tsaclient plugin), and CRLs.
 */
class Pkcs7Test extends KernelTestBase {

    static final String DATA_64 = Base64.toBase64String("Договор".getBytes());
    static final String OTHER_64 = Base64.toBase64String("Другой договор".getBytes());
    static PkiServer server;
    static String address;
    static X509Certificate signer;
    static X509Certificate revoked;
    static X509Certificate stranger;

    @BeforeAll
    static void startPkiServer() throws Exception {
        KeyPair tsaKeys = pki.keyPair();
        X509Certificate tsa = pki.certificate("CN=Test TSA", tsaKeys, ca, caKeys.getPrivate(), new Extension(
                Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        server = new PkiServer(provider, ca, caKeys.getPrivate(), tsa, tsaKeys.getPrivate());
        address = server.start(0);
        System.setProperty("eimzo.tsa.url", address + "/tsa");

        Extension aia = new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, address + "/ocsp")).getEncoded());
        signer = storeKey("signer", "CN=Signer", ca, caKeys, aia);
        revoked = storeKey("revoked", "CN=Revoked", ca, caKeys, aia);
        server.revoke(revoked.getSerialNumber(), new Date(System.currentTimeMillis() - TestPki.DAY));
        KeyPair otherCaKeys = pki.keyPair();
        stranger = storeKey("stranger", "CN=Stranger", pki.certificate("CN=Other CA", otherCaKeys, null, null), otherCaKeys, aia);

        KeyPair tokenKeys = pki.keyPair();
        insertToken(tokenKeys, pki.certificate("CN=Token owner", tokenKeys, ca, caKeys.getPrivate(), aia));
        KeyStoreTest.makeKeyStores();
    }

    @AfterAll
    static void stopPkiServer() {
        server.stop();
    }

    static String sign(String name) {
        return call("pkcs7", "create_pkcs7", DATA_64, loadKey(name), "").get("pkcs7_64").getAsString();
    }

    static JsonArray signers(JsonObject answer) {
        assertTrue(answer.get("success").getAsBoolean(), answer.toString());
        return answer.getAsJsonObject("pkcs7Info").getAsJsonArray("signers");
    }

    static JsonObject signer(JsonObject answer, int index) {
        return signers(answer).get(index).getAsJsonObject();
    }

    static JsonObject signer(JsonArray signers, X509Certificate certificate) {
        for (int i = 0; i < signers.size(); i++) {
            if (signers.get(i).getAsJsonObject().get("signerId").getAsString().equals(certificate.getSerialNumber().toString(16))) {
                return signers.get(i).getAsJsonObject();
            }
        }
        throw new AssertionError("no signer " + certificate.getSerialNumber());
    }

    @Test
    void createsAttachedAndDetachedDocuments() {
        String keyId = loadKey("signer");
        JsonObject created = call("pkcs7", "create_pkcs7", DATA_64, keyId, "");
        assertEquals(signer.getSerialNumber().toString(16), created.get("signer_serial_number").getAsString());
        JsonObject info = call("pkcs7", "get_pkcs7_attached_info", created.get("pkcs7_64").getAsString(), "");
        assertEquals(DATA_64, info.getAsJsonObject("pkcs7Info").get("document64").getAsString());
        assertTrue(signer(info, 0).get("verified").getAsBoolean());
        assertEquals(created.get("signature_hex").getAsString(), signer(info, 0).get("signature").getAsString());

        String detached = call("pkcs7", "create_pkcs7", DATA_64, keyId, "yes").get("pkcs7_64").getAsString();
        info = call("pkcs7", "get_pkcs7_detached_info", DATA_64, detached, "");
        assertFalse(info.getAsJsonObject("pkcs7Info").has("document64"));
        assertTrue(signer(info, 0).get("verified").getAsBoolean());
        assertFalse(signer(call("pkcs7", "get_pkcs7_detached_info", OTHER_64, detached, ""), 0).get("verified").getAsBoolean());
    }

    @Test
    void tokenPfxAndYtksKeysSign() {
        String tokenId = loadToken();
        answerPasswordDialog(TOKEN_PIN);
        String pkcs7 = call("pkcs7", "create_pkcs7", DATA_64, tokenId, "").get("pkcs7_64").getAsString();
        assertTrue(signer(call("pkcs7", "get_pkcs7_attached_info", pkcs7, ""), 0).get("verified").getAsBoolean());

        String[] keyIds = {KeyStoreTest.loadPfx(KeyStoreTest.PASSWORD), KeyStoreTest.loadYtks()};
        for (String keyId : keyIds) {
            pkcs7 = call("pkcs7", "patched_create_pkcs7", KeyStoreTest.PASSWORD, DATA_64, keyId, "yes").get("pkcs7_64").getAsString();
            JsonObject info = call("pkcs7", "get_pkcs7_detached_info", DATA_64, pkcs7, "");
            assertTrue(signer(info, 0).get("verified").getAsBoolean());
            assertEquals(2, signer(info, 0).getAsJsonArray("certificate").size());
            assertEquals("Пароль не передан", call("pkcs7", "patched_create_pkcs7", "", DATA_64, keyId, "").get("reason").getAsString());
        }
    }

    @Test
    void appendsSignersAndVerifiesTheirChains() {
        String tsid = openTrustStore();
        String pfxId = KeyStoreTest.loadPfx(KeyStoreTest.PASSWORD);
        String attached = call("pkcs7", "append_pkcs7_attached", sign("signer"), loadKey("stranger")).get("pkcs7_64").getAsString();
        attached = call("pkcs7", "patched_append_pkcs7_attached", KeyStoreTest.PASSWORD, attached, pfxId).get("pkcs7_64").getAsString();
        JsonArray signers = signers(call("pkcs7", "get_pkcs7_attached_info", attached, tsid));
        assertEquals(3, signers.size());
        assertTrue(signer(signers, signer).get("certificateVerified").getAsBoolean());
        assertTrue(signer(signers, KeyStoreTest.pfxCertificate).get("certificateVerified").getAsBoolean());
        // the stranger's chain reaches no trusted certificate
        assertFalse(signer(signers, stranger).get("certificateVerified").getAsBoolean());
        assertFalse(signer(signers(call("pkcs7", "get_pkcs7_attached_info", attached, "")), signer).get("certificateVerified").getAsBoolean());

        String detached = call("pkcs7", "create_pkcs7", DATA_64, loadKey("signer"), "yes").get("pkcs7_64").getAsString();
        detached = call("pkcs7", "append_pkcs7_detached", DATA_64, detached, loadKey("revoked")).get("pkcs7_64").getAsString();
        detached = call("pkcs7", "patched_append_pkcs7_detached", KeyStoreTest.PASSWORD, DATA_64, detached, pfxId).get("pkcs7_64").getAsString();
        signers = signers(call("pkcs7", "get_pkcs7_detached_info", DATA_64, detached, tsid));
        assertEquals(3, signers.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(signers.get(i).getAsJsonObject().get("verified").getAsBoolean());
        }
    }

    @Test
    void verifiesCertificateStatusOnline() {
        String tsid = openTrustStore();
        String good = sign("signer");
        String bad = sign("revoked");
        for (String rid : new String[]{"", loadKey("signer")}) {
            assertTrue(signer(call("pkcs7", "verify_pkcs7_attached", good, tsid, rid), 0).get("statusValid").getAsBoolean());
            JsonObject status = signer(call("pkcs7", "verify_pkcs7_attached", bad, tsid, rid), 0);
            assertFalse(status.get("statusValid").getAsBoolean());
            assertEquals("KEY_COMPROMISE", status.getAsJsonObject("revokedStatusInfo").get("crlReason").getAsString());
        }
        String detached = call("pkcs7", "create_pkcs7", DATA_64, loadKey("revoked"), "yes").get("pkcs7_64").getAsString();
        assertFalse(signer(call("pkcs7", "verify_pkcs7_detached", DATA_64, detached, tsid, ""), 0).get("statusValid").getAsBoolean());

        String pfxId = KeyStoreTest.loadPfx(KeyStoreTest.PASSWORD);
        assertTrue(signer(call("pkcs7", "patched_verify_pkcs7_attached", KeyStoreTest.PASSWORD, good, tsid, pfxId), 0).get("statusValid").getAsBoolean());
        assertFalse(signer(call("pkcs7", "patched_verify_pkcs7_detached", KeyStoreTest.PASSWORD, DATA_64, detached, tsid, pfxId), 0).get("statusValid").getAsBoolean());
        assertEquals("Пароль не передан", call("pkcs7", "patched_verify_pkcs7_attached", "", good, tsid, pfxId).get("reason").getAsString());
        // a changed document is answered, not verified
        assertFalse(signer(call("pkcs7", "verify_pkcs7_detached", OTHER_64, detached, tsid, ""), 0).get("verified").getAsBoolean());
    }

    @Test
    void verifiesCertificateStatusWithCrl() throws Exception {
        String tsid = openTrustStore();
        String cid = call("crl", "open_crl", Base64.toBase64String(pki.crl(ca, caKeys.getPrivate(), revoked,
                new Date(System.currentTimeMillis() - TestPki.DAY)))).get("crlId").getAsString();
        assertTrue(signer(call("pkcs7", "verify_pkcs7_attached_crl", sign("signer"), tsid, cid), 0).get("statusValid").getAsBoolean());
        assertFalse(signer(call("pkcs7", "verify_pkcs7_attached_crl", sign("revoked"), tsid, cid), 0).get("statusValid").getAsBoolean());
        String detached = call("pkcs7", "create_pkcs7", DATA_64, loadKey("revoked"), "yes").get("pkcs7_64").getAsString();
        assertFalse(signer(call("pkcs7", "verify_pkcs7_detached_crl", DATA_64, detached, tsid, cid), 0).get("statusValid").getAsBoolean());
    }

    @Test
    void attachesTimeStampTokenFromTsaClient() {
        JsonObject created = call("pkcs7", "create_pkcs7", DATA_64, loadKey("signer"), "");
        String pkcs7 = created.get("pkcs7_64").getAsString();
        String serial = created.get("signer_serial_number").getAsString();
        String signature = created.get("signature_hex").getAsString();
        assertTrue(call("tsaclient", "get_timestamp_token_request_for_signature", signature).has("timestamp_request_64"));
        String token = call("tsaclient", "get_timestamp_token_for_signature", signature).get("timestamp_token_64").getAsString();
        JsonObject tokenInfo = call("tsaclient", "get_timestamp_token_info", token).getAsJsonObject("timestamp_info");
        assertEquals("1.2.860.3.2.1", tokenInfo.get("policy").getAsString());
        assertTrue(tokenInfo.has("time") && tokenInfo.has("serialNumber") && tokenInfo.has("messageImprint"));

        String stamped = call("pkcs7", "attach_timestamp_token_pkcs7", pkcs7, serial, token).get("pkcs7_64").getAsString();
        JsonObject info = signer(call("pkcs7", "get_pkcs7_attached_info", stamped, ""), 0);
        assertTrue(info.get("timeStampVerified").getAsBoolean());
        assertEquals(tokenInfo, info.getAsJsonObject("timeStampInfo"));
        assertTrue(signer(call("pkcs7", "verify_pkcs7_attached", stamped, openTrustStore(), ""), 0).get("statusValid").getAsBoolean());

        assertFalse(call("pkcs7", "attach_timestamp_token_pkcs7", pkcs7, "abcdef", token).get("success").getAsBoolean());
        String otherToken = call("tsaclient", "get_timestamp_token_for_signature", "00ff").get("timestamp_token_64").getAsString();
        String overOther = call("pkcs7", "attach_timestamp_token_pkcs7", pkcs7, serial, otherToken).get("pkcs7_64").getAsString();
        assertFalse(signer(call("pkcs7", "get_pkcs7_attached_info", overOther, ""), 0).get("timeStampVerified").getAsBoolean());
    }
}
