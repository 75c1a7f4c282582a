package com.pribenix.ndef;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pribenix.m2m.M2MCertificate;
import com.pribenix.m2m.M2MChainVerifier;
import com.pribenix.ndef.NDEFRecord.VerificationState;
import com.pribenix.nfc.CertificateFormat;

/**
 * Verifies the records a signature record covers, and gives the JSON log of a verified message.
 */
public class NDEFVerify {

	/**
	 * With sig null the records are marked NOT_SIGNED and false is returned. Otherwise the
	 * checks run in this order and the first that fails names the state of the records and of
	 * sig: the record's version, its certificate format, a certificate chain, a root (caCert),
	 * the signer's public key, the signature over the records' full bytes, the validity of every
	 * certificate, the top of the chain issued by the root, the whole chain (M2MChainVerifier).
	 * A certificate or signature given by URI is taken, Base64 encoded, from uriData. The steps
	 * are written to the verify log of sig.
	 * 
	 * @return true only when every check holds (SIGNED_VALID)
	 */
	public static boolean verify(ArrayList<NDEFRecord> records, SignatureRecord sig,
			byte[] caCert, Map<String, String> uriData) {
		if (sig == null) {
			setState(records, false, VerificationState.NOT_SIGNED);
			return false;
		}

		StringBuilder log = new StringBuilder();
		VerificationState state;
		try {
			state = check(records, sig, caCert, uriData, log);
		} catch (Exception e) {
			// A certificate that could not be read
			log.append("    Certificate error: ").append(e).append("\n");
			state = VerificationState.INVALID_CERT_CHAIN;
		}
		log.append("    Result: ").append(state.getName()).append("\n");

		boolean verified = (state == VerificationState.SIGNED_VALID);
		ArrayList<NDEFRecord> signedRecords = new ArrayList<NDEFRecord>(records);
		signedRecords.add(sig);
		setState(signedRecords, verified, state);
		sig.setVerifyLog(log.toString());
		return verified;
	}

	private static VerificationState check(ArrayList<NDEFRecord> records, SignatureRecord sig,
			byte[] caCert, Map<String, String> uriData, StringBuilder log) throws Exception {
		if (sig.getVersion() != SignatureRecord.VERSION) {
			log.append("    Unknown signature record version: ").append(sig.getVersion()).append("\n");
			return VerificationState.UNKNOWN_VERSION;
		}
		if (sig.getCertificateFormat() != CertificateFormat.M2M) {
			log.append("    Certificate format is not M2M\n");
			return VerificationState.UNKNOWN_CERT_FORMAT;
		}

		List<byte[]> chain = new ArrayList<byte[]>(sig.getCertificates());
		String certificateURI = sig.getCertificateURI();
		if (certificateURI != null) {
			String certificate = (uriData == null) ? null : uriData.get(certificateURI);
			if (certificate != null)
				chain.add(Base64.decode(certificate));
			else
				log.append("    No data for certificate URI ").append(certificateURI).append("\n");
		}
		if (chain.isEmpty()) {
			log.append("    No certificate chain\n");
			return VerificationState.NO_CERT_CHAIN;
		}
		if (caCert == null) {
			log.append("    No root certificate to verify against\n");
			return VerificationState.MISSING_ROOT;
		}
		log.append("    Certificates in chain: ").append(chain.size()).append("\n");
		// The chain in a tag stops below the root.
		if (!Arrays.equals(chain.get(chain.size() - 1), caCert))
			chain.add(caCert);

		PublicKey signerKey = M2MCertificate.parse(chain.get(0)).getPublicKey();
		if (signerKey == null) {
			log.append("    Signer certificate has no public key\n");
			return VerificationState.MISSING_PUBLIC_KEY;
		}

		byte[] signature = sig.getSignature();
		if (sig.isSignatureURIPresent()) {
			String signatureURI = new String(signature, SignatureRecord.UTF8);
			String data = (uriData == null) ? null : uriData.get(signatureURI);
			signature = (data == null) ? null : Base64.decode(data);
		}
		if (signature == null || !checkSignature(records, sig, signature, signerKey)) {
			log.append("    Signature is not valid for the signer's key\n");
			return VerificationState.INVALID_SIGNATURE;
		}
		log.append("    Signature is valid\n");

		for (byte[] certificate : chain) {
			try {
				M2MCertificate.parse(certificate).checkValidity();
			} catch (CertificateExpiredException e) {
				log.append("    ").append(e.getMessage()).append("\n");
				return VerificationState.EXPIRED;
			} catch (CertificateNotYetValidException e) {
				log.append("    ").append(e.getMessage()).append("\n");
				return VerificationState.NOT_YET_VALID;
			}
		}
		log.append("    Certificates are within their validity\n");

		if (chain.size() > 1) {
			M2MCertificate top = M2MCertificate.parse(chain.get(chain.size() - 2));
			if (!top.verify(M2MCertificate.parse(caCert).getPublicKey())) {
				log.append("    Chain is not issued by the root\n");
				return VerificationState.UNKNOWN_ROOT;
			}
		}
		StringBuilder chainLog = new StringBuilder();
		boolean chainValid = new M2MChainVerifier().chainedVerify(chain, chainLog);
		log.append(chainLog.toString().replaceAll("(?m)^(?=.)", "    "));
		if (!chainValid) {
			log.append("    Certificate chain is not valid\n");
			return VerificationState.INVALID_CERT_CHAIN;
		}
		log.append("    Certificate chain is valid\n");
		return VerificationState.SIGNED_VALID;
	}

	/**
	 * Checks the signature over the full bytes of the records, header included. For ECDSA and
	 * DSA the record holds r||s, which JCA wants as a DER SEQUENCE of two INTEGERs.
	 */
	private static boolean checkSignature(ArrayList<NDEFRecord> records, SignatureRecord sig,
			byte[] signature, PublicKey key) {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (NDEFRecord record : records)
				data.write(record.getFullRecord());

			String algorithm = sig.getSignatureType().getAlgorithm();
			if (algorithm.equals("ECDSA") || algorithm.equals("DSA")) {
				int half = signature.length / 2;
				ASN1EncodableVector rs = new ASN1EncodableVector();
				rs.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 0, half))));
				rs.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length))));
				signature = new DERSequence(rs).getEncoded();
			}
			// e.g. "SHA256withECDSA"
			Signature verifier = Signature.getInstance(sig.getHashType().getName() + "with" + algorithm);
			verifier.initVerify(key);
			verifier.update(data.toByteArray());
			return verifier.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private static void setState(List<NDEFRecord> records, boolean verified, VerificationState state) {
		for (NDEFRecord record : records) {
			record.setVerified(verified);
			record.setVerificationState(state);
		}
	}

	/**
	 * The JSON text of a verified message: its verified flag and log, and each record's type and
	 * state by name. A null message (nothing could be parsed) gives {"parsed":false}.
	 */
	public static String getJSONLog(NDEFMessage message) throws JSONException {
		JSONObject log = new JSONObject();
		log.put("parsed", message != null);
		if (message != null) {
			log.put("verified", message.getVerified());
			log.put("verify_log", message.getVerifyLog());
			JSONArray records = new JSONArray();
			for (NDEFRecord record : message.getRecords()) {
				JSONObject recordLog = new JSONObject();
				recordLog.put("type", new String(record.getType(), Charset.forName("UTF-8")));
				recordLog.put("state", record.getVerificationState().getName());
				records.put(recordLog);
			}
			log.put("records", records);
		}
		return log.toString();
	}
}
