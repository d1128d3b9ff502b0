/*
 * Stand-in for the maker's token library (uz.yt.token): the FT Javacard token, reached only through
 * APDUs over a scuba CardService. On connecting it selects the applet and opens the secure channel with
 * the parameters that its ParametersProvider gives; the key signs on the token and never leaves it.
 */
package uz.yt.token.service;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.bouncycastle.util.encoders.Hex;

import uz.yt.token.dto.StatusInfo;
import uz.yt.token.dto.TokenConnectionParams;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.params.ParametersProvider;

public class Service {

    public enum PinType {
        INIT_PIN(0), USER_PIN(1), RESET_PIN(2);

        private final int reference;

        PinType(int reference) {
            this.reference = reference;
        }
    }

    public enum FileType {
        USER_CERTIFICATE(0x0101), ROOT_CERTIFICATE(0x0102), TRUSTED_CERTIFICATE_1(0x0103),
        TRUSTED_CERTIFICATE_2(0x0104), TRUSTED_CERTIFICATE_3(0x0105), USER_DATA(0x0106);

        private final int fid;

        FileType(int fid) {
            this.fid = fid;
        }
    }

    private static final byte[] AID = Hex.decode("A000000658010101");
    private static final byte[] DEFAULT_KEY = Hex.decode("404142434445464748494A4B4C4D4E4F");
    private static final int SW_OK = 0x9000;

    private final CardService cardService;

    public Service(CardService cardService, ParametersProvider parametersProvider) throws CardServiceException {
        this.cardService = cardService;
        if (!cardService.isOpen()) {
            cardService.open();
        }
        check(transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, AID)));

        TokenConnectionParams params = parametersProvider.provide(cardService,
                new TokenConnectionParams(DEFAULT_KEY, DEFAULT_KEY, DEFAULT_KEY, "NONE", "MAC", 255));
        byte[] hostChallenge = new byte[8];
        new SecureRandom().nextBytes(hostChallenge);
        byte[] answer = check(transmit(new CommandAPDU(0x80, 0x50, 0x00, 0x00, hostChallenge, 256)));
        byte[] cardChallenge = Arrays.copyOf(answer, 8);
        if (!MessageDigest.isEqual(Arrays.copyOfRange(answer, 8, 16), cryptogram(params.getEnc(), hostChallenge, cardChallenge))) {
            throw new CardServiceException("Token authentication failed");
        }
        check(transmit(new CommandAPDU(0x84, 0x82, 0x00, 0x00, cryptogram(params.getEnc(), cardChallenge, hostChallenge))));
    }

    public CardService getCardService() {
        return cardService;
    }

    public String getCardUID() throws CardServiceException {
        return Hex.toHexString(check(transmit(new CommandAPDU(0x80, 0xCA, 0x00, 0x01, 256)))).toUpperCase();
    }

    public StatusInfo getStatusInfo() throws CardServiceException {
        byte[] status = check(transmit(new CommandAPDU(0x80, 0xCA, 0x00, 0x02, 256)));
        return new StatusInfo(status[0] == 1, status[1]);
    }

    public void validatePin(PinType pinType, String pin) throws InvalidPinException, IllegalPinException, CardServiceException {
        byte[] data = pin.getBytes(StandardCharsets.UTF_8);
        ResponseAPDU response = transmit(new CommandAPDU(0x00, 0x20, 0x00, pinType.reference, data));
        if (response.getSW() == 0x6A80) {
            throw new IllegalPinException("PIN is not accepted by the token");
        }
        if (response.getSW() == 0x6983 || (response.getSW() & 0xFFF0) == 0x63C0) {
            throw new InvalidPinException("Wrong PIN");
        }
        check(response);
    }

    /**
     * Tries left before the PIN is blocked.
     */
    public int getPinTriesLeft(PinType pinType) throws CardServiceException {
        ResponseAPDU response = transmit(new CommandAPDU(0x00, 0x20, 0x00, pinType.reference));
        if ((response.getSW() & 0xFFF0) == 0x63C0) {
            return response.getSW() & 0x0F;
        }
        check(response);
        return 0;
    }

    public byte[] readAllFile(FileType fileType) throws CardServiceException {
        byte[] fid = {(byte) (fileType.fid >> 8), (byte) fileType.fid};
        byte[] size = check(transmit(new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, fid, 256)));
        int length = (size[0] & 0xFF) << 8 | (size[1] & 0xFF);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (content.size() < length) {
            int offset = content.size();
            content.writeBytes(check(transmit(new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, 256))));
        }
        return content.toByteArray();
    }

    public byte[] getRandomData(int length) throws CardServiceException {
        return check(transmit(new CommandAPDU(0x00, 0x84, 0x00, 0x00, length)));
    }

    /**
     * Sign a ready hash with the token's key (the user PIN must be validated).
     */
    public byte[] sign(byte[] digest) throws CardServiceException {
        return check(transmit(new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, digest, 256)));
    }

    public void close() {
        cardService.close();
    }

    private ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        synchronized (cardService) {
            return cardService.transmit(command);
        }
    }

    private static byte[] check(ResponseAPDU response) throws CardServiceException {
        if (response.getSW() != SW_OK) {
            throw new CardServiceException("Token answered " + Integer.toHexString(response.getSW()), response.getSW());
        }
        return response.getData();
    }

    private static byte[] cryptogram(byte[] key, byte[] first, byte[] second) throws CardServiceException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(first);
            return Arrays.copyOf(mac.doFinal(second), 8);
        } catch (GeneralSecurityException e) {
            throw new CardServiceException("Secure channel", e);
        }
    }
}
