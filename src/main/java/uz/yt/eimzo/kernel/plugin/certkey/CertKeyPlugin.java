package uz.yt.eimzo.kernel.plugin.certkey;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.cams.common.util.KeyUtils;
import uz.yt.eimzo.kernel.plugin.certkey.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.certkey.filter.CertificateAndPrivateKeyFileFilter;
import uz.yt.eimzo.kernel.plugin.certkey.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.certkey.json.JsonListCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.certkey.json.JsonListDisksResponse;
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

public class CertKeyPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(CertKeyPlugin.class.getName());

    private static final String DSKEY_DIR_NAME = "DSKEYS";
    private KeyUtils keyUtils;

    public CertKeyPlugin() {
        super("certkey", "Плагин для работы с электронными ключами и сертификатами");

    }
    
    @Override
	public void setProvider(Provider provider) {
		super.setProvider(provider);
		keyUtils = new KeyUtils(provider);
	}
    

    @Func(name = "list_disks", desc = "Получить список дисков")
    public JsonResponse listDisks() {
        return new JsonListDisksResponse(CommonUtils.findDisks());
    }

    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk) {
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }
        return new JsonListCertificatesResponse(findCertificates(disk));
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public JsonResponse listAllCertificates() {
        List<KeyInfo> keys = new LinkedList<>();
        Set<String> disks = CommonUtils.findDisks();
        for (String disk : disks) {
            keys.addAll(findCertificates(disk));
        }
        return new JsonListCertificatesResponse(keys);
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public JsonResponse loadKey(@Arg(name = "disk", desc = "Диск") String disk, @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path, @Arg(name = "name", desc = "Имя файла без расширения") String name, @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)") String serialNumber) {
        if (!(path.isEmpty() || path.equals(DSKEY_DIR_NAME))) {
            return new JsonFailResponse("Аргумент 'path' недействителен");
        }
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return new JsonFailResponse("Диск не найден");
        }

        File dir = new File(disk, path);
        File cerFile = new File(dir, name + ".cer");
        File prkFile = new File(dir, name + ".prk");
        if (!dir.equals(cerFile.getParentFile())) {
            return new JsonFailResponse("Аргумент 'name' недействителен");
        }
        SessionData data;
        try {
            byte[] b_cer = CommonUtils.loadFromFile(cerFile.getAbsolutePath());
            X509Certificate certificate = CommonUtils.convert(b_cer, provider);
            byte[] b_prk = CommonUtils.loadFromFile(prkFile.getAbsolutePath());
            PrivateKey privateKey = keyUtils.generatePrivateKey(b_prk, certificate.getPublicKey().getAlgorithm());
            data = new SessionData();
            data.put("$TYPE", SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY.name());
            data.put("$$CERTIFICATE_SERIAL_NUMBER", certificate.getSerialNumber().toString(16));
            data.put("$$CERTIFICATE_PATH", cerFile.getAbsoluteFile());
            data.put("$$CERTIFICATE", certificate);
            data.put("$$CERTIFICATE_CHAIN", new X509Certificate[]{certificate});
            data.put("$$PRIVATE_KEY_PATH", prkFile.getAbsoluteFile());
            data.put("$$PRIVATE_KEY", privateKey);
            data.put("$$TTL_MINUTES", 2);
        } catch (IOException | CertificateException | InvalidKeySpecException | NoSuchAlgorithmException | NoSuchProviderException e) {
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage());
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }

        String key = sessionManager.setSessionData(data);
        return new JsonIdTypeResponse(key, (String) data.get("$TYPE"));
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public JsonResponse unload_key(@Arg(name = "keyId", desc = "Идентификатор ключа") String keyId) {
        SessionManager.Type type = sessionManager.getSessionDataType(keyId);
        if (type != null && type.equals(SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY)) {
            sessionManager.unsetSessionData(keyId);
            return new JsonSuccessfulResponse();
        }
        return new JsonFailResponse("Идентификатор ключа типа '" + SessionManager.Type.CERTIFICATE_AND_PRIVATE_KEY + "' не найден");
    }

    private List<KeyInfo> findCertificates(String disk) {
        List<KeyInfo> keyInfos = new LinkedList<>();
        File dir = new File(disk);

        if (dir.exists()) {
            findKey(keyInfos, disk, "");
        }
        if (dir.exists()) {
            findKey(keyInfos, disk, DSKEY_DIR_NAME);
        }

        return keyInfos;
    }

    private void findKey(List<KeyInfo> keyInfos, String disk, String path) {
        File dir = new File(disk, path);
        File[] userCertificateFiles = dir.listFiles(new CertificateAndPrivateKeyFileFilter());
        if (userCertificateFiles != null) {

            for (File userCertificateFile : userCertificateFiles) {
                try {
                    byte[] b_cer = CommonUtils.loadFromFile(userCertificateFile.getAbsolutePath());
                    X509Certificate certificate = CommonUtils.convert(b_cer, provider);
                    String privateKeyFileName = CertificateAndPrivateKeyFileFilter.getPrivateKeyFileName(userCertificateFile.getAbsolutePath());
                    byte[] b_prk = CommonUtils.loadFromFile(privateKeyFileName);
                    keyUtils.generatePrivateKey(b_prk, certificate.getPublicKey().getAlgorithm());
                    keyInfos.add(new KeyInfo(disk, path, userCertificateFile.getName().replaceAll("\\.cer$", ""), certificate.getSerialNumber().toString(16), certificate.getSubjectDN().getName(), certificate.getNotBefore(), certificate.getNotAfter(), certificate.getIssuerDN().getName(), certificate.getPublicKey().getAlgorithm())
                    );
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, "", t);
                }
            }
        }
    }
}
