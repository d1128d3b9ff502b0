package uz.yt.eimzo.kernel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Window;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import uz.yt.cams.jce.CamsProvider;
import uz.yt.eimzo.kernel.gui.PasswordDialog;
import uz.yt.eimzo.kernel.gui.PermissionDialog;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import virtualtoken.VirtualTokenProvider;

/**
 * The kernel as main() joins it (provider, logging notifier, one session manager, ServiceLoader plugins),
 * with a user home that holds a key pair "ivanov" in DSKEYS, issued by a test CA.
 */
public abstract class KernelTestBase {

    @TempDir
    static Path home;

    static Provider provider;
    static Kernel kernel;
    static TestPki pki;
    static KeyPair caKeys;
    static X509Certificate ca;
    static X509Certificate user;

    @BeforeAll
    static void startKernel() throws Exception {
        Security.addProvider(new CamsProvider());
        provider = Security.getProvider("CAMS");
        System.setProperty("user.home", home.toString());
        kernel = new Kernel(new InetSocketAddress("127.0.0.1", 0), provider,
                (title, text, type) -> { }, new SessionManager());
        // the user lets the test pages' domain use the kernel
        answerDialog(PermissionDialog.class, dialog -> dialog.btnAllow.doClick());
        kernel.call("localhost", "{\"name\": \"apidoc\"}");

        pki = new TestPki(provider);
        caKeys = pki.keyPair();
        ca = pki.certificate("CN=Test CA", caKeys, null, null);
        Files.createDirectories(home.resolve("DSKEYS"));
        user = storeKey("ivanov", "CN=Ivanov", ca, caKeys);
    }

    /**
     * Key files name.cer and name.prk in DSKEYS, of a new key pair that the issuer certified.
     */
    static X509Certificate storeKey(String name, String subject, X509Certificate issuer, KeyPair issuerKeys, Extension... extensions) throws Exception {
        KeyPair keys = pki.keyPair();
        X509Certificate certificate = pki.certificate(subject, keys, issuer, issuerKeys.getPrivate(), extensions);
        Files.write(home.resolve("DSKEYS").resolve(name + ".cer"), certificate.getEncoded());
        Files.write(home.resolve("DSKEYS").resolve(name + ".prk"), keys.getPrivate().getEncoded());
        return certificate;
    }

    static JsonObject call(String plugin, String name, String... arguments) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("plugin", plugin);
        call.put("name", name);
        call.put("arguments", arguments);
        return call(new Gson().toJson(call));
    }

    static JsonObject call(String json) {
        return JsonParser.parseString(kernel.call("localhost", json)).getAsJsonObject();
    }

    static String base64(X509Certificate certificate) throws Exception {
        return Base64.toBase64String(certificate.getEncoded());
    }

    static String loadKey(String name) {
        return call("certkey", "load_key", home.toString(), "DSKEYS", name, "1").get("keyId").getAsString();
    }

    /**
     * Answer the next password dialog as a user would: type the password and press OK, or press Cancel
     * when the password is null.
     */
    static void answerPasswordDialog(String password) {
        answerDialog(PasswordDialog.class, dialog -> {
            if (password == null) {
                dialog.btnCancel.doClick();
            } else {
                dialog.fPassword.setText(password);
                dialog.btnOk.doClick();
            }
        });
    }

    /**
     * Answer the next dialog of the type as a user would, once it shows.
     */
    static <T extends Window> void answerDialog(Class<T> type, Consumer<T> answer) {
        Thread user = new Thread(() -> {
            for (int i = 0; i < 400; i++) {
                for (Window window : Window.getWindows()) {
                    if (type.isInstance(window) && window.isShowing()) {
                        SwingUtilities.invokeLater(() -> answer.accept(type.cast(window)));
                        return;
                    }
                }
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        user.setDaemon(true);
        user.start();
    }

    static final String TOKEN_UID = "0102030405060708";
    static final String TOKEN_PIN = "12345678";

    /**
     * The stand-in token, found by javax.smartcardio: its key and certificate, the test CA as trusted root.
     */
    static Path insertToken(KeyPair keys, X509Certificate certificate) throws Exception {
        Path token = Files.createDirectories(home.resolve("token"));
        Files.write(token.resolve("certificate.cer"), certificate.getEncoded());
        Files.write(token.resolve("private.prk"), keys.getPrivate().getEncoded());
        Files.write(token.resolve("root.cer"), ca.getEncoded());
        Files.write(token.resolve("userdata.bin"), "user data".getBytes());
        resetPinCounter();

        Security.addProvider(new VirtualTokenProvider());
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "VirtualToken");
        System.setProperty("virtualtoken.dir", token.toString());
        return token;
    }

    static void resetPinCounter() throws Exception {
        Files.writeString(home.resolve("token").resolve("token.properties"),
                "uid=" + TOKEN_UID + "\nuser.pin=" + TOKEN_PIN + "\nuser.pin.tries.max=3\nuser.pin.tries.left=3\n");
    }

    static String loadToken() {
        return call("ftjc", "load_key", TOKEN_UID).get("keyId").getAsString();
    }

    /**
     * A trust store with the test CA, from the token.
     */
    static String openTrustStore() {
        return call("truststore-ftjc", "open_truststore", loadToken()).get("tsId").getAsString();
    }
}
