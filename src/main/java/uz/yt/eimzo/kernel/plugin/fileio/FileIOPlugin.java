/*
 * Exposes two functions under the plugin id "fileio": one unpacks a signed, Base64-encoded zip
 * onto a detected disk, and the other registers a readable local file in a session and returns its
 * key. Writing checks the disk name, decodes the zip, verifies the signature over the decoded
 * bytes and only then saves each entry. Loading checks the path and stores the File and its type
 * tag in session data.
 */
package uz.yt.eimzo.kernel.plugin.fileio;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;

public class FileIOPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(FileIOPlugin.class.getName());

    public FileIOPlugin() {
        // Registers the plugin under the id "fileio" with its description.
        super("fileio", "Плагин для работы с файлами");
    }

    @Func(name = "write_file", desc = "Записать содержимое zip файла на диск")
    public JsonResponse writeFile(@Arg(name = "disk", desc = "Диск") String disk,
                                  @Arg(name = "zip_64", desc = "Zip файл в кодировке BASE64") String zip_64,
                                  @Arg(name = "signature_hex", desc = "Подпись (в формате HEX) Zip файла") String signature_hex) {

        // The disk argument must match one of the found disks exactly as a string, or nothing is
        // decoded.
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }
        try {
            byte[] zip = Base64.decode(zip_64);
            // The signature is checked over the decoded zip bytes before any entry is unpacked, so
            // a rejected zip writes no files.
            if (!CommonUtils.verifyContent(zip, signature_hex, provider)) {
                return new JsonFailResponse("Подпись файла недействительна");
            }

            Map<String, byte[]> files = CommonUtils.getZipContent(zip);
            // Entries are saved one by one with no rollback, so an error partway through leaves
            // earlier entries on disk.
            for (String name : files.keySet()) {
                // Each entry name is resolved with the disk as its parent path.
                File f = new File(disk, name);
                CommonUtils.saveFile(f, files.get(name));
            }
            return new JsonSuccessfulResponse();
        } catch (IOException e) {
            // IOExceptions log only their message; any other Throwable below logs with its full
            // stack trace.
            LOG.log(Level.SEVERE, name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Func(name = "load_file", desc = "Загруить файл")
    public JsonResponse loadFile(@Arg(name = "path", desc = "Путь к файлу") String path) {
        File f = new File(path);
        // A missing path and a directory both get the same "does not exist" reply.
        if (!f.exists())
            return new JsonFailResponse("Файл не существует");
        else if (!f.isFile())
            return new JsonFailResponse("Файл не существует");
        else if (!f.canRead())
            return new JsonFailResponse("Неь доступа к чтению файла");

        SessionData data = new SessionData();
        data.put("$TYPE", SessionManager.Type.FILE.name());
        data.put("$$FILE", f);

        // The caller later uses this key to refer to the stored File, tagged with the FILE type.
        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }
}
