/*
 * Verifies certificate chains that may mix M2M and X.509 encodings, with the end entity first in
 * the list and the root last. chainedVerifyHelper walks from the root down and carries a
 * SuperiorCertData holding the parent's public key, subject, public-key algorithm and parameters.
 * Each M2M certificate fills its missing CA algorithm, parameters and issuer from that data, then
 * either reconstructs its key from the parent's key or verifies its signature with it.
 * chainedVerify and chainedSignatureVerify are built on the helper, the latter then checking a
 * message signature with the end entity's key.
 */
package com.pribenix.m2m;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;

public class M2MChainVerifier {

    /**
     * Stays null if the BC provider lookup fails, since the constructor only prints the exception.
     */
    CertificateFactory fact;
    
    public M2MChainVerifier() {
    	try {
			fact = CertificateFactory.getInstance("X.509", "BC");
        } catch (Exception e) {
            System.out.println("Cert Factory Problem");
            e.printStackTrace();
        }
    }
    
	/**
	 * Recursively derives the public key of the first certificate in the chain,
	 * verifying or reconstructing it with the key of the next certificate.
	 * @param chain
	 * @return
	 */
	private static PublicKey getChainPubKey(List <byte[]> chain) throws Exception {
		// Recursive: element 0 is the certificate whose key is wanted and the rest of the list are
		// its issuers, so for [leaf, ca, root] the leaf's key needs the key derived from [ca,
		// root], which needs [root].
		PublicKey pubKey;
		if (chain.isEmpty()) {
			pubKey = null;
		}
		else {
			byte[] certBytes = chain.get(0);
			M2MCertificate curCert = M2MCertificate.parse(certBytes);
			pubKey = curCert.getPublicKey();
			M2MTBSCertificate curTBSCert = curCert.getTBSCertificate();

			// Reconstruction
			byte[] certTBS;

			// A certificate without an issuer that is the last entry yields null.
			if (curCert.getIssuer() == null) {
				if (chain.size() == 1) {
					return null; // Self-Signed
				}
				
				M2MTBSCertificateBuilder tbsReconstruction = new M2MTBSCertificateBuilder();
				tbsReconstruction.setSerialNumber(curCert.getSerialNumber());
				tbsReconstruction.setSubject(curCert.getSubject());
				tbsReconstruction.setIssuer(M2MCertificate.parse(chain.get(1)).getSubject());

				certTBS = tbsReconstruction.generateTBSCertificate().toString().getBytes().clone(); 
			}
			else {
				certTBS = curTBSCert.toString().getBytes().clone();
			}

			// Without an embedded key, the key is reconstructed from the issuer's key obtained by
			// recursion; a lone entry gives null.
			if (pubKey == null) {
				if (chain.size() == 1) {
					pubKey = null;
				}
				else {
					pubKey = curCert.reconstructPublicKey(getChainPubKey(chain.subList(1, chain.size())));
				}
			}
			else { // Verify
				// A single certificate is checked against its own key, any other against its
				// issuer's derived key; a failed check turns the result into null.
				if (!curCert.verify(chain.size() == 1 ? pubKey : getChainPubKey(chain.subList(1, chain.size())))) {
					pubKey = null;
				}
			}
		}
		return pubKey;
	}
	
    /**
     * Verify that the all the certificates protected by the M2MChain are valid.
     * @param chainList
     * @return
     * @throws Exception
     */
    public SuperiorCertData chainedVerifyHelper(List <byte[]> chainList, StringBuilder result) throws Exception {
    	// A null list is reported as null, the same value used for every failure.
    	if (chainList == null) {
    		return null;
    	}
    	int numCerts = chainList.size();
    	byte[][] chain = chainList.toArray(new byte[numCerts][]); 
    	SuperiorCertData inheritedData  = new SuperiorCertData();
    	
    	// i counts from the root: with 3 certificates, i=0 reads index 2 (root) and i=2 reads
    	// index 0 (end entity).
    	for (int i = 0; numCerts > i; i++) {
			byte[] currentCertB = chain[numCerts - i - 1];
			// The first byte selects the parser; anything without the M2M application tag is
			// handed to the X.509 factory.
			if (currentCertB[0] == M2MCertificate.APPLICATION_TAG) {  // M2M certificate (leading tag byte 0x74)
				M2MCertificate curCert = M2MCertificate.parse(currentCertB);
				try {
					curCert.checkValidity();
				} catch (Exception e) {
					System.out.println("Exception checking validity.");
					e.printStackTrace();
					result.append("Exception checking validity for cert with Serial Number: " + curCert.getSerialNumber() + "\n");
					return null;
				}
				// Missing CA algorithm, parameters and issuer are taken from the parent's
				// public-key algorithm, parameters and subject before the key is reconstructed or
				// verified.
				if (curCert.getCAAlgorithm() == null) {
					curCert.setCAAlgorithm(inheritedData.getPubKeyAlgorithm());
				}
				if (curCert.getCAAlgParams() == null && inheritedData.getPKAlgParams() != null) {
					curCert.setCAAlgParams(inheritedData.getPKAlgParams());
				}
				if (curCert.getIssuer() == null) {
					curCert.setIssuer(inheritedData.getSubject());
				}
				
				// With no embedded key the certificate is implicit: its key is reconstructed from
				// the parent's key and no separate signature check runs.
				if (curCert.getPublicKey() == null) {
					PublicKey currentKey = curCert.reconstructPublicKey(inheritedData.getPublicKey());
					inheritedData.setPublicKey(currentKey);
				}
				else {
					PublicKey currentKey = curCert.getPublicKey();
					// The root's signature is not checked; its key only becomes the inherited key
					// for the next certificate.
					if (i == 0) {
						result.append("Skipping Cert 0 (root) \n");
					}
					else if (!curCert.verify(inheritedData.getPublicKey())){
						result.append("Cert Failed Verification: " + i + "\n");
						return null;
					}
					inheritedData.setPublicKey(currentKey);
				}
				
				// Subject is always passed on, but algorithm and parameters are replaced only when
				// present, so one value can carry down past several certificates.
				inheritedData.setSubject(curCert.getSubject());
				ASN1ObjectIdentifier curPKAlgorithm = curCert.getPubKeyAlgorithm();
				if (curPKAlgorithm != null) {
					inheritedData.setPubKeyAlgorithm(curPKAlgorithm);
				}
				ASN1OctetString curPKAlgorithmParams = curCert.getPKAlgParams();
				if (curPKAlgorithmParams != null) {
					inheritedData.setPKAlgParams(curPKAlgorithmParams);
				}
			}
			else {
				ByteArrayInputStream bIn = new ByteArrayInputStream(currentCertB);
				X509Certificate x509cert =
						(X509Certificate) fact.generateCertificate(bIn);
				try {
					x509cert.checkValidity();
				} catch (Exception e) {
					result.append("Exception Checking Cert Validity: " + x509cert.getSerialNumber() + "\n");
					return null;
				}
				if (i == 0) {
					result.append("Skipping Cert 0 (root) \n");
				}
				else {
					try {
						x509cert.verify(inheritedData.getPublicKey());
						result.append("Cert " + i + " is valid \n");
					} catch (Exception e) {
						result.append("Exception Verifying Cert: " + i + "\n");
						System.out.println("exception in chain ver(x509): ["+e.toString()+"]");
						return null;
					}
				}
				// After an X.509 certificate only its key is passed on; subject, algorithm and
				// parameters are reset so a following M2M certificate cannot inherit stale values.
				inheritedData.setPublicKey(x509cert.getPublicKey());
				inheritedData.setSubject(null);
				inheritedData.setPubKeyAlgorithm(null);
				inheritedData.setPKAlgParams(null);
			}			
		}
    	// Holds the end entity's data, since the last iteration processes list element 0.
    	return inheritedData;
    }
    
    public boolean chainedVerify(List <byte[]> chain, StringBuilder result) throws Exception {
    	SuperiorCertData endEntityData = chainedVerifyHelper(chain, result);
    	return (endEntityData != null);
    }
    
	
    /**
     * Checks the message with the end entity's key through a JCA Signature from the BC provider; a
     * failed chain or missing key returns false with a note appended to result.
     */
    public boolean chainedSignatureVerify(byte[] message, String signatureAlg, byte[] messageSig, List <byte[]> chain, StringBuilder result) throws Exception {

    	SuperiorCertData endEntityData = chainedVerifyHelper(chain, result);
    	if (endEntityData == null) {
			result.append("Chain Verification Failed\n");
    		return false;
    	}

		Signature signature = Signature.getInstance(signatureAlg, "BC");
		
		PublicKey endEntityPubKey = endEntityData.getPublicKey();
		if (endEntityPubKey == null) {
			result.append("No End Entity Public Key\n");
			return false;
		}
		
		signature.initVerify(endEntityPubKey);
		signature.update(message);
        return signature.verify(messageSig);
	}

}
