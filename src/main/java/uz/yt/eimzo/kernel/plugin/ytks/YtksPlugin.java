package uz.yt.eimzo.kernel.plugin.ytks;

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

import uz.yt.eimzo.kernel.plugin.ytks.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.ytks.filter.YtksFileFilter;
import uz.yt.eimzo.kernel.plugin.ytks.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.ytks.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.plugin.ytks.json.JsonListYtksCertificatesResponse;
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

public class YtksPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(YtksPlugin.class.getName());

    private static final String DSKEY_DIR_NAME = "DSKEYS";
    private static final String KEY_STORE_TYPE = "YTKS";

    public YtksPlugin() {
        super("ytks", "Плагин для работы с файлами хранилища ключей формата YTKS");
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
        return new JsonListYtksCertificatesResponse(findKeys(disk));
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        List<KeyInfo> keys = new LinkedList<>();
        for (String disk : CommonUtils.findDisks()) {
            keys.addAll(findKeys(disk));
        }
        return new JsonListYtksCertificatesResponse(keys);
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
        File ytksFile = new File(dir, name + YtksFileFilter.KEYSTORE_FILE_NAME_EXT);
        if (!dir.equals(ytksFile.getParentFile())) {
            return new JsonFailResponse("Аргумент 'name' недействителен");
        }
        SessionData data;
        try {
            KeyStore keyStore = loadKeyStore(ytksFile);
            if (!keyStore.isKeyEntry(alias)) {
                return new JsonFailResponse("Ключ '" + alias + "' не найден");
            }
            Certificate[] chain = keyStore.getCertificateChain(alias);
            data = new SessionData();
            data.put("$TYPE", SessionManager.Type.YTKS_KEY_STORE.name());
            data.put("$$KEY_STORE", keyStore);
            data.put("$$KEY_STORE_PATH", ytksFile.getAbsolutePath());
            data.put("$$KEY_STORE_ALIAS", alias);
            data.put("$$CERTIFICATE_CHAIN", Arrays.copyOf(chain, chain.length, X509Certificate[].class));
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            LOG.log(Level.SEVERE, this.name, e);
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        }

        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unloadKey(@Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type != null && type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            sessionManager.unsetSessionData(ytksId);
            return new JsonSuccessfulResponse();
        }
        return new JsonFailResponse("Идентификатор ключа типа '" + SessionManager.Type.YTKS_KEY_STORE + "' не найден");
    }

    /**
     * Key store without its password: the certificates are readable, the keys are not.
     */
    private KeyStore loadKeyStore(File file) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE, provider);
        try (FileInputStream fis = new FileInputStream(file)) {
            keyStore.load(fis, null);
        }
        return keyStore;
    }

    private List<KeyInfo> findKeys(String disk) {
        List<KeyInfo> keyInfos = new LinkedList<>();
        for (String path : new String[]{"", DSKEY_DIR_NAME}) {
            File[] files = new File(disk, path).listFiles(new YtksFileFilter());
            if (files == null) {
                continue;
            }
            for (File file : files) {
                try {
                    KeyStore keyStore = loadKeyStore(file);
                    String fileName = file.getName().substring(0, file.getName().length() - YtksFileFilter.KEYSTORE_FILE_NAME_EXT.length());
                    for (String alias : Collections.list(keyStore.aliases())) {
                        if (keyStore.isKeyEntry(alias)) {
                            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                            keyInfos.add(new KeyInfo(disk, path, fileName, alias, certificate.getSerialNumber().toString(16), certificate.getSubjectDN().getName(), certificate.getNotBefore(), certificate.getNotAfter(), certificate.getIssuerDN().getName(), certificate.getPublicKey().getAlgorithm()));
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
