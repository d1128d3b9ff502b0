package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

import uz.yt.eimzo.kernel.gui.PermissionDialog;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

class KernelTest extends KernelTestBase {

    @Test
    void apidocOverWebSocketListsEveryPlugin() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Kernel server = new Kernel(new InetSocketAddress("127.0.0.1", port), provider, (title, text, type) -> { }, new SessionManager());
        server.start();
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + port + "/service/cryptapi"),
                Map.of("Origin", "https://example.uz")) {
            public void onOpen(ServerHandshake handshake) {
                send("{\"name\": \"apidoc\"}");
            }

            public void onMessage(String message) {
                answers.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        try {
            for (int i = 0; i < 100 && !isListening(port); i++) {
                Thread.sleep(50);
            }
            // the user is asked whether the page's domain may use the kernel
            answerDialog(PermissionDialog.class, dialog -> dialog.btnDeny.doClick());
            assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
            JsonObject refused = JsonParser.parseString(answers.poll(10, TimeUnit.SECONDS)).getAsJsonObject();
            assertEquals("Доступ запрещен для example.uz", refused.get("reason").getAsString());
            answerDialog(PermissionDialog.class, dialog -> dialog.btnAllow.doClick());
            client.send("{\"name\": \"apidoc\"}");
            JsonArray doc = JsonParser.parseString(answers.poll(10, TimeUnit.SECONDS)).getAsJsonArray();
            Set<String> names = new HashSet<>();
            for (JsonElement plugin : doc) {
                names.add(plugin.getAsJsonObject().get("name").getAsString());
            }
            assertTrue(names.containsAll(Set.of("certkey", "x509", "crl", "fileio", "truststore", "ftjc", "truststore-ftjc", "cryptoauth", "pfx", "ytks", "pkcs7", "pkcs10", "tsaclient")), names.toString());
        } finally {
            client.close();
            server.stop(1000);
        }
    }

    @Test
    void callsAreMatchedByPluginNameVersionAndArgumentCount() {
        assertTrue(call("certkey", "list_disks").get("success").getAsBoolean());
        // any plugin is asked when the call names none
        assertTrue(call("{\"name\": \"list_disks\", \"arguments\": []}").get("success").getAsBoolean());
        assertNotFound(call("x509", "list_disks"));
        assertNotFound(call("certkey", "list_disks", "extra"));
        assertNotFound(call("{\"plugin\": \"certkey\", \"name\": \"list_disks\", \"version\": \"2\"}"));
        assertNotFound(call("{\"plugin\": \"certkey\", \"pluginVersion\": \"1\", \"name\": \"list_disks\"}"));
    }

    @Test
    void emptyRequiredArgumentIsRefusedAndOptionalOneAccepted() {
        JsonObject answer = call("certkey", "load_key", home.toString(), "DSKEYS", " ", "1");
        assertFalse(answer.get("success").getAsBoolean());
        assertEquals("Обнаружен недействительный аргумент #2", answer.get("reason").getAsString());

        // "path" is optional: the key files in the home folder itself
        answer = call("certkey", "load_key", home.toString(), "", "ivanov", "1");
        assertFalse(answer.get("success").getAsBoolean());
        assertEquals("NoSuchFileException", answer.get("exception").getAsString());
    }

    private static boolean isListening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void assertNotFound(JsonObject answer) {
        assertFalse(answer.get("success").getAsBoolean());
        assertEquals("Функция не найдена", answer.get("reason").getAsString());
    }
}
