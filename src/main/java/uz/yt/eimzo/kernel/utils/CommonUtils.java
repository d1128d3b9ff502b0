package uz.yt.eimzo.kernel.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.MessageVerifier;

public class CommonUtils {

    /**
     * Certificate whose key signs the zip files that fileio.write_file accepts.
     */
    private static final String CONTENT_CERTIFICATE = "/uz/yt/eimzo/kernel/utils/content.cer";
    private static final String DIGEST_ALG = "OZDST-1106-2009-2-A";

    /**
     * Disks where keys are looked for: the file system roots and the user's home folder.
     *
     * @return Disk paths
     */
    public static Set<String> findDisks() {
        Set<String> disks = new LinkedHashSet<>();
        for (File root : File.listRoots()) {
            disks.add(root.getAbsolutePath());
        }
        disks.add(System.getProperty("user.home"));
        return disks;
    }

    public static byte[] loadFromFile(String path) throws IOException {
        return loadFile(new File(path));
    }

    public static byte[] loadFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void saveFile(File file, byte[] content) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        Files.write(file.toPath(), content);
    }

    /**
     * Decode DER encoded X.509 certificate.
     *
     * @param encoded Certificate
     * @param provider Security provider
     * @return Certificate
     */
    public static X509Certificate convert(byte[] encoded, Provider provider) throws CertificateException, IOException {
        return new JcaX509CertificateConverter().setProvider(provider).getCertificate(new X509CertificateHolder(encoded));
    }

    /**
     * Files of a zip archive.
     *
     * @param zip Zip archive
     * @return File names with their content
     */
    public static Map<String, byte[]> getZipContent(byte[] zip) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    files.put(entry.getName(), zis.readAllBytes());
                }
            }
        }
        return files;
    }

    /**
     * Verify the signature of content with the certificate shipped with the kernel.
     *
     * @param content Content
     * @param signatureHex Signature (HEX)
     * @param provider Security provider
     * @return Signature status
     */
    public static boolean verifyContent(byte[] content, String signatureHex, Provider provider) throws IOException, GeneralSecurityException {
        try (InputStream is = CommonUtils.class.getResourceAsStream(CONTENT_CERTIFICATE)) {
            X509Certificate certificate = convert(is.readAllBytes(), provider);
            return new MessageVerifier(provider).verifySignature(certificate.getPublicKey(), Hex.decode(signatureHex), content, DIGEST_ALG);
        }
    }
}
