package uz.yt.eimzo.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class FileIOTest extends KernelTestBase {

    @Test
    void writesSignedZipAndRefusesChangedOne() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("update/readme.txt"));
            zip.write("E-IMZO".getBytes("UTF-8"));
        }
        byte[] zip = bytes.toByteArray();

        PrivateKey key;
        try (PEMParser parser = new PEMParser(new FileReader("stubs/content-signer.pem"))) {
            key = new JcaPEMKeyConverter().setProvider(provider).getPrivateKey((PrivateKeyInfo) parser.readObject());
        }
        Signature signer = Signature.getInstance("OZDST-1106-2009-2-AwithOZDST-1092-2009-2", provider);
        signer.initSign(key);
        signer.update(zip);
        String signature = Hex.toHexString(signer.sign());

        assertTrue(call("fileio", "write_file", home.toString(), Base64.toBase64String(zip), signature).get("success").getAsBoolean());
        assertEquals("E-IMZO", Files.readString(home.resolve("update/readme.txt")));

        zip[zip.length - 30] ^= 1;
        assertEquals("Подпись файла недействительна",
                call("fileio", "write_file", home.toString(), Base64.toBase64String(zip), signature).get("reason").getAsString());
    }
}
