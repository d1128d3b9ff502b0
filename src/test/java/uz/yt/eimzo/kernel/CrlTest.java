package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.yt.eimzo.kernel.history.CertificateStatusHistory;
import uz.yt.eimzo.kernel.history.CertificateStatusItem;
import uz.yt.eimzo.kernel.history.StatusInfo;

class CrlTest extends KernelTestBase {

    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    static X509Certificate revoked;
    static Date revokedAt;
    static byte[] crl;

    @BeforeAll
    static void makeCrl() throws Exception {
        KeyPair revokedKeys = pki.keyPair();
        revoked = pki.certificate("CN=Petrov", revokedKeys, ca, caKeys.getPrivate());
        revokedAt = new Date(System.currentTimeMillis() - 30 * TestPki.DAY);
        crl = pki.crl(ca, caKeys.getPrivate(), revoked, revokedAt);
    }

    @Test
    void opensCrlAndTellsItsInfo() {
        String cid = call("crl", "open_crl", Base64.toBase64String(crl)).get("crlId").getAsString();
        JsonObject info = call("crl", "get_crl_info", cid).getAsJsonObject("crl_info");
        assertEquals("CN=Test CA", info.get("issuerDN").getAsString());
        assertEquals(1, info.get("size").getAsInt());
    }

    @Test
    void opensCrlFileLoadedByFileio() throws Exception {
        Path file = home.resolve("ca.crl");
        Files.write(file, crl);
        String fileId = call("fileio", "load_file", file.toString()).get("fileId").getAsString();
        String cid = call("crl", "open_crl_file", fileId).get("crlId").getAsString();
        assertTrue(call("crl", "get_crl_info", cid).get("success").getAsBoolean());

        assertFalse(call("crl", "open_crl_file", cid).get("success").getAsBoolean());
        assertFalse(call("fileio", "load_file", home.resolve("none.crl").toString()).get("success").getAsBoolean());
    }

    @Test
    void checksCertificateStatus() throws Exception {
        String cid = call("crl", "open_crl", Base64.toBase64String(crl)).get("crlId").getAsString();
        String yesterday = DATE_FORMAT.format(new Date(System.currentTimeMillis() - TestPki.DAY));

        JsonObject status = call("crl", "check_certificate", cid, base64(revoked), yesterday).getAsJsonObject("status");
        assertFalse(status.get("statusValid").getAsBoolean());
        assertEquals("KEY_COMPROMISE", status.getAsJsonObject("revokedStatusInfo").get("crlReason").getAsString());

        status = call("crl", "check_certificate", cid, base64(user), yesterday).getAsJsonObject("status");
        assertTrue(status.get("statusValid").getAsBoolean());
        assertTrue(status.has("statusUpdatedAt") && status.has("statusNextUpdateAt"));

        // before the revocation the certificate was good
        String before = DATE_FORMAT.format(new Date(revokedAt.getTime() - TestPki.DAY));
        status = call("crl", "check_certificate", cid, base64(revoked), before).getAsJsonObject("status");
        assertTrue(status.get("statusValid").getAsBoolean());
        assertTrue(status.has("statusUpdatedAt"));

        // an entry without a reason code revokes for an unspecified reason, also after the CRL was updated
        String noReason = call("crl", "open_crl", Base64.toBase64String(pki.crl(ca, caKeys.getPrivate(), revoked, revokedAt, 0))).get("crlId").getAsString();
        for (String date : new String[]{yesterday, DATE_FORMAT.format(new Date(System.currentTimeMillis() + TestPki.DAY))}) {
            status = call("crl", "check_certificate", noReason, base64(revoked), date).getAsJsonObject("status");
            assertFalse(status.get("statusValid").getAsBoolean());
            assertEquals("UNSPECIFIED", status.getAsJsonObject("revokedStatusInfo").get("crlReason").getAsString());
        }
    }

    @Test
    void statusHistoryAnswersTheEntryInForceAtADate() {
        Date revocation = new Date(1000000);
        Date removal = new Date(2000000);
        CertificateStatusHistory<String> history = new CertificateStatusHistory<>();
        assertNull(history.getStatusInfoForDate(revocation).getObject());
        history.add(new CertificateStatusItem<>(removal, "removed"));
        history.add(new CertificateStatusItem<>(revocation, "revoked"));

        assertNull(history.getStatusInfoForDate(new Date(999999)).getObject());

        StatusInfo<String> on = history.getStatusInfoForDate(revocation);
        assertEquals("revoked", on.getObject());
        assertEquals(revocation, on.getFrom());
        assertEquals(removal, on.getTo());

        StatusInfo<String> after = history.getStatusInfoForDate(new Date(3000000));
        assertEquals("removed", after.getObject());
        assertEquals(removal, after.getFrom());
        assertNull(after.getTo());
    }
}
