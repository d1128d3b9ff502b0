/*
 * Accepts only files whose name ends in the keystore extension.
 */
package uz.yt.eimzo.kernel.plugin.ytks.filter;

import java.io.File;
import java.io.FileFilter;

public class YtksFileFilter implements FileFilter {

    public static final String KEYSTORE_FILE_NAME_EXT = ".yks";

    @Override
    public boolean accept(File file) {
        // The suffix test is case-sensitive, and a directory with this suffix also passes.
        return file.getName().endsWith(KEYSTORE_FILE_NAME_EXT);
    }
}
