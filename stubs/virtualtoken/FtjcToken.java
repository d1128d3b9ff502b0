/*
 * Stand-in for the FT Javacard USB token (a device that can't be had here): its applet, answering APDUs.
 * Its content comes from a folder:
 *   token.properties  uid (card UID, HEX), user.pin, user.pin.tries.max, user.pin.tries.left (kept up to date here)
 *   certificate.cer   the user's certificate (DER)        private.prk  its PKCS#8 private key, used only here
 *   root.cer, trusted1.cer .. trusted3.cer               trusted certificates (DER, each optional)
 *   userdata.bin      user data file (optional)
 * Secure channel: INITIALIZE UPDATE / EXTERNAL AUTHENTICATE with HMAC-SHA256 cryptograms under the token's
 * ENC key, which is zero (as on tokens issued for CBS); no other command is served before it.
 */
package virtualtoken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

public class FtjcToken {

    public static final byte[] AID = Hex.decode("A000000658010101");
    public static final byte[] ATR = Hex.decode("3B8F80018031805A4654434A5641524955410F");

    static final int SW_OK = 0x9000;
    static final int SW_WRONG_DATA = 0x6A80;
    static final int SW_SECURITY = 0x6982;
    static final int SW_BLOCKED = 0x6983;
    static final int SW_NOT_FOUND = 0x6A82;
    static final int SW_INS = 0x6D00;

    private static final byte[] ENC = new byte[16];
    private static final String[] FILES = {"certificate.cer", "root.cer", "trusted1.cer", "trusted2.cer",
            "trusted3.cer", "userdata.bin"};

    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private byte[] hostChallenge;
    private byte[] cardChallenge;
    private boolean authenticated;
    private boolean userPinValidated;
    private byte[] selectedFile;

    public FtjcToken(File dir) {
        this.dir = dir;
    }

    public synchronized byte[] process(byte[] apdu) {
        try {
            int ins = apdu[1] & 0xFF;
            int p1 = apdu[2] & 0xFF;
            int p2 = apdu[3] & 0xFF;
            byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
            switch (ins) {
                case 0xA4:
                    if (p1 == 0x04) {
                        authenticated = false;
                        selectedFile = null;
                        return answer(Arrays.equals(data, AID) ? SW_OK : SW_NOT_FOUND);
                    }
                    return authenticated ? selectFile(data) : answer(SW_SECURITY);
                case 0x50:
                    hostChallenge = data;
                    cardChallenge = new byte[8];
                    random.nextBytes(cardChallenge);
                    return answer(SW_OK, cardChallenge, cryptogram(hostChallenge, cardChallenge));
                case 0x82:
                    authenticated = cardChallenge != null
                            && MessageDigest.isEqual(data, cryptogram(cardChallenge, hostChallenge));
                    cardChallenge = null;
                    return answer(authenticated ? SW_OK : SW_SECURITY);
                default:
                    if (!authenticated) {
                        return answer(SW_SECURITY);
                    }
            }
            switch (ins) {
                case 0x20:
                    return verifyPin(p2, data);
                case 0xB0:
                    return readBinary((p1 << 8) | p2, le(apdu));
                case 0x84:
                    byte[] challenge = new byte[le(apdu)];
                    random.nextBytes(challenge);
                    return answer(SW_OK, challenge);
                case 0xCA:
                    Properties p = properties();
                    if (p2 == 1) {
                        return answer(SW_OK, Hex.decode(p.getProperty("uid")));
                    }
                    return answer(SW_OK, new byte[]{(byte) (userPinValidated ? 1 : 0),
                            (byte) Integer.parseInt(p.getProperty("user.pin.tries.left"))});
                case 0x2A:
                    if (!userPinValidated) {
                        return answer(SW_SECURITY);
                    }
                    return answer(SW_OK, sign(data));
                default:
                    return answer(SW_INS);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return answer(0x6F00);
        }
    }

    private static int le(byte[] apdu) {
        int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
        return le == 0 ? 256 : le;
    }

    private byte[] verifyPin(int reference, byte[] pin) throws IOException {
        if (reference != 1) {
            return answer(SW_NOT_FOUND);
        }
        Properties p = properties();
        int left = Integer.parseInt(p.getProperty("user.pin.tries.left"));
        if (pin.length == 0) {
            return answer(0x63C0 | left);
        }
        if (left == 0) {
            return answer(SW_BLOCKED);
        }
        if (pin.length < 4 || pin.length > 16) {
            return answer(SW_WRONG_DATA);
        }
        userPinValidated = MessageDigest.isEqual(pin, p.getProperty("user.pin").getBytes("UTF-8"));
        left = userPinValidated ? Integer.parseInt(p.getProperty("user.pin.tries.max")) : left - 1;
        p.setProperty("user.pin.tries.left", String.valueOf(left));
        try (OutputStream os = new FileOutputStream(new File(dir, "token.properties"))) {
            p.store(os, "FT Javacard stand-in token");
        }
        return answer(userPinValidated ? SW_OK : left == 0 ? SW_BLOCKED : 0x63C0 | left);
    }

    private byte[] selectFile(byte[] fid) throws IOException {
        int index = ((fid[0] & 0xFF) << 8 | (fid[1] & 0xFF)) - 0x0101;
        File file = index >= 0 && index < FILES.length ? new File(dir, FILES[index]) : null;
        if (file == null || !file.isFile()) {
            selectedFile = null;
            return answer(SW_NOT_FOUND);
        }
        selectedFile = Files.readAllBytes(file.toPath());
        byte[] size = {(byte) (selectedFile.length >> 8), (byte) selectedFile.length};
        return answer(SW_OK, size);
    }

    private byte[] readBinary(int offset, int length) {
        if (selectedFile == null) {
            return answer(SW_NOT_FOUND);
        }
        int end = Math.min(selectedFile.length, offset + length);
        return answer(SW_OK, Arrays.copyOfRange(selectedFile, Math.min(offset, end), end));
    }

    private byte[] sign(byte[] digest) throws IOException, GeneralSecurityException {
        byte[] encoded = Files.readAllBytes(new File(dir, "private.prk").toPath());
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        Signature signature = Signature.getInstance("NONEwithECDSA");
        signature.initSign(key);
        signature.update(digest);
        return signature.sign();
    }

    static byte[] cryptogram(byte[] first, byte[] second) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ENC, "HmacSHA256"));
        mac.update(first);
        return Arrays.copyOf(mac.doFinal(second), 8);
    }

    private Properties properties() throws IOException {
        Properties p = new Properties();
        try (InputStream is = new FileInputStream(new File(dir, "token.properties"))) {
            p.load(is);
        }
        return p;
    }

    private static byte[] answer(int sw, byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] response = new byte[length + 2];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, response, offset, part.length);
            offset += part.length;
        }
        response[length] = (byte) (sw >> 8);
        response[length + 1] = (byte) sw;
        return response;
    }
}
