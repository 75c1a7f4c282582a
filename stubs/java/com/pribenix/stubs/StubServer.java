// Stands in for the signing service (https://api.nfc-signer.example/api/sign) and the analytics
// server (https://ping-server.example/api/ping): one HTTPS server on 127.0.0.1:443 (stubs/hosts).
package com.pribenix.stubs;

import com.pribenix.m2m.M2MCertificate;
import com.pribenix.m2m.M2MCertificateBuilder;
import com.pribenix.m2m.M2MName;
import com.pribenix.m2m.M2MTBSCertificate;
import com.pribenix.ndef.NDEFConstants;
import com.pribenix.ndef.NDEFMessage;
import com.pribenix.ndef.SignatureRecord;
import com.pribenix.ndef.TextRecord;
import com.pribenix.ndef.UnknownRecord;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONObject;

public class StubServer {

    /** Each JSON event POSTed to /api/ping, in arrival order. */
    public static final List<String> pings = Collections.synchronizedList(new ArrayList<String>());

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;
    private static KeyPair signerKey;
    private static byte[] signerCert;

    /** Starts the server once; later calls do nothing. Run from the project directory. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        makeSigner();

        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        InputStream in = new FileInputStream("stubs/server.p12");
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // SunJSSE sets up its EC groups once, through the first provider; Robolectric puts Conscrypt
        // first, which rejects some of them, so do it without Conscrypt.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null)
                Security.insertProviderAt(conscrypt, 1);
        }

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/api/ping", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String event = body(exchange);
                pings.add(event);
                System.out.println("StubServer ping: " + event);
                respond(exchange, 200, "{}");
            }
        });
        s.createContext("/api/sign", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject request = new JSONObject(body(exchange));
                    if (!"SIGNED_NDEF_TEXT".equals(request.optString("output_type"))) {
                        respond(exchange, 400, "{\"error\":\"unsupported output_type\"}");
                        return;
                    }
                    byte[] ndef = signedText(request.optString("message"));
                    JSONObject answer = new JSONObject();
                    answer.put("ndefMessage", Base64.getEncoder().encodeToString(ndef));
                    respond(exchange, 200, answer.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    respond(exchange, 400, "{\"error\":\"bad request\"}");
                }
            }
        });
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StubServer listening on https://127.0.0.1:443 (api.nfc-signer.example, ping-server.example)");
    }

    /** The signer: a P-256 key and its self-issued M2M certificate, not issued by the app's root. */
    private static void makeSigner() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        signerKey = kpg.generateKeyPair();

        // Compressed point, as in the canned tags' signer certificate.
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(signerKey.getPublic().getEncoded());
        byte[] point = ECNamedCurveTable.getByName("secp256r1").getCurve()
                .decodePoint(spki.getPublicKeyData().getBytes()).getEncoded(true);
        SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo(spki.getAlgorithm(), point);

        M2MName name = M2MName.getInstance(new DERSequence(new DERTaggedObject(false, 6, new DERUTF8String("nfcstub"))));
        M2MCertificateBuilder builder = new M2MCertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()),
                new Date(System.currentTimeMillis() - 86400000L), 10L * 365 * 86400, name, keyInfo,
                M2MCertificate.NFC_ECDSA_SHA256_SECP256R1, M2MCertificate.NFC_ECDSA_SHA256_SECP256R1);
        M2MTBSCertificate tbs = builder.getTBSECDSACertificate();
        byte[] sig = M2MCertificateBuilder.generateSig(
                new JcaContentSignerBuilder("SHA256withECDSA").build(signerKey.getPrivate()), tbs);
        signerCert = M2MCertificateBuilder.generateStructureWithSig(tbs, sig).getEncoded();
    }

    /** A Text record (en, UTF-8) and a Signature record over its full bytes, as the canned tags hold. */
    static byte[] signedText(String text) throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(2);
        payload.write("en".getBytes("US-ASCII"));
        payload.write(text.getBytes("UTF-8"));
        UnknownRecord textRecord = new UnknownRecord(null, NDEFConstants.TNF_WELL_KNOWN, TextRecord.TYPE, null,
                payload.toByteArray());
        // The signature covers the Text record as it stands first in the message: MB set, ME clear.
        byte[] textBytes = NDEFMessage.encodeSingle(textRecord);
        textBytes[0] &= ~NDEFConstants.ME;

        // Default providers (Robolectric puts Conscrypt first); the DER signature becomes raw r||s.
        Signature ecdsa = Signature.getInstance("SHA256withECDSA");
        ecdsa.initSign(signerKey.getPrivate());
        ecdsa.update(textBytes);
        ASN1Sequence der = ASN1Sequence.getInstance(ecdsa.sign());
        byte[] rs = Arrays.concatenate(
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(0)).getValue()),
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(1)).getValue()));

        ByteArrayOutputStream sig = new ByteArrayOutputStream();
        sig.write(0x20);                                 // version 2.0
        sig.write(0x0B);                                 // ECDSA_P256, no URI
        sig.write(0x02);                                 // SHA_256
        sig.write(rs.length >> 8);
        sig.write(rs.length);
        sig.write(rs);
        sig.write(0x11);                                 // M2M, one certificate, no URI
        sig.write(signerCert.length >> 8);
        sig.write(signerCert.length);
        sig.write(signerCert);

        NDEFMessage message = new NDEFMessage();
        message.add(textRecord);
        message.add(new UnknownRecord(null, NDEFConstants.TNF_WELL_KNOWN, SignatureRecord.TYPE, null, sig.toByteArray()));
        return message.encode();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
