/*
 * Immutable value of four strings (disk, path, name and alias), all set once by the constructor
 * and read only through getters; null arguments are stored as given.
 */
package uz.yt.eimzo.kernel.plugin.pfx.dto;

public class KeyInfo {
    private final String disk;
    private final String path;
    private final String name;
    private final String alias;

    public KeyInfo(String disk, String path, String name, String alias) {
        this.disk = disk;
        this.path = path;
        this.name = name;
        this.alias = alias;
    }

    public String getDisk() {
        return disk;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
