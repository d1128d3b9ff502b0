/*
 * Accepts a file when its name ends with the case-sensitive suffix .pfx, so a name ending in .PFX
 * is rejected.
 */
package uz.yt.eimzo.kernel.plugin.pfx.filter;

import java.io.File;
import java.io.FileFilter;

public class PfxFileFilter implements FileFilter {
    public static final String KEYSTORE_FILE_NAME_EXT = ".pfx";

    @Override
    public boolean accept(File file) {
        return file.getName().endsWith(KEYSTORE_FILE_NAME_EXT);
    }
}
