/*
 * Stand-in for the OCSP responder and the time-stamp authority (servers that can't be had here): one small
 * HTTP server on 127.0.0.1, at a port chosen at start. POST /ocsp answers OCSP requests from the responder's
 * own list of revoked serial numbers (a signed request must carry a valid signature); POST /tsa answers
 * RFC 3161 time-stamp requests.
 * Run alone: java -cp "target/eimzo-kernel.jar:target/lib/*" pkiserver.PkiServer FOLDER [PORT]
 * with responder.cer + responder.prk (the issuer's or a certified responder's), tsa.cer + tsa.prk (a
 * certificate with the critical extended key usage timeStamping) and revoked.txt (HEX serial numbers).
 */
package pkiserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PkiServer {

    private static final String SIGNATURE_ALG = "SHA256withECDSA";
    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.860.3.2.1");

    private final Provider provider;
    private final X509Certificate responder;
    private final PrivateKey responderKey;
    private final X509Certificate tsa;
    private final PrivateKey tsaKey;
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<>();
    private BigInteger timeStampSerial = BigInteger.ONE;
    private HttpServer server;

    public PkiServer(Provider provider, X509Certificate responder, PrivateKey responderKey, X509Certificate tsa, PrivateKey tsaKey) {
        this.provider = provider;
        this.responder = responder;
        this.responderKey = responderKey;
        this.tsa = tsa;
        this.tsaKey = tsaKey;
    }

    /**
     * Put a serial number on the responder's list of revoked certificates.
     */
    public void revoke(BigInteger serialNumber, Date at) {
        revoked.put(serialNumber, at);
    }

    /**
     * @param port the port, or 0 for a free one
     * @return the server's address, http://127.0.0.1:PORT
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ocsp", exchange -> answer(exchange, "application/ocsp-response", true));
        server.createContext("/tsa", exchange -> answer(exchange, "application/timestamp-reply", false));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String contentType, boolean ocsp) throws IOException {
        try (InputStream is = exchange.getRequestBody(); OutputStream os = exchange.getResponseBody()) {
            byte[] request = is.readAllBytes();
            byte[] response;
            try {
                response = ocsp ? ocsp(request) : timeStamp(request);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, response.length);
            os.write(response);
        }
    }

    private byte[] ocsp(byte[] encoded) throws Exception {
        OCSPReq request = new OCSPReq(encoded);
        if (request.isSigned() && !request.isSignatureValid(
                new JcaContentVerifierProviderBuilder().setProvider(provider).build(request.getCerts()[0]))) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.UNAUTHORIZED, null).getEncoded();
        }
        X509CertificateHolder responderHolder = new JcaX509CertificateHolder(responder);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(responderHolder.getSubject()));
        Date now = new Date();
        Date nextUpdate = new Date(now.getTime() + 60 * 60 * 1000);
        for (Req req : request.getRequestList()) {
            Date revokedAt = revoked.get(req.getCertID().getSerialNumber());
            CertificateStatus status = revokedAt == null ? CertificateStatus.GOOD
                    : new RevokedStatus(revokedAt, CRLReason.keyCompromise);
            builder.addResponse(req.getCertID(), status, now, nextUpdate);
        }
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALG).setProvider(provider).build(responderKey);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(signer, new X509CertificateHolder[]{responderHolder}, now)).getEncoded();
    }

    private synchronized byte[] timeStamp(byte[] encoded) throws Exception {
        TimeStampRequest request = new TimeStampRequest(encoded);
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(provider).build(SIGNATURE_ALG, tsaKey, tsa),
                new JcaDigestCalculatorProviderBuilder().setProvider(provider).build()
                        .get(new AlgorithmIdentifier(TSPAlgorithms.SHA256)),
                POLICY);
        generator.addCertificates(new JcaCertStore(Collections.singletonList(tsa)));
        timeStampSerial = timeStampSerial.add(BigInteger.ONE);
        return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
                .generate(request, timeStampSerial, new Date()).getEncoded();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        Provider provider = new BouncyCastleProvider();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate[] certificates = new X509Certificate[2];
        PrivateKey[] keys = new PrivateKey[2];
        String[] names = {"responder", "tsa"};
        for (int i = 0; i < names.length; i++) {
            try (InputStream is = Files.newInputStream(new File(dir, names[i] + ".cer").toPath())) {
                certificates[i] = (X509Certificate) factory.generateCertificate(is);
            }
            keys[i] = KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(new File(dir, names[i] + ".prk").toPath())));
        }
        PkiServer server = new PkiServer(provider, certificates[0], keys[0], certificates[1], keys[1]);
        File revokedList = new File(dir, "revoked.txt");
        if (revokedList.isFile()) {
            for (String serial : Files.readAllLines(revokedList.toPath())) {
                if (!serial.isBlank()) {
                    server.revoke(new BigInteger(serial.trim(), 16), new Date());
                }
            }
        }
        String address = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("OCSP: " + address + "/ocsp");
        System.out.println("TSA: " + address + "/tsa");
    }
}
