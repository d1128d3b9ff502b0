package uz.yt.eimzo.kernel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import uz.yt.cams.jce.CamsProvider;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.PermissionFrameController;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

/**
 * E-IMZO kernel: answers the json rpc calls of web pages over a WebSocket
 * (ws://127.0.0.1:64646/service/cryptapi) with the plugins found by the ServiceLoader.
 */
public class Kernel extends WebSocketServer {

    private static final Logger LOG = Logger.getLogger(Kernel.class.getName());

    public static final int DEFAULT_PORT = 64646;

    private final List<Plugin> plugins = new LinkedList<>();
    // Domains that the user let use the kernel while it runs
    private final Set<String> allowedDomains = Collections.synchronizedSet(new HashSet<>());
    private final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .setDateFormat("yyyy.MM.dd HH:mm:ss")
            .create();

    public Kernel(InetSocketAddress address, Provider provider, Notifier notifier, SessionManager sessionManager) {
        super(address);
        for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
            plugin.setProvider(provider);
            plugin.setNotifier(notifier);
            plugin.setSessionManager(sessionManager);
            plugins.add(plugin);
        }
    }

    /**
     * Answer one json rpc call of a page.
     *
     * @param domain Domain of the page's origin
     * @param json Json rpc call
     * @return Json answer
     */
    public String call(String domain, String json) {
        if (!allowedDomains.contains(domain)) {
            PermissionFrameController permission = new PermissionFrameController();
            permission.getPermission(domain);
            if (!Boolean.TRUE.equals(permission.isAllowed())) {
                return gson.toJson(new JsonFailResponse("Доступ запрещен для " + domain));
            }
            allowedDomains.add(domain);
        }
        try {
            JsonObject call = JsonParser.parseString(json).getAsJsonObject();
            if (call.has("name") && "apidoc".equals(call.get("name").getAsString())) {
                List<String> docs = new LinkedList<>();
                for (Plugin plugin : plugins) {
                    docs.add(plugin.getApiDoc());
                }
                return "[" + String.join(",\n", docs) + "]";
            }
            for (Plugin plugin : plugins) {
                JsonResponse response = plugin.process(json);
                if (response != null) {
                    return gson.toJson(response);
                }
            }
            return gson.toJson(new JsonFailResponse("Функция не найдена"));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, domain, t);
            return gson.toJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String domain = "";
        try {
            String origin = handshake.getFieldValue("Origin");
            domain = origin.isEmpty() ? "" : URI.create(origin).getHost();
        } catch (IllegalArgumentException e) {
            LOG.log(Level.WARNING, "Origin", e);
        }
        conn.setAttachment(domain);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.send(call(conn.getAttachment(), message));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        LOG.log(Level.SEVERE, "WebSocket", ex);
    }

    @Override
    public void onStart() {
        LOG.log(Level.INFO, "E-IMZO kernel listens on {0}", getAddress());
    }

    public static void main(String[] args) {
        Provider provider = new CamsProvider();
        Security.addProvider(provider);
        Notifier notifier = (title, text, type) -> LOG.log(Level.INFO, "{0}: {1}: {2}", new Object[]{type, title, text});
        int port = Integer.getInteger("eimzo.port", DEFAULT_PORT);
        Kernel kernel = new Kernel(new InetSocketAddress("127.0.0.1", port), provider, notifier, new SessionManager());
        kernel.setReuseAddr(true);
        kernel.start();
    }
}
