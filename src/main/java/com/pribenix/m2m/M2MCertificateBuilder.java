/*
 * Assembles M2M certificates in two phases: a wrapped M2MTBSCertificateBuilder collects the
 * to-be-signed fields while an ExtensionsGenerator gathers extensions, and one of the getTBS
 * methods checks that issuer and CA algorithm are set, folds in the extensions and emits the TBS
 * certificate in full, minimal or implicit form. The static generateSig DER-encodes a TBS object
 * through a ContentSigner to produce a signature or CA-calculated value. The generateStructure
 * methods wrap the TBS certificate and that value into a two-element tagged sequence that is
 * parsed back as an M2MCertificate. The minimal and implicit methods change the shared builder in
 * place, so calls made one after another on the same builder depend on their order.
 */
package com.pribenix.m2m;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.operator.ContentSigner;

public class M2MCertificateBuilder
{
    /**
     * Shared by every getTBS method, which call setExtensions, clearSubjectPublicKey or
     * setMinimumFields on it, so its state after one call is the input to the next.
     */
    private M2MTBSCertificateBuilder               tbsGen;
	/**
	 * Filled only through addExtension; its contents reach tbsGen only when a getTBS method finds
	 * it non-empty.
	 */
	private ExtensionsGenerator 		extGenerator;


    /**
     * Wraps a builder the caller has already populated; the extension list starts empty.
     */
    public M2MCertificateBuilder(M2MTBSCertificateBuilder tbsGen) {
    	this.tbsGen = tbsGen;
    	this.extGenerator = new ExtensionsGenerator();
    }
    
    public M2MCertificateBuilder(
    	M2MName			issuer,
        BigInteger			serial,
        Date				validFrom,
        long 				validDurationSeconds,
        M2MName				subject,
        SubjectPublicKeyInfo publicKeyInfo,
        String cAAlg, 
        String pKAlg)
    {
        tbsGen = new M2MTBSCertificateBuilder();

        // The serial is stored as the BigInteger's two's-complement bytes, so 255 becomes the two
        // bytes 00 FF because of the leading sign byte, while 127 stays the single byte 7F.
        tbsGen.setSerialNumber(new DEROctetString(serial.toByteArray()));
        tbsGen.setIssuer(issuer);
        tbsGen.setValidFrom(validFrom);
        tbsGen.setValidDuration(validDurationSeconds);
        tbsGen.setSubject(subject);
        tbsGen.setCAAlgorithm(cAAlg);
        // With no separate public-key algorithm the whole SubjectPublicKeyInfo is stored;
        // otherwise the algorithm is recorded on its own and the key is set through
        // setSubjectPublicKey.
        if (pKAlg == null) {
        	tbsGen.setSubjectPublicKeyInfo(publicKeyInfo);
        } else {
            tbsGen.setPubKeyAlgorithm(pKAlg);
            tbsGen.setSubjectPublicKey(publicKeyInfo);

        }
        
    	this.extGenerator = new ExtensionsGenerator();        
    }

    /**
     * Add a given extension field for the standard extensions tag (tag 3)
     *
     * @param oid the OID defining the extension type.
     * @param isCritical true if the extension is critical, false otherwise.
     * @param value the ASN.1 structure that forms the extension's value.
     * @return this builder object.
     */
    public M2MCertificateBuilder addExtension(ASN1ObjectIdentifier oid, boolean isCritical, ASN1Encodable value) throws CertIOException{
    	// Any IOException from encoding the value is rethrown as CertIOException with the original
    	// as cause; returning this allows calls to be chained.
    	try {
			this.extGenerator.addExtension(oid, isCritical, value);
		} catch (IOException e) {
			throw new CertIOException("cannot encode extension: " + e.getMessage(), e);
		}
    	return this;
    }
    
    
    /// Can be used for Key Reconstruction Data or Signature
    /// Combined with below to Generate certificate Structure.
    public static byte[] generateSig(ContentSigner signer, ASN1Encodable tbsObj) throws IOException {
        // Whatever is written to the signer's stream is exactly what gets signed, so a verifier
        // must reproduce the same DER encoding of tbsObj.
        OutputStream        sOut = signer.getOutputStream();
        DEROutputStream dOut = new DEROutputStream(sOut);
        dOut.writeObject(tbsObj);
        // The stream is closed before the signature is requested so that all written bytes are
        // part of the signed input.
        sOut.close();
        return signer.getSignature();
    }

    private static byte[] generateStructure(ContentSigner signer, ASN1Encodable tbsObj, byte[] pubKey) {
        return null;
    }
    
    /**
     * Delegates with no private key reconstruction data.
     */
    public static M2MCertificate generateStructure(M2MTBSCertificate tbsCert, byte[] signature) {
    	return generateStructure(tbsCert, signature, null);
    }
    
    /**
     * Produces SEQUENCE { [TBS_CERTIFICATE] tbsCert, [CA_CALC_VALUE] OCTET STRING } with implicit
     * tags; priKeyRecData goes to getInstance beside the sequence and is not encoded in it.
     */
    public static M2MCertificate generateStructure(M2MTBSCertificate tbsCert, byte[] caCalcValue, byte[] priKeyRecData) {
        ASN1EncodableVector  v = new ASN1EncodableVector();

    	v.add(new DERTaggedObject(false, M2MCertificate.TBS_CERTIFICATE, tbsCert));
    	v.add(new DERTaggedObject(false, M2MCertificate.CA_CALC_VALUE, new DEROctetString(caCalcValue)));
        
        return M2MCertificate.getInstance(new DERSequence(v), priKeyRecData);
    }
    
    /**
     * Builds the same two-element sequence as generateStructure, always with null reconstruction
     * data.
     */
    public static M2MCertificate generateStructureWithSig(M2MTBSCertificate tbsCert, byte[] signature) {
        ASN1EncodableVector  v = new ASN1EncodableVector();

    	v.add(new DERTaggedObject(false, M2MCertificate.TBS_CERTIFICATE, tbsCert));
    	v.add(new DERTaggedObject(false, M2MCertificate.CA_CALC_VALUE, new DEROctetString(signature)));
        
        return M2MCertificate.getInstance(new DERSequence(v), null);  
    }
    
    /**
     * The public key is read before setMinimumFields and set back afterwards so the minimal TBS
     * still carries it; tbsGen stays in that reduced state after the call.
     */
    public static M2MCertificate generateMinimalStructureWithSig(M2MTBSCertificateBuilder tbsGen, byte[] signature) {
    	ASN1OctetString pubKey = tbsGen.getPublicKey();
    	tbsGen.setMinimumFields();
    	tbsGen.setPublicKey(pubKey);
        M2MTBSCertificate minimalCert = tbsGen.generateTBSCertificate();
        return M2MCertificateBuilder.generateStructureWithSig(minimalCert, signature);
    }
    
    /**
     * Issuer, CA algorithm OID and parameters are captured before the reduction and attached to
     * the resulting certificate object, not put back into the builder.
     */
    public static M2MCertificate generateMinimalImplicitStructureWithSig(M2MTBSCertificateBuilder tbsGen, byte[] caCalcValue, byte[] priKeyRecData) {
    	M2MName issuer = tbsGen.getIssuer();
    	ASN1ObjectIdentifier cAAlgOID = tbsGen.getCAAlgorithmOID();
    	ASN1OctetString cAAlgParams = tbsGen.getCAAlgParams();
    	tbsGen.setMinimumFields();
    	M2MTBSCertificate minimalCert = tbsGen.generateTBSCertificate();
        M2MCertificate retval = M2MCertificateBuilder.generateStructure(minimalCert, caCalcValue, priKeyRecData);
        retval.setIssuer(issuer);
        retval.setCAAlgorithm(cAAlgOID);
        retval.setCAAlgParams(cAAlgParams);
   	    return retval;
    }

    public M2MTBSCertificateBuilder getTBSCertificateBuilder() {
        return tbsGen;
    }
    
    /**
     * Requires issuer and CA algorithm OID and throws IllegalStateException without them; the
     * subject public key is kept as stored.
     */
    public M2MTBSCertificate getTBSECDSACertificate() {
    	M2MName issuer = tbsGen.getIssuer();
    	ASN1ObjectIdentifier cAAlgOID = tbsGen.getCAAlgorithmOID();
        if (issuer == null)
        {
            throw new IllegalStateException("Issuer must be present to generate signature.");
    	}
        if (cAAlgOID == null)
        {
            throw new IllegalStateException("CAAlgorithm must be present to generate signature.");
    	}
        
        // Extensions are written into the builder only when at least one was added; an empty
        // generator leaves whatever extensions the builder already holds.
        if (!extGenerator.isEmpty()) {
        	tbsGen.setExtensions(extGenerator.generate());	
        }
        return tbsGen.generateTBSCertificate();
    }
    
    /**
     * Issuer, CA algorithm, its parameters and public key are saved first because setMinimumFields
     * reduces the builder, and they are restored before the TBS is generated.
     */
    public M2MTBSCertificate getTBSMinimalECDSACertificate() {
    	M2MName issuer = tbsGen.getIssuer();
    	ASN1ObjectIdentifier cAAlgOID = tbsGen.getCAAlgorithmOID();
    	ASN1OctetString cAAlgParams = tbsGen.getCAAlgParams();
    	ASN1OctetString publicKey = tbsGen.getPublicKey();
        if (issuer == null)
        {
            throw new IllegalStateException("Issuer must be present to generate signature.");
    	}
        if (cAAlgOID == null)
        {
            throw new IllegalStateException("CAAlgorithm must be present to generate signature.");
    	}
        
        if (!extGenerator.isEmpty()) {
        	tbsGen.setExtensions(extGenerator.generate());	
        }
        tbsGen.setMinimumFields();
        tbsGen.setIssuer(issuer);
        tbsGen.setCAAlgorithm(cAAlgOID);
        tbsGen.setCAAlgParams(cAAlgParams);
        tbsGen.setPublicKey(publicKey);
        return tbsGen.generateTBSCertificate();
    }
    
    /**
     * Removes the subject public key before generating, giving the form whose key is later
     * reconstructed instead of read.
     */
    public M2MTBSCertificate getTBSImplicitCertificate() {
    	M2MName issuer = tbsGen.getIssuer();
    	ASN1ObjectIdentifier cAAlgOID = tbsGen.getCAAlgorithmOID();
        if (issuer == null)
        {
            throw new IllegalStateException("Issuer must be present to generate signature.");
    	}
        if (cAAlgOID == null)
        {
            throw new IllegalStateException("CAAlgorithm must be present to generate signature.");
    	}

        if (!extGenerator.isEmpty()) {
        	tbsGen.setExtensions(extGenerator.generate());
        }
        tbsGen.clearSubjectPublicKey();
        return tbsGen.generateTBSCertificate();
    }
    
    /**
     * Same saving and restoring as getTBSMinimalECDSACertificate except that the public key is not
     * restored.
     */
    public M2MTBSCertificate getTBSMinimalImplicitCertificate() {
    	M2MName issuer = tbsGen.getIssuer();
    	ASN1ObjectIdentifier cAAlgOID = tbsGen.getCAAlgorithmOID();
    	ASN1OctetString cAAlgParams = tbsGen.getCAAlgParams();
        if (issuer == null)
        {
            throw new IllegalStateException("Issuer must be present to generate signature.");
    	}
        if (cAAlgOID == null)
        {
            throw new IllegalStateException("CAAlgorithm must be present to generate signature.");
    	}
        
        tbsGen.setMinimumFields();
        tbsGen.setIssuer(issuer);
        tbsGen.setCAAlgorithm(cAAlgOID);
        tbsGen.setCAAlgParams(cAAlgParams);
        return tbsGen.generateTBSCertificate();
    }
    
    /**
     * Same checks and steps as getTBSImplicitCertificate, with error messages worded for
     * generating key reconstruction data.
     */
    public M2MTBSCertificate getImplicitTBSCertificate() {
    	M2MName issuer = tbsGen.getIssuer();
    	ASN1ObjectIdentifier cAAlgOID = tbsGen.getCAAlgorithmOID();
        if (issuer == null)
        {
            throw new IllegalStateException("Issuer must be present to generate key reconstruction data.");
    	}
        if (cAAlgOID == null)
        {
            throw new IllegalStateException("CAAlgorithm OID data must be present to generate key reconstruction data.");
    	}
        if (!extGenerator.isEmpty()) {
        	tbsGen.setExtensions(extGenerator.generate());
        }
        tbsGen.clearSubjectPublicKey();
        return tbsGen.generateTBSCertificate();
    }
}
