/*
 * Represents a machine-to-machine certificate held as an ASN.1 application-specific wrapper with
 * tag number 20 around a two-element sequence: a [0] TBS certificate and a [1] octet string named
 * cACalcValue. Byte arrays and Base64 text are unwrapped by `getInstance`/`parse` down to that
 * sequence, and the private constructor splits it into the TBS part and the signature. Most
 * accessors read from `M2MTBSCertificate` and fall back to values given through the setters when
 * the TBS part omits a field. Signature checks and ECQV key reconstruction each re-encode the TBS
 * part through `M2MTBSCertificateBuilder` with the effective issuer and CA algorithm filled in, so
 * any fallback setters must be called before those methods. Most failures are printed and turned
 * into null or false rather than thrown.
 */
package com.pribenix.m2m;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * The instance is itself the application-specific wrapper; its fields keep the parsed parts,
 * fallback header values and key material for ECQV reconstruction.
 */
public class M2MCertificate extends DERApplicationSpecific
{
    public static final byte APPLICATION_TAG = (byte) 0x74;
    /**
     * Tag number 20, the value shown as "[APPLICATION 20]" in toPlainText; the constructor and
     * toASN1Primitive both use it, so re-encoding gives the same wrapper tag.
     */
    public static final byte APPLICATION_TAG_NUMBER = (byte) 0x14;
    /**
     * Passed to getObject so the wrapper's contents are read back as a universal SEQUENCE, which
     * the ASN1Sequence branch of getInstance then accepts.
     */
    public static final byte SEQUENCE_TAG_START = (byte) 0x10;

    public static final String SIG_TYPE_ECDSA = "ECDSA";
    public static final String SIG_TYPE_RSA = "RSA";
    public static final String SIG_TYPE_IMPLICIT = "IMPLICIT";

    /**
     * The hyphen-free names sit beside the hyphenated DIGEST forms below, which match the standard
     * JCA MessageDigest algorithm names.
     */
    public static final String HASH_SHA1 = "SHA1";
    public static final String HASH_SHA224 = "SHA224";
    public static final String HASH_SHA256 = "SHA256";
    public static final String HASH_SHA384 = "SHA384";
    public static final String HASH_SHA512 = "SHA512";

    public static final String DIGEST_SHA1 = "SHA-1";
    public static final String DIGEST_SHA224 = "SHA-224";
    public static final String DIGEST_SHA256 = "SHA-256";
    public static final String DIGEST_SHA384 = "SHA-384";
    public static final String DIGEST_SHA512 = "SHA-512";

    public static final String CURVE_SECP192R1 = "secp192r1";
    public static final String CURVE_SECP224R1 = "secp224r1";
    public static final String CURVE_SECP256R1 = "secp256r1";
    public static final String CURVE_SECP384R1 = "secp384r1";
    public static final String CURVE_SECP521R1 = "secp521r1";
    public static final String CURVE_SECT233K1 = "sect233k1";
    public static final String CURVE_SECT233R1 = "sect233r1";

    public static final String CURVE_SUPPORT_HSM = "HSM";
    public static final String CURVE_SUPPORT_SW = "SW";

    /**
     * The TP and NFC sets use the same trailing arcs 0 to 14 under two different roots, and the
     * same arc pairs the same scheme, hash and curve in both sets.
     */
    public static final String TP_ECDSA_SHA256_SECP192R1 = "1.3.186.1.0";
    public static final String TP_ECDSA_SHA256_SECP224R1 = "1.3.186.1.1";
    public static final String TP_ECDSA_SHA256_SECT233K1 = "1.3.186.1.2";
    public static final String TP_ECDSA_SHA256_SECT233R1 = "1.3.186.1.3";
    public static final String TP_ECQV_SHA256_SECP192R1 = "1.3.186.1.4";
    public static final String TP_ECQV_SHA256_SECP224R1 = "1.3.186.1.5";
    public static final String TP_ECQV_SHA256_SECT233K1 = "1.3.186.1.6";
    public static final String TP_ECQV_SHA256_SECT233R1 = "1.3.186.1.7";
    public static final String TP_RSA_SHA256_RSA         = "1.3.186.1.8";
    public static final String TP_ECDSA_SHA256_SECP256R1 = "1.3.186.1.9";
    public static final String TP_ECQV_SHA256_SECP256R1  = "1.3.186.1.10";
    public static final String TP_ECDSA_SHA384_SECP384R1 = "1.3.186.1.11";
    public static final String TP_ECQV_SHA384_SECP384R1  = "1.3.186.1.12";
    public static final String TP_ECDSA_SHA512_SECP521R1 = "1.3.186.1.13";
    public static final String TP_ECQV_SHA512_SECP521R1  = "1.3.186.1.14";

    public static final String NFC_ECDSA_SHA256_SECP192R1 = "2.16.840.1.114513.1.0";
    public static final String NFC_ECDSA_SHA256_SECP224R1 = "2.16.840.1.114513.1.1";
    public static final String NFC_ECDSA_SHA256_SECT233K1 = "2.16.840.1.114513.1.2";
    public static final String NFC_ECDSA_SHA256_SECT233R1 = "2.16.840.1.114513.1.3";
    public static final String NFC_ECQV_SHA256_SECP192R1 = "2.16.840.1.114513.1.4";
    public static final String NFC_ECQV_SHA256_SECP224R1 = "2.16.840.1.114513.1.5";
    public static final String NFC_ECQV_SHA256_SECT233K1 = "2.16.840.1.114513.1.6";
    public static final String NFC_ECQV_SHA256_SECT233R1 = "2.16.840.1.114513.1.7";
    public static final String NFC_RSA_SHA256_RSA         = "2.16.840.1.114513.1.8";
    public static final String NFC_ECDSA_SHA256_SECP256R1 = "2.16.840.1.114513.1.9";
    public static final String NFC_ECQV_SHA256_SECP256R1  = "2.16.840.1.114513.1.10";
    public static final String NFC_ECDSA_SHA384_SECP384R1 = "2.16.840.1.114513.1.11";
    public static final String NFC_ECQV_SHA384_SECP384R1  = "2.16.840.1.114513.1.12";
    public static final String NFC_ECDSA_SHA512_SECP521R1 = "2.16.840.1.114513.1.13";
    public static final String NFC_ECQV_SHA512_SECP521R1  = "2.16.840.1.114513.1.14";

    /**
     * Context tag numbers of the two sequence elements; the constructor and toPlainText both
     * switch on them.
     */
    public static final int CA_CALC_VALUE = 1;
    public static final int TBS_CERTIFICATE = 0;

    /**
     * These five fields hold only fallbacks; each getter returns them only when the TBS
     * certificate has no value of its own.
     */
    ASN1OctetString cAAlgParams;
    ASN1ObjectIdentifier cAAlg;
    ASN1OctetString pKAlgParams;
    ASN1ObjectIdentifier pubKeyAlg;
    /**
     * Kept so toASN1Primitive can re-encode and toPlainText can walk the elements in their stored
     * order.
     */
    ASN1Sequence seq;
    M2MTBSCertificate tbsCert;
    M2MName issuer;
    ASN1OctetString sig;
    /**
     * Takes precedence over the TBS public key in getPublicKey once set.
     */
    PublicKey reconstructedPublicKey;
    /**
     * A copy of the constructor argument, or null when none was given; reconstructPrivateKey
     * passes it to the ECQV private key extraction.
     */
    byte[] priKeyReconstructionData;

    /**
     * Unwraps step by step: a byte array becomes a DERApplicationSpecific, that becomes an
     * ASN1Sequence, and the sequence reaches the constructor. An existing certificate comes back
     * as it is, and priKeyRecData is ignored. Other types, and an IOException while unwrapping,
     * give null. The IllegalArgumentException for a wrong-size sequence is not caught and reaches
     * the caller.
     */
    public static M2MCertificate getInstance(Object obj, byte[] priKeyRecData)
    {
        M2MCertificate certObject = null;

        if (obj instanceof M2MCertificate)
        {
            certObject = (M2MCertificate) obj;
        }
        else if (obj instanceof byte[])
        {
            // Parses the raw bytes, then recurses so the DERApplicationSpecific branch below
            // continues the unwrapping.
            DERApplicationSpecific derObj = DERApplicationSpecific.getInstance(obj);
            certObject = getInstance(derObj, priKeyRecData);
        }
        else if (obj instanceof DERApplicationSpecific)
        {
            try
            {
                DERApplicationSpecific appSpec = (DERApplicationSpecific) obj;
                // Reads the wrapper's contents as a SEQUENCE; the recursive call then lands in the
                // ASN1Sequence branch.
                ASN1Primitive parameters = appSpec.getObject(SEQUENCE_TAG_START);
                certObject = getInstance(parameters, priKeyRecData);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else if (obj instanceof ASN1Sequence)
        {
            try
            {
                ASN1Sequence seqObj = (ASN1Sequence) obj;
                certObject = new M2MCertificate(seqObj,priKeyRecData);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return certObject;
    }

    /**
     * Used when the certificate carries no private key reconstruction data.
     */
    public static M2MCertificate getInstance(Object obj)
    {
        return getInstance(obj, null);
    }

    private M2MCertificate(ASN1Sequence aseq, byte[] priKeyRecData) throws IOException
    {
        // The same flag, tag number and sequence that toASN1Primitive uses, so both give the same
        // encoding.
        super(false, APPLICATION_TAG_NUMBER, aseq);
        this.seq = aseq;

        // Cloned so that later changes to the caller's array do not change the stored data.
        if (priKeyRecData != null)
            this.priKeyReconstructionData = priKeyRecData.clone();
        
        // The size check comes after super because super must come first. A sequence holding only
        // the TBS element, for example, is rejected here.
        if (aseq.size() != 2)
            throw new IllegalArgumentException("sequence wrong size for a certificate");

        for (int i = 0; i < aseq.size(); i++)
        {
            // Every element must be a DERTaggedObject, or the cast throws ClassCastException. Tags
            // other than 0 and 1 are skipped without error. A duplicate tag overwrites the earlier
            // value, and a missing [1] leaves sig null.
            DERTaggedObject o = (DERTaggedObject) aseq.getObjectAt(i);

            switch (o.getTagNo())
            {
                case TBS_CERTIFICATE:
                    // The false argument reads the element as implicitly tagged, following the
                    // Bouncy Castle getInstance convention; the [1] octet string is read the same
                    // way.
                    this.tbsCert = M2MTBSCertificate.getInstance(o, false);
                    break;
                case CA_CALC_VALUE:
                    this.sig = DEROctetString.getInstance(o, false);
                    break;
            }
        }
    }

    /**
     * These setters only fill the fallback fields. They leave seq untouched, so the encoding from
     * toASN1Primitive does not change.
     */
    public void setPubKeyAlgorithm(ASN1ObjectIdentifier oid)
    {
        this.pubKeyAlg = oid;
    }

    public void setPKAlgParams(ASN1OctetString params)
    {
        this.pKAlgParams = params;
    }

    public void setCAAlgorithm(ASN1ObjectIdentifier oid)
    {
        this.cAAlg = oid;
    }

    public void setCAAlgParams(ASN1OctetString params)
    {
        this.cAAlgParams = params;
    }

    public void setIssuer(M2MName name)
    {
        this.issuer = name;
    }

    /**
     * The TBS value wins when present. If tbsCert itself is null, because no [0] element was
     * parsed, this and the other delegating getters throw NullPointerException.
     */
    public ASN1ObjectIdentifier getPubKeyAlgorithm()
    {
        return (tbsCert.getPubKeyAlgorithm() == null) ? pubKeyAlg : tbsCert.getPubKeyAlgorithm();
    }

    public ASN1OctetString getPKAlgParams()
    {
        return (tbsCert.getPKAlgParams() == null) ? pKAlgParams : tbsCert.getPKAlgParams(); 
    }

    public ASN1ObjectIdentifier getCAAlgorithm()
    {
        return (tbsCert.getCAAlgorithm() == null) ? cAAlg : tbsCert.getCAAlgorithm();
    }

    public ASN1OctetString getCAAlgParams()
    {
        return (tbsCert.getCAAlgParams() == null) ? cAAlgParams : tbsCert.getCAAlgParams(); 
    }

    public M2MName getIssuer()
    {
        return (tbsCert.getIssuer() == null) ? issuer : tbsCert.getIssuer(); 
    }

    public M2MTBSCertificate getTBSCertificate()
    {
        return tbsCert;
    }

    public ASN1Integer getVersion()
    {
        return tbsCert.getVersion();
    }

    public int getVersionNumber()
    {
        return tbsCert.getVersionNumber();
    }

    public ASN1OctetString getSerialNumber()
    {
        return tbsCert.getSerialNumber();
    }

    /**
     * The octets are read as an unsigned big-endian count of seconds and multiplied by 1000 for
     * milliseconds. For example, bytes 5F 5E 10 00 give hex "5f5e1000", which is 1600000000 s, or
     * 1600000000000 ms. Values that do not fit a positive long make parseLong throw
     * NumberFormatException.
     */
    public Date getValidFrom()
    {
        if(tbsCert.getValidFrom() == null)  {      
            return null;
        }
        else
            return new Date(Long.parseLong(Hex.toHexString(tbsCert.getValidFrom().getOctets()), 16) * 1000);
    }

    /**
     * Decoded the same way as the start date but kept in seconds, with 0 when absent. For example,
     * bytes 01 51 80 give 86400, one day.
     */
    public long getValidDuration()
    {
        if(tbsCert.getValidDuration() == null)  {
            return 0;
        }
        else
            return Long.parseLong(Hex.toHexString(tbsCert.getValidDuration().getOctets()), 16);
    }

    public M2MName getSubject()
    {
        return tbsCert.getSubject();
    }

    public ASN1OctetString getSignature()
    {
        return sig;
    }

    /**
     * Has four outcomes. With no start and no duration it passes. A start later than now throws
     * not-yet-valid. A duration without a start throws expired. Otherwise the certificate expires
     * at start plus duration: a start of 1600000000 s with 86400 s fails after 1600086400 s.
     */
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
    {
        Date from = getValidFrom(), now = new Date();

        if (from != null)
        {
            if (now.before(from))
            {
                throw new CertificateNotYetValidException("Certificate not valid until: [" + from.toString() + "]");
            }
        }

        long validDuration = getValidDuration();
        if(validDuration == 0 && from == null) 
            return;
        
        if (validDuration < 0 || (validDuration != 0 && from == null))
        {
            throw new CertificateExpiredException("Validity Period specified without a start date");
        }

        // From here on `from` is non-null, because both cases where it is null have already
        // returned or thrown. A zero duration skips the expiry test below, which makes a
        // start-only certificate valid with no end.
        Date dateLimit = new Date(from.getTime() + (getValidDuration() * 1000));
        if (validDuration > 0 && now.after(dateLimit))
        {
            throw new CertificateExpiredException("Certificate expired on: [" + dateLimit.toString() + "] duration: " + String.valueOf(validDuration));
        }
    }

    /**
     * Builds the key info from the effective public key algorithm and its parameters. The
     * parameter octets are parsed as DER before use. Returns null when the TBS part has no key,
     * and also when any step throws.
     */
    public SubjectPublicKeyInfo getPubKeyInfo()
    {
        SubjectPublicKeyInfo info = null;

        if (tbsCert.getPubKey() == null)
        {
            return null;
        }

        try
        {
            AlgorithmIdentifier algId = null;

            if (getPKAlgParams() != null)
            {
                ASN1Primitive params = ASN1Primitive.fromByteArray(getPKAlgParams().getOctets());
                algId = new AlgorithmIdentifier(getPubKeyAlgorithm(), params);
            }
            else
            {
                algId = new AlgorithmIdentifier(getPubKeyAlgorithm());
            }
            info = new SubjectPublicKeyInfo(algId, tbsCert.getPubKey().getOctets());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return info;
    }

    /**
     * Uses the key stored by setReconstructedPublicKey if there is one. Otherwise it converts the
     * raw TBS key octets, giving null if there is no key or the conversion fails.
     */
    public PublicKey getPublicKey()
    {
        PublicKey retval = null;

        if (reconstructedPublicKey != null)
        {
            retval = reconstructedPublicKey;
        }
        else if (tbsCert.getPubKey() != null)
        {
            try
            {
                retval = M2MKeyConverter.RawtoBCPubKey(tbsCert.getPubKey().getOctets());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return retval;
    }
    
    /**
     * reconstructPublicKey does not store its result, so callers that want getPublicKey to return
     * it must call this themselves.
     */
    public void setReconstructedPublicKey(PublicKey pubKey)
    {
        this.reconstructedPublicKey = pubKey;
    }
    
    public boolean hasReconstructedPublicKey()
    {
        return reconstructedPublicKey != null;
    }
    
    public byte[] getPriKeyReconstructionData()
    {
        return priKeyReconstructionData;
    }

    /**
     * Returns null at once for a null CA key. Otherwise it re-encodes the TBS part with the
     * effective issuer and CA algorithm, so that values supplied through the setters are part of
     * the data. That encoding and the [1] octets are then passed with the CA key to the ECQV
     * public key extraction.
     */
    public PublicKey reconstructPublicKey(PublicKey caPublicKey) throws IOException
    {
        // This local variable hides the field of the same name, so the field is not updated here.
        PublicKey reconstructedPublicKey = null;

        if (caPublicKey == null)
        {
            return null;
        }
        else
        {	
            ASN1Primitive tbsCertPrim = null;
            M2MTBSCertificateBuilder tbsBuilder = new M2MTBSCertificateBuilder(this.getTBSCertificate());

            // Set the issuer from the certificate
            tbsBuilder.setIssuer(this.getIssuer());

            // Set the CA Algorithm and Algorithm Parameters from the certificate
            tbsBuilder.setCAAlgorithm(this.getCAAlgorithm());
            tbsBuilder.setCAAlgParams(this.getCAAlgParams());

            // Generate the TBSCertificate
            tbsCertPrim = tbsBuilder.generateTBSCertificate().toASN1Primitive();
            // Built the same way as in reconstructPrivateKey and checkSignature, so all three work
            // on identical bytes. An IOException from encoding is thrown before the try block.
            byte[] reconstructionData = tbsCertPrim.getEncoded();

            try
            {
                BCECQV ecqv = new BCECQV(this.getCAAlgorithm(), this.getCAAlgParams());
                // A missing signature causes a NullPointerException here, which the catch below
                // turns into a null result.
                reconstructedPublicKey = ecqv.reconstructionDataPubKeyExtraction(reconstructionData, this.getSignature().getOctets(), caPublicKey);
            }
            catch (Exception ex)
            {
                System.out.println("Caught BCECQV exception: [" + ex.toString() + "]");
                ex.printStackTrace();
            }
        }

        return reconstructedPublicKey;
    }
    
    /**
     * Works like reconstructPublicKey, but the ECQV private key extraction also takes the
     * reconstruction data given at construction and the user's ephemeral private key. Returns null
     * for a null key and on any extraction failure.
     */
    public PrivateKey reconstructPrivateKey(PrivateKey userEphPriKey) throws IOException
    {
        PrivateKey reconstructedPrivateKey = null;

        if (userEphPriKey == null)
        {
            return null;
        }
        else
        {	
            ASN1Primitive tbsCertPrim = null;
            M2MTBSCertificateBuilder tbsBuilder = new M2MTBSCertificateBuilder(this.getTBSCertificate());

            // Set the issuer from the certificate
            tbsBuilder.setIssuer(this.getIssuer());

            // Set the CA Algorithm and Algorithm Parameters from the certificate
            tbsBuilder.setCAAlgorithm(this.getCAAlgorithm());
            tbsBuilder.setCAAlgParams(this.getCAAlgParams());

            // Generate the TBSCertificate
            tbsCertPrim = tbsBuilder.generateTBSCertificate().toASN1Primitive();
            byte[] reconstructionData = tbsCertPrim.getEncoded();

            try
            {
                BCECQV ecqv = new BCECQV(this.getCAAlgorithm(), this.getCAAlgParams());
                reconstructedPrivateKey = ecqv.reconstructionDataPriKeyExtraction(reconstructionData, this.getSignature().getOctets(), this.getPriKeyReconstructionData(), userEphPriKey);
            }
            catch (Exception ex)
            {
                System.out.println("Caught BCECQV exception: [" + ex.toString() + "]");
            }
        }

        return reconstructedPrivateKey;
    }
    
    /**
     * Only the CA algorithm and parameters come from this certificate. The pair is tested through
     * certReception, and any exception gives false.
     */
    public boolean testReconstruction(PublicKey userPubKey, PrivateKey userPriKey)
    {
        boolean retval = false;

        try
        {
            BCECQV ecqv = new BCECQV(this.getCAAlgorithm(), this.getCAAlgParams());
            retval = ecqv.certReception(userPubKey, userPriKey);
        }
        catch (Exception ex)
        {
            System.out.println("Caught BCECQV exception: [" + ex.toString() + "]");
        }
        
        return retval;
    }

    /**
     * A new wrapper is built from the parsed seq on every call, so setter values never appear in
     * the encoding. Returns null if construction throws.
     */
    @Override
    public ASN1Primitive toASN1Primitive()
    {
        DERApplicationSpecific ap = null;
        try
        {
            ap = new DERApplicationSpecific(false, APPLICATION_TAG_NUMBER, this.seq);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return ap;
    }

    /**
     * initVerify must come before update. The signed bytes are the TBS part re-encoded with the
     * effective issuer and CA algorithm, and they are checked against the raw [1] octets.
     */
    private boolean checkSignature(PublicKey publicKey, Signature sig)
    throws CertificateException, NoSuchAlgorithmException, SignatureException, InvalidKeyException, IOException
    {
        sig.initVerify(publicKey);
        M2MTBSCertificateBuilder tbsBuilder = new M2MTBSCertificateBuilder(getTBSCertificate());

        // Set the issuer from the certificate
        tbsBuilder.setIssuer(this.getIssuer());

        // Set the CA Algorithm and Algorithm Parameters from the certificate
        tbsBuilder.setCAAlgorithm(this.getCAAlgorithm());
        tbsBuilder.setCAAlgParams(this.getCAAlgParams());
        sig.update(tbsBuilder.generateTBSCertificate().toASN1Primitive().getEncoded());

        return sig.verify(this.sig.getOctets());
    }

    /**
     * The signature name comes from the CA algorithm through OidSpecs. The Bouncy Castle provider
     * ("BC") is tried first and the default providers second. Any failure to get an instance or to
     * verify yields false.
     */
    public boolean verify(PublicKey key)
    {
        String sigName = OidSpecs.toOidSpecs(getCAAlgorithm()).getBouncyCastleSignatureName();
        Signature sig = null;

        try
        {
            sig = Signature.getInstance(sigName, "BC");
        }
        catch (Exception e)
        {
            // Fall back to the default provider
            try
            {
                sig = Signature.getInstance(sigName);
            }
            catch (Exception ex)
            {
                System.out.println(ex.toString());
                return false;
            }
        }

        try
        {
            return checkSignature(key, sig);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }

        return false;
    }

    /**
     * Base64 decoding happens before any ASN.1 parsing, and the decoded bytes then follow the byte
     * array path.
     */
    public static M2MCertificate parse(String certString)
    {	
    	return M2MCertificate.parse(Base64.decode(certString));
    }

    /**
     * Returns whatever getInstance gives, including null for input it cannot unwrap.
     */
    public static M2MCertificate parse(byte[] certBytes)
    {
        return M2MCertificate.getInstance(certBytes);
    }

    public String toPlainText()
    {
        StringBuffer buf = new StringBuffer();

        this.toPlainText(buf, 0);

        return buf.toString();
    }

    /**
     * Walks seq in its stored order and writes each part one indent level deeper than its parent;
     * returns the same buffer, so calls can be chained.
     */
    public StringBuffer toPlainText(StringBuffer buf, int indent)
    {
        String LINE_SEPARATOR = System.getProperty("line.separator");

        FormattingUtils.indent(buf, indent).append("M2MCertificate [APPLICATION 20] SEQUENCE {").append(LINE_SEPARATOR);

        for (int i = 0; i < seq.size(); i++)
        {
            DERTaggedObject o = (DERTaggedObject) seq.getObjectAt(i);

            switch (o.getTagNo())
            {
                case TBS_CERTIFICATE:
                {
                    if (tbsCert != null)
                    {
                        FormattingUtils.indent(buf, indent + 1).append("[0] tbsCertificate TBSCertificate: ").append(LINE_SEPARATOR);
                        tbsCert.toPlainText(buf, indent + 2);
                    }
                }
                break;
                case CA_CALC_VALUE:
                {
                    try
                    {
                        if (sig != null)
                        {
                            try
                            {
                            	// The [1] octets are tried as a DER SEQUENCE. If they do not
                            	// parse, the catch prints the octet string's own text form
                            	// instead.
                            	ASN1Primitive seqPrim = ASN1Primitive.fromByteArray(sig.getOctets());
                            	ASN1Sequence calcValueSeq = ASN1Sequence.getInstance(seqPrim);
                            		
                            	FormattingUtils.indent(buf, indent + 1).append("[1] cACalcValue OCTET STRING representing: ").append(LINE_SEPARATOR);
                            	FormattingUtils.indent(buf, indent + 2).append("SEQUENCE {").append(LINE_SEPARATOR);
								// Each element is labelled INTEGER whatever its real type, and the
								// hex shows its full encoding, including the tag and length bytes.
								for (int x = 0; x < calcValueSeq.size(); x++)
                            	{
                            		FormattingUtils.indent(buf, indent + 3).append("INTEGER: ").append(Hex.toHexString(calcValueSeq.getObjectAt(x).toASN1Primitive().getEncoded())).append(LINE_SEPARATOR);
                            	}
                            	FormattingUtils.indent(buf, indent + 2).append("}").append(LINE_SEPARATOR);
                            }
                            catch (Exception ex)
                            {
                            	FormattingUtils.indent(buf, indent + 1).append("[1] cACalcValue OCTET STRING: ");
                            	buf.append(sig.toString()).append(LINE_SEPARATOR);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }

        FormattingUtils.indent(buf, indent).append("}").append(LINE_SEPARATOR);
        return buf;
    }
}
