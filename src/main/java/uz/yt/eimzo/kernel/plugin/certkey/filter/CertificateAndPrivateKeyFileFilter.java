/*
 * Accepts a file only when its name ends in ".cer" and a ".prk" file with the same path and base
 * name exists beside it; every other file is rejected.
 */
package uz.yt.eimzo.kernel.plugin.certkey.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class CertificateAndPrivateKeyFileFilter implements FileFilter {
    public static final String CERTIFICATE_FILE_NAME_EXT = ".cer";
    public static final String PRIVATEKEY_FILE_NAME_EXT = ".prk";

    public static String getPrivateKeyFileName(String certificateFileName) {
        // Quoting keeps the dot literal and "$" anchors the match at the end, so "a.cer" becomes
        // "a.prk", while a name without that ending comes back unchanged.
        return certificateFileName.replaceAll(Pattern.quote(CERTIFICATE_FILE_NAME_EXT) + "$", PRIVATEKEY_FILE_NAME_EXT);
    }

    @Override
    public boolean accept(File f) {
        // is certificate file ?
        if (f.getName().endsWith(CERTIFICATE_FILE_NAME_EXT)) {
            File pkf = new File(f.getAbsolutePath().replaceAll(Pattern.quote(CERTIFICATE_FILE_NAME_EXT) + "$", PRIVATEKEY_FILE_NAME_EXT));
            // there must be corresponding private key file for that certificate file
            return pkf.exists();
        }

        return false;
    }
}
