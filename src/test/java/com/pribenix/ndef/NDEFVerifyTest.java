package com.pribenix.ndef;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pribenix.android.securenfc.CannedTagData;
import com.pribenix.android.securenfc.reader.ReaderFragment;
import com.pribenix.m2m.M2MCertificate;
import com.pribenix.m2m.M2MCertificateBuilder;
import com.pribenix.m2m.M2MName;
import com.pribenix.m2m.M2MTBSCertificate;
import com.pribenix.ndef.NDEFRecord.VerificationState;
import com.pribenix.ndef.exception.NDEFEncodingException;
import com.pribenix.nfc.HashType;
import com.pribenix.nfc.SignatureType;

/**
 * NDEFMessage.verify, parse and encode as the reader calls them, on the canned tags and on a
 * message signed here.
 */
public class NDEFVerifyTest {

	static final byte[] ROOT_CERT = ReaderFragment.ROOT_CERT;

	@BeforeClass
	public static void addProvider() {
		// as MainActivity does
		Security.addProvider(new BouncyCastleProvider());
	}

	static byte[] decode(String base64) {
		return Base64.getDecoder().decode(base64);
	}

	static VerificationState state(NDEFMessage msg, int record) {
		return msg.getRecords().get(record).getVerificationState();
	}

	@Test
	public void validCannedTagsFailOnlyForTheExpiredSigner() throws Exception {
		NDEFMessage text = NDEFMessage.verify(decode(CannedTagData.SIGNED_256_TEXT_RECORD_VALID), ROOT_CERT);
		NDEFMessage uri = NDEFMessage.verify(decode(CannedTagData.SIGNED_256_URI_RECORD_VALID), ROOT_CERT);

		assertEquals("Hello World!", ((TextRecord) text.getRecords().get(0)).getText());
		assertTrue(text.toPlainText().contains("Language: en-US"));
		assertEquals("http://www.trustpointinnovation.com", ((URIRecord) uri.getRecords().get(0)).getURI());
		for (NDEFMessage msg : Arrays.asList(text, uri)) {
			SignatureRecord sig = (SignatureRecord) msg.getRecords().get(1);
			assertEquals(SignatureType.ECDSA_P256, sig.getSignatureType());
			assertEquals(HashType.SHA_256, sig.getHashType());
			assertEquals(64, sig.getSignature().length);
			assertFalse(msg.getVerified());
			assertEquals(VerificationState.EXPIRED, state(msg, 0));
			assertEquals(VerificationState.EXPIRED, state(msg, 1));
			assertTrue(msg.getVerifyLog().contains("Signature is valid"));
			assertTrue(msg.getVerifyLog().contains("expired"));
		}

		// what Ping.read sends
		JSONObject json = new JSONObject(NDEFVerify.getJSONLog(text));
		assertFalse(json.getBoolean("verified"));
		assertEquals("Sig", json.getJSONArray("records").getJSONObject(1).getString("type"));
		assertEquals("EXPIRED", json.getJSONArray("records").getJSONObject(1).getString("state"));
		assertFalse(new JSONObject(NDEFVerify.getJSONLog(null)).getBoolean("parsed"));
	}

	@Test
	public void invalidCannedTagsFailOnTheSignature() throws Exception {
		for (String tag : Arrays.asList(CannedTagData.SIGNED_256_TEXT_RECORD_INVALID_SIGNATURE,
				CannedTagData.SIGNED_256_URI_RECORD_INVALID_SIGNATURE)) {
			NDEFMessage msg = NDEFMessage.verify(decode(tag), ROOT_CERT);
			assertFalse(msg.getVerified());
			assertEquals(VerificationState.INVALID_SIGNATURE, state(msg, 0));
			assertEquals(VerificationState.INVALID_SIGNATURE, state(msg, 1));
		}
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		return generator.generateKeyPair();
	}

	static M2MName name(String commonName) {
		return M2MName.getInstance(new DERSequence(new DERTaggedObject(false, 6, new DERUTF8String(commonName))));
	}

	/** An M2M certificate of subject's key, signed by issuerKey. */
	static byte[] certificate(M2MName issuer, PrivateKey issuerKey, M2MName subject, KeyPair subjectKeys) throws Exception {
		M2MCertificateBuilder builder = new M2MCertificateBuilder(issuer, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 86400000L), 10L * 365 * 86400, subject,
				SubjectPublicKeyInfo.getInstance(subjectKeys.getPublic().getEncoded()),
				M2MCertificate.NFC_ECDSA_SHA256_SECP256R1, M2MCertificate.NFC_ECDSA_SHA256_SECP256R1);
		M2MTBSCertificate tbs = builder.getTBSECDSACertificate();
		byte[] sig = M2MCertificateBuilder.generateSig(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey), tbs);
		return M2MCertificateBuilder.generateStructureWithSig(tbs, sig).getEncoded();
	}

	/** A record with no id: header, type length, payload length, type, payload. */
	static byte[] record(int header, String type, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean shortRecord = payload.length < 256;
		out.write(shortRecord ? header : header & ~NDEFConstants.SR);
		out.write(type.length());
		if (!shortRecord) // four bytes of length
			out.write(new byte[] { 0, 0, (byte) (payload.length >> 8) }, 0, 3);
		out.write(payload.length);
		out.write(type.getBytes(), 0, type.length());
		out.write(payload, 0, payload.length);
		return out.toByteArray();
	}

	/** Two bytes of length, then the bytes. */
	static byte[] field(byte[] bytes) {
		return concat(new byte[] { (byte) (bytes.length >> 8), (byte) bytes.length }, bytes);
	}

	/**
	 * A Text record and a Signature record in the canned tags' layout, signed with signerKey;
	 * chain is the certificate chain field.
	 */
	static byte[] signedTextMessage(PrivateKey signerKey, byte[] chain) throws Exception {
		byte[] text = record(0x91, "T", "\u0002enSigned here".getBytes("UTF-8"));
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(signerKey);
		signer.update(text);
		ASN1Sequence der = ASN1Sequence.getInstance(signer.sign());

		ByteArrayOutputStream sig = new ByteArrayOutputStream();
		sig.write(new byte[] { 0x20, 0x0B, 0x02, 0x00, 0x40 });
		for (int i = 0; i < 2; i++)
			sig.write(BigIntegers.asUnsignedByteArray(32, ((ASN1Integer) der.getObjectAt(i)).getValue()));
		sig.write(chain);

		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		msg.write(text);
		msg.write(record(0x51, "Sig", sig.toByteArray()));
		return msg.toByteArray();
	}

	@Test
	public void messageSignedUnderATestRootVerifiesOnlyAgainstThatRoot() throws Exception {
		KeyPair rootKeys = keyPair(), signerKeys = keyPair();
		byte[] root = certificate(name("Test Root"), rootKeys.getPrivate(), name("Test Root"), rootKeys);
		byte[] signer = certificate(name("Test Root"), rootKeys.getPrivate(), name("Signer"), signerKeys);
		// one M2M certificate
		byte[] bytes = signedTextMessage(signerKeys.getPrivate(), concat(new byte[] { 0x11 }, field(signer)));

		NDEFMessage msg = NDEFMessage.verify(bytes, root);
		assertTrue(msg.getVerifyLog(), msg.getVerified());
		assertEquals(VerificationState.SIGNED_VALID, state(msg, 0));
		assertEquals(VerificationState.SIGNED_VALID, state(msg, 1));

		msg = NDEFMessage.verify(bytes, ROOT_CERT);
		assertFalse(msg.getVerified());
		assertEquals(VerificationState.UNKNOWN_ROOT, state(msg, 1));

		// the signer certificate given by URI (M2M, no certificates, URI present), taken from uriData
		String uri = "https://certs.example/signer";
		bytes = signedTextMessage(signerKeys.getPrivate(), concat(new byte[] { (byte) 0x90 }, field(uri.getBytes("UTF-8"))));
		assertTrue(NDEFMessage.verify(bytes, root, Collections.singletonMap(uri, Base64.getEncoder().encodeToString(signer))).getVerified());
		assertEquals(VerificationState.NO_CERT_CHAIN, state(NDEFMessage.verify(bytes, root), 1));
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] ab = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ab, a.length, b.length);
		return ab;
	}

	@Test
	public void messageWithoutSignatureRecordIsNotSigned() throws Exception {
		NDEFMessage msg = NDEFMessage.verify(record(0xD1, "T", "\u0002enHi".getBytes("UTF-8")), ROOT_CERT);
		assertEquals(VerificationState.NOT_SIGNED, state(msg, 0));
		// NDEFMessage.verify reports a message without signature records as verified
		assertTrue(msg.getVerified());
	}

	@Test
	public void parseRejectsMalformedBytesAndEncodeGivesThemBack() throws Exception {
		byte[] bytes = decode(CannedTagData.SIGNED_256_URI_RECORD_VALID);
		assertArrayEquals(bytes, NDEFMessage.parse(bytes).encode());

		byte[] shortSignatureField = record(0xD1, "Sig", new byte[] { 0x20, 0x0B, 0x02, 0x00, 0x40, 1, 2 });
		// cut short: the last record, a signature field, a last record of a header byte alone
		for (byte[] malformed : Arrays.asList(Arrays.copyOf(bytes, bytes.length - 1), shortSignatureField,
				concat(bytes, new byte[] { (byte) 0xD1 }))) {
			try {
				NDEFMessage.verify(malformed, ROOT_CERT);
				fail("parsed " + malformed.length + " malformed bytes");
			} catch (NDEFEncodingException expected) {
			}
		}
	}
}
