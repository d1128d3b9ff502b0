/*
 * Stand-in for the FT Javacard USB token's reader (a device that can't be had here): a javax.smartcardio
 * TerminalFactory "VirtualToken" with one reader holding the token of FtjcToken. Enabled by
 * stubs/virtual-token.security (registers this provider) with the system property
 * javax.smartcardio.TerminalFactory.DefaultType=VirtualToken;
 * the token's folder is the system property virtualtoken.dir. Each connection is a session of its own.
 */
package virtualtoken;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class VirtualTokenProvider extends Provider {

    public VirtualTokenProvider() {
        super("VirtualToken", "1.0", "Stand-in reader with the FT Javacard token");
        put("TerminalFactory.VirtualToken", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            String dir = System.getProperty("virtualtoken.dir");
            Terminal terminal = dir == null ? null : new Terminal(new File(dir));
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    return terminal == null || state == State.CARD_ABSENT || state == State.CARD_REMOVAL
                            ? Collections.emptyList() : Collections.singletonList(terminal);
                }

                @Override
                public boolean waitForChange(long timeout) {
                    return false;
                }
            };
        }
    }

    static class Terminal extends CardTerminal {

        private final File dir;

        Terminal(File dir) {
            this.dir = dir;
        }

        @Override
        public String getName() {
            return "FT Javacard virtual reader";
        }

        @Override
        public Card connect(String protocol) {
            FtjcToken token = new FtjcToken(dir);
            return new Card() {
                private final CardChannel channel = new CardChannel() {
                    @Override
                    public Card getCard() {
                        return connectedCard();
                    }

                    @Override
                    public int getChannelNumber() {
                        return 0;
                    }

                    @Override
                    public ResponseAPDU transmit(CommandAPDU command) {
                        return new ResponseAPDU(token.process(command.getBytes()));
                    }

                    @Override
                    public int transmit(ByteBuffer command, ByteBuffer response) {
                        byte[] apdu = new byte[command.remaining()];
                        command.get(apdu);
                        byte[] answer = token.process(apdu);
                        response.put(answer);
                        return answer.length;
                    }

                    @Override
                    public void close() throws CardException {
                        throw new IllegalStateException("Basic channel can't be closed");
                    }
                };

                private Card connectedCard() {
                    return this;
                }

                @Override
                public ATR getATR() {
                    return new ATR(FtjcToken.ATR);
                }

                @Override
                public String getProtocol() {
                    return "T=1";
                }

                @Override
                public CardChannel getBasicChannel() {
                    return channel;
                }

                @Override
                public CardChannel openLogicalChannel() throws CardException {
                    throw new CardException("Logical channels are not supported");
                }

                @Override
                public void beginExclusive() {
                }

                @Override
                public void endExclusive() {
                }

                @Override
                public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
                    throw new CardException("Control commands are not supported");
                }

                @Override
                public void disconnect(boolean reset) {
                }
            };
        }

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return true;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return false;
        }
    }
}
