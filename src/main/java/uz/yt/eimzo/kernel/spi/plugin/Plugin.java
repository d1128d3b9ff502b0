package uz.yt.eimzo.kernel.spi.plugin;

import java.security.Provider;

import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

public interface Plugin {

    /**
     * Get plugin name.
     *
     * @return Plugin name
     */
    String getName();

    /**
     * Get plugin description.
     *
     * @return Plugin description
     */
    String getDescription();

    /**
     * Set security provider.
     *
     * @param provider Security provider
     */
    void setProvider(Provider provider);

    /**
     * Set notifier
     *
     * @param notifier Notifier
     */
    void setNotifier(Notifier notifier);

    /**
     * Register session manager
     *
     * @param sessionManager Session manager
     */
    void setSessionManager(SessionManager sessionManager);

    /**
     * Method for processing json rpc call.
     *
     * @param json Json rpc call
     * @return Json data. Must return null if called method is not declared in
     * this plugin.
     * @throws FunctionException Method throw function exceptions. Arguments
     * may be invalid.
     */
    JsonResponse process(String json) throws FunctionException;

    /**
     * Get plugin api documentation with supported methods
     *
     * @return Plugin APIs
     */
    String getApiDoc();
}
