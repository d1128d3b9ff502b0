package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * Json rpc call: {"plugin": ..., "pluginVersion": ..., "name": ..., "version": ..., "arguments": [...]}.
 */
public class JsonFunctionCall {

    private String plugin;
    private String pluginVersion;
    private String name;
    private String version;
    private String[] arguments;

    public String getPlugin() {
        return plugin;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String[] getArguments() {
        return arguments;
    }
}
