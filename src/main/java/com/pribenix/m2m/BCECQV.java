package com.pribenix.m2m;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Class that can generate ECQV Certificate reconstruction data and
 * reconstruct keys from that information. The class uses the BouncyCastle
 * elliptic curve library.
 *
 */
public class BCECQV {

    /**
     * Name of the BouncyCastle provider; keys and digests come from it.
     */
    private static final String BC                      = BouncyCastleProvider.PROVIDER_NAME;
    /**
     * Each method feeds identifyingInfo and the point into md, then calls digest(), which resets
     * it. One instance must not serve two calls at once.
     */
    MessageDigest md;
    ECParameterSpec params;
    AlgorithmIdentifier algId;

    /**
     * Constructs an ECQV object with OID value for the curve specs and digest
     * This constructor should be used when ECQV is used with a certificate
     * 
     * @param pKAlgOID public key algorithm OID
     * @param pKParams public key parameters (not used)
     * @exception IllegalArgumentException If the input parameters are bad
     * @exception UnsupportedOperationException if unable to handle input curve
     * @exception NoSuchAlgorithmException If Exception generating class
     * @exception NoSuchProviderException If Exception in generating class
     */
    public BCECQV( ASN1ObjectIdentifier pKAlgOID, ASN1OctetString pKParams )
                                            throws IllegalArgumentException, 
                        UnsupportedOperationException, NoSuchAlgorithmException,
                                               NoSuchProviderException
    {
        
        this(pKAlgOID.getId(),pKParams);
    }


    /**
     * Constructs an ECQV object with OID value for the curve specs and digest
     * This constructor should be used when ECQV is used with a certificate
     * 
     * @param pKAlgOID public key algorithm OID (as a string)
     * @param pKParams public key parameters (not used)
     * @exception IllegalArgumentException If the input parameters are bad
     * @exception UnsupportedOperationException if unable to handle input curve
     * @exception NoSuchAlgorithmException If Exception generating class
     * @exception NoSuchProviderException If Exception in generating class
     */
    public BCECQV( String pKAlgOID, ASN1OctetString pKParams )
                                            throws IllegalArgumentException, 
                        UnsupportedOperationException, NoSuchAlgorithmException,
                                               NoSuchProviderException
    {   
        if (pKAlgOID ==null)
            throw new IllegalArgumentException("Missing pKAlgorithm OID");
        
        OidSpecs oidSpec = OidSpecs.toOidSpecs(pKAlgOID);
        // Only OIDs whose spec has sig type "IMPLICIT" are accepted. An unknown OID (null spec) is
        // rejected the same way.
        if (oidSpec ==null || !oidSpec.getSigType().equals(M2MCertificate.SIG_TYPE_IMPLICIT))
            throw new UnsupportedOperationException
            ("BCECQV can only be used with Implicit signature types");
        

        // The curve OID becomes named-curve parameters. algId, id-ecPublicKey with that curve, is
        // used to encode every key this class returns.
        X962Parameters x9params = new X962Parameters(oidSpec.getKeySecOid()); 
        
        md = MessageDigest.getInstance(oidSpec.getDigest(), BC);
        params = ECNamedCurveTable.getParameterSpec(oidSpec.getCurve());
        algId = new AlgorithmIdentifier
                        (X9ObjectIdentifiers.id_ecPublicKey,x9params.toASN1Primitive());
        
    }

    /**
     * Constructs an ECQV object from the given curve parameters, algorithm
     * identifier and digest.
     * 
     * @param params curve parameters
     * @param algId algorithm identifier of the keys
     * @param md digest used to compute e
     */
    public BCECQV(ECParameterSpec params, AlgorithmIdentifier algId, MessageDigest md) {

        this.md = md;
        this.algId = algId;
        this.params = params;
    }


    /**
     * Converts an ANSI X9.62 formatted Octet String into a BigInteger
     */
    private BigInteger octetStringToInteger( byte[] os ) throws IOException
    {

        // A zero byte is prepended so the value always reads as non-negative. Example: {0xFF}
        // gives 255, not -1.
        int osLen = os.length;
        byte [] osSigned = new byte[osLen+1];
        System.arraycopy(os, 0, osSigned, 1, osLen);
        return new BigInteger(osSigned); 
    }


    /**
     * Converts a BigInteger to an octet string, padding value to the max size of
     * the modulus for cryptographic safety.  It will throw an exception if 
     * the integer is greater than the modulus
     */
    private byte[] integerToOctetString( BigInteger r, BigInteger modulus )
                                                         throws IOException {

        int padLength = 0;
        // Example: a 256-bit n with its top bit set gives 33 bytes with a leading 0, so modulusLen
        // becomes 32. An r of 31 bytes gets one leading zero byte, and an r of 33 bytes has its
        // sign byte dropped.
        byte[] modulusBytes = modulus.toByteArray();
        int modulusLen, rLen, rMSB;
        modulusLen = modulusBytes.length;

        byte[] rBytes = r.toByteArray();
        rLen = rBytes.length;
        rMSB = rBytes[0] & 0xff;

        /*
         *  BigInteger needs an extra byte to convey signedness, so
         *  added preceding 0 byte is correctly unused
         */
        if (modulusBytes[0] == 0) modulusLen -=1;

        // Only byte length is checked here. The r from genReconstructionData is already reduced
        // mod n.
        if ( (rLen == (modulusLen + 1) && (rMSB != 0)) || 
                 (rLen > (modulusLen +1)))
            throw new IOException("Integer value is larger than modulus");

        byte[] rUnsigned = new byte[modulusLen];

        /*
         * Pad with leading zeros as necessary
         */
        int rOffset = rLen > modulusLen ? (rLen - modulusLen ) : 0;
        padLength =  modulusLen > rLen ? (modulusLen -rLen) : 0;
        int copyLen = modulusLen > rLen ? rLen : modulusLen;

        System.arraycopy(rBytes, rOffset,
                         rUnsigned, padLength, copyLen);
        return rUnsigned;
    }


    /**
     * This method generates private and public reconstruction data from
     * an identifying piece of data (e.g. a certificate description), the
     * ephemeral public key of a recipient and the private key of the CA. The reconstruction
     * data is used later to generate a private key for an end user.
     * 
     */
    public ECQVReconstructionData genReconstructionData( byte [] identifyingInfo,
            PublicKey ephUserPubKey, PrivateKey dCA  )
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            NoSuchProviderException, IOException {

        // Both keys must be BouncyCastle EC keys, or these casts throw ClassCastException.
        BCECPublicKey userEphPub        = (BCECPublicKey) ephUserPubKey;
        BCECPrivateKey caPri            = (BCECPrivateKey) dCA;

        BigInteger e, n, r;


        n           = params.getN();

        BCECPrivateKey caEphPri;
        ECPoint p;
        byte[] reconstructionPoint;

        do {
            // A fresh CA ephemeral key pair k, kG is drawn on each pass.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("ECDSA", BC);
            keyGen.initialize(params, new SecureRandom());

            KeyPair caEphPair = keyGen.generateKeyPair();
            caEphPri = (BCECPrivateKey) caEphPair.getPrivate();
            BCECPublicKey caEphPub = (BCECPublicKey) caEphPair.getPublic();


            //(Pu.x, Pu.y) = Q
            p = userEphPub.getQ().add(caEphPub.getQ());

            //compressed point in octet string
            //OS2ECP(P),R
            reconstructionPoint = p.getEncoded(true);

            // (REC_i ||Implicit-Certifying Info_i)
            int b;
            // The hash input is identifyingInfo followed by the compressed point P. Both
            // extraction methods must hash in the same order, or e differs.
            ByteArrayInputStream in = new ByteArrayInputStream(identifyingInfo);
            while ((b = in.read()) != -1) md.update((byte)b);
            ByteArrayInputStream reconstructionPointIn =
                    new ByteArrayInputStream(reconstructionPoint);
            while ((b = reconstructionPointIn.read()) != -1) md.update( (byte) b);
            byte[] digest = md.digest();


            // e is the leftmost bits of the hash (see calculateE), reduced mod n.
            e = calculateE(n, digest).mod(n);


        } while ( p.multiply(e).add(params.getG().multiply(caPri.getD())).equals(BigInteger.ONE) );


        // r = e*k + dCA mod n, where k is the CA ephemeral private key.
        r = (e.multiply(caEphPri.getD())).add(caPri.getD()).mod(n);


        // The private data is r left-padded to the byte length of n.
        return new ECQVReconstructionData(reconstructionPoint,integerToOctetString(r,n));
    }

    /**
     * This method is used to generate a public key from public reconstruction
     * data. The reconstruction data, public and private, can be
     * obtained from calling:
     * genReconstructionData(byte [] identifyingInfo,
                                          PublicKey ephUserPubKey,
                                          PrivateKey dCA)
     *   
     * @param identifyingInfo This is the same identifyingInfo that was
     *   used to generate the cert reconstructionInfo
     * @param reconstructionPoint The pubReconstruction data
     * @param QCA The public key of the CA that generated the reconstruction data
     * @return the public key, which is the reconstructed data
     */

    public PublicKey reconstructionDataPubKeyExtraction (
            byte [] identifyingInfo,
            byte [] reconstructionPoint,
            PublicKey QCA ) throws IOException {

        // The reconstruction point must be a valid point encoding on this class's curve.
        SubjectPublicKeyInfo rPointInfo = new SubjectPublicKeyInfo(
                algId,reconstructionPoint);
        BCECPublicKey rPointKey =
                (BCECPublicKey) BouncyCastleProvider.getPublicKey(rPointInfo);
        ECPoint rpoint = rPointKey.getQ();
        BigInteger e, n;

        n = params.getN();

        BCECPublicKey caPointKey = (BCECPublicKey) QCA;
        ECPoint capoint = caPointKey.getQ();

        //Convert REC_u||Implicit-CertifyingInfo_u to bit sequence
        //in order to generate e_u

        int b;
        // Same hash input order as in genReconstructionData.
        ByteArrayInputStream in = new ByteArrayInputStream(identifyingInfo);
        while ((b = in.read()) != -1) md.update((byte)b);
        ByteArrayInputStream reconstructionPointIn =
                new ByteArrayInputStream(reconstructionPoint);

        while ((b = reconstructionPointIn.read()) != -1)
            md.update((byte)b);

        // calculated digest, Hash(REC_u||Implicit-CertifyingInfo_u)
        byte[]  digest = md.digest();

        //calculate e_u
        e = calculateE(n,digest).mod(n);

        // Qu = e*P + QCA.
        ECPoint qu = rpoint.multiply(e).add(capoint);

        SubjectPublicKeyInfo userKeyInfo = new
                SubjectPublicKeyInfo(algId,qu.getEncoded());

        return BouncyCastleProvider.getPublicKey(userKeyInfo);
    }

    /**
     * This method is used to generate a private key from private
     * reconstruction data. The reconstruction data, public and private, can be
     * obtained from calling:
     * genReconstructionData(byte [] identifyingInfo,
                                          PublicKey ephUserPubKey,
                                          PrivateKey dCA )
     * 
     * @param identifyingInfo - This is the identifying info that was
     * passed into the reconstruction creation
     * @param reconstructionPoint Implicit Certifying Info.
     *  This is the is the first reconstructionPoint that is
     *  generated from genReconstructionData
     * @param priReconstructionData - The Private ReconstructionData
     * This can be obtained from the genReconstructionData method,
     * or from calling getPriReconstructionData() on
     * the reconstruction data object
     * @param ephUserPriKey - The Ephemeral private key of the user
     * @return the private key, which is the reconstructed data
     */
    public PrivateKey reconstructionDataPriKeyExtraction (
            byte [] identifyingInfo,
            byte [] reconstructionPoint,
            byte [] priReconstructionData,
            PrivateKey ephUserPriKey) throws IOException {

        BCECPrivateKey kU = (BCECPrivateKey) ephUserPriKey;
        BigInteger e, r, du;

        BigInteger n   = params.getN();

        //Convert REC_u||Implicit-CertifyingInfo_u to bit sequence
        //in order to generate e_u

        int b;
        ByteArrayInputStream in = new ByteArrayInputStream(identifyingInfo);
        while ((b = in.read()) != -1) md.update((byte) b);
        ByteArrayInputStream reconstructionPointIn =
                new ByteArrayInputStream(reconstructionPoint);

        while ((b = reconstructionPointIn.read()) != -1)
            md.update( (byte) b);

        // calculated digest, Hash(REC_u||Implicit-CertifyingInfo_u)
        byte[]  digest = md.digest();

        //calculate e_u
        e = calculateE(n,digest).mod(n);


        // priReconstructionData is read as an unsigned integer.
        r =  octetStringToInteger(priReconstructionData);

        // r must lie below n; r equal to n is rejected too.
        if  ( n.compareTo(r) != +1)
            throw new IOException("Octet String value is larger than modulus");

        // du = r + e*kU mod n. Then du*G = e*(kU*G + k*G) + dCA*G = e*P + QCA, which is the public
        // key from reconstructionDataPubKeyExtraction.
        du = r.add(e.multiply(kU.getD())).mod(n);

        PrivateKeyInfo info = new PrivateKeyInfo(
                algId,new DERInteger(du.toByteArray()) );

        return BouncyCastleProvider.getPrivateKey(info);

    }


    /**
     * method to perform certificate reception.
     * Verify the derived public key corresponding to the derived private key
     *
     * @param derivedPubKey public key reconstructed for the end user
     * @param derivedPriKey private key reconstructed for the end user
     * @return true if check succeeds and false otherwise
     */
    public boolean certReception( PublicKey derivedPubKey, PrivateKey derivedPriKey  ) {

        ECPoint g = params.getG();

        BCECPublicKey pubKey = (BCECPublicKey) derivedPubKey;
        BCECPrivateKey priKey = (BCECPrivateKey) derivedPriKey;

        ECPoint qU = pubKey.getQ();

        // True only when the reconstructed public point equals du*G.
        return qU.equals(g.multiply(priKey.getD()));

    }


    private BigInteger calculateE( BigInteger n, byte[] message ) {

        // Example: a 256-bit n gives log2n 255. A SHA-256 digest of 256 bits is shifted right by
        // 1, keeping its leftmost 255 bits. A digest of at most log2n bits is used whole.
        int log2n = n.bitLength()  - 1;
        int messageBitLength = message.length * 8;

        BigInteger e;

        if (log2n >= messageBitLength) e = new BigInteger(1, message);

        else {

            BigInteger trunc = new BigInteger(1, message);
            e = trunc.shiftRight(messageBitLength - log2n);
        }

        return e;

    }


}
