package uz.yt.eimzo.kernel.plugin.pfx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.kernel.plugin.certkey.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.pfx.filter.PfxFileFilter;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListPfxCertificatesResponse;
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

public class PfxPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(PfxPlugin.class.getName());

    private static final String DSKEY_DIR_NAME = "DSKEYS";

    public PfxPlugin() {
        super("pfx", "Плагин для работы с файлами хранилища ключей формата PFX");
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks() {
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk) {
        if (!CommonUtils.findDisks().contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }
        return new JsonListPfxCertificatesResponse(findKeys(disk));
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        List<KeyInfo> keys = new LinkedList<>();
        for (String disk : CommonUtils.findDisks()) {
            keys.addAll(findKeys(disk));
        }
        return new JsonListPfxCertificatesResponse(keys);
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа")
    public JsonResponse loadKey(@Arg(name = "disk", desc = "Диск") String disk, @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path, @Arg(name = "name", desc = "Имя файла без расширения") String name, @Arg(name = "alias", desc = "Имя ключа в хранилище") String alias) {
        if (!(path.isEmpty() || path.equals(DSKEY_DIR_NAME))) {
            return new JsonFailResponse("Аргумент 'path' недействителен");
        }
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }

        File dir = new File(disk, path);
        File pfxFile = new File(dir, name + PfxFileFilter.KEYSTORE_FILE_NAME_EXT);
        if (!dir.equals(pfxFile.getParentFile())) {
            return new JsonFailResponse("Аргумент 'name' недействителен");
        }
        SessionData data = new SessionData();
        data.put("$TYPE", SessionManager.Type.PFX_KEY_STORE.name());
        data.put("$$KEY_STORE_PATH", pfxFile.getAbsolutePath());
        data.put("$$KEY_STORE_ALIAS", alias);
        String password = askKeyPassword("Пароль ключа", "<html>Введите пароль ключа<br />" + pfxFile.getAbsolutePath(), data);
        if (password == null) {
            return new JsonFailResponse("Ввод пароля отменен");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(pfxFile)) {
                keyStore.load(fis, password.toCharArray());
            }
            if (!keyStore.isKeyEntry(alias)) {
                return new JsonFailResponse("Ключ '" + alias + "' не найден");
            }
            Certificate[] chain = keyStore.getCertificateChain(alias);
            data.put("$$CERTIFICATE_CHAIN", Arrays.copyOf(chain, chain.length, X509Certificate[].class));
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            LOG.log(Level.SEVERE, this.name, e);
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        }

        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "keyId", desc = "Идентификатор ключа") String keyId) {
        SessionManager.Type type = sessionManager.getSessionDataType(keyId);
        if (type != null && type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            sessionManager.unsetSessionData(keyId);
            return new JsonSuccessfulResponse();
        }
        return new JsonFailResponse("Идентификатор ключа типа '" + SessionManager.Type.PFX_KEY_STORE + "' не найден");
    }

    private List<KeyInfo> findKeys(String disk) {
        List<KeyInfo> keyInfos = new LinkedList<>();
        for (String path : new String[]{"", DSKEY_DIR_NAME}) {
            File[] files = new File(disk, path).listFiles(new PfxFileFilter());
            if (files == null) {
                continue;
            }
            for (File file : files) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    // the certificates are hidden behind the password, the key aliases are not
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(fis, null);
                    String fileName = file.getName().substring(0, file.getName().length() - PfxFileFilter.KEYSTORE_FILE_NAME_EXT.length());
                    for (String alias : Collections.list(keyStore.aliases())) {
                        if (keyStore.isKeyEntry(alias)) {
                            keyInfos.add(new KeyInfo(disk, path, fileName, alias));
                        }
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                }
            }
        }
        return keyInfos;
    }
}
