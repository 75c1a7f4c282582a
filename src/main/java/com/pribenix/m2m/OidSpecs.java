/*
 * Maps each algorithm OID string of an M2M certificate to the facts needed to check or make its
 * signature. Lookup goes through toOidSpecs, which scans the entries in declaration order. The
 * getters then return the stored values unchanged. Each entry is fixed at construction and holds
 * no other state.
 */
package com.pribenix.m2m;

import static com.pribenix.m2m.M2MCertificate.*;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;

/**
 * What each algorithm OID of an M2M certificate stands for: its signature type, the JCA digest,
 * the curve (name and OID) and the BouncyCastle signature algorithm name. The TP_ and NFC_
 * families name the same algorithms.
 */
public enum OidSpecs
{
    /**
     * Each family lists ECDSA and then ECQV for the four smaller curves, then RSA, then ECDSA/ECQV
     * pairs for secp256r1, secp384r1 and secp521r1. The digest grows with the curve: SHA-256 up to
     * secp256r1 and for RSA, SHA-384 with secp384r1, and SHA-512 with secp521r1.
     */
    TP_ECDSA_SHA256_SECP192R1(M2MCertificate.TP_ECDSA_SHA256_SECP192R1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECP192R1, SECObjectIdentifiers.secp192r1, "SHA256withECDSA"),
    TP_ECDSA_SHA256_SECP224R1(M2MCertificate.TP_ECDSA_SHA256_SECP224R1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECP224R1, SECObjectIdentifiers.secp224r1, "SHA256withECDSA"),
    TP_ECDSA_SHA256_SECT233K1(M2MCertificate.TP_ECDSA_SHA256_SECT233K1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECT233K1, SECObjectIdentifiers.sect233k1, "SHA256withECDSA"),
    TP_ECDSA_SHA256_SECT233R1(M2MCertificate.TP_ECDSA_SHA256_SECT233R1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECT233R1, SECObjectIdentifiers.sect233r1, "SHA256withECDSA"),
    /**
     * ECQV entries carry SIG_TYPE_IMPLICIT but use the same ECDSA signature name as their ECDSA
     * twins, so only getSigType tells the two apart.
     */
    TP_ECQV_SHA256_SECP192R1(M2MCertificate.TP_ECQV_SHA256_SECP192R1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECP192R1, SECObjectIdentifiers.secp192r1, "SHA256withECDSA"),
    TP_ECQV_SHA256_SECP224R1(M2MCertificate.TP_ECQV_SHA256_SECP224R1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECP224R1, SECObjectIdentifiers.secp224r1, "SHA256withECDSA"),
    TP_ECQV_SHA256_SECT233K1(M2MCertificate.TP_ECQV_SHA256_SECT233K1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECT233K1, SECObjectIdentifiers.sect233k1, "SHA256withECDSA"),
    TP_ECQV_SHA256_SECT233R1(M2MCertificate.TP_ECQV_SHA256_SECT233R1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECT233R1, SECObjectIdentifiers.sect233r1, "SHA256withECDSA"),
    /**
     * RSA entries have no curve, so getCurve and getKeySecOid return null for them.
     */
    TP_RSA_SHA256_RSA(M2MCertificate.TP_RSA_SHA256_RSA, SIG_TYPE_RSA, DIGEST_SHA256, null, null, "SHA256withRSA"),
    TP_ECDSA_SHA256_SECP256R1(M2MCertificate.TP_ECDSA_SHA256_SECP256R1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECP256R1, SECObjectIdentifiers.secp256r1, "SHA256withECDSA"),
    TP_ECQV_SHA256_SECP256R1(M2MCertificate.TP_ECQV_SHA256_SECP256R1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECP256R1, SECObjectIdentifiers.secp256r1, "SHA256withECDSA"),
    TP_ECDSA_SHA384_SECP384R1(M2MCertificate.TP_ECDSA_SHA384_SECP384R1, SIG_TYPE_ECDSA, DIGEST_SHA384, CURVE_SECP384R1, SECObjectIdentifiers.secp384r1, "SHA384withECDSA"),
    TP_ECQV_SHA384_SECP384R1(M2MCertificate.TP_ECQV_SHA384_SECP384R1, SIG_TYPE_IMPLICIT, DIGEST_SHA384, CURVE_SECP384R1, SECObjectIdentifiers.secp384r1, "SHA384withECDSA"),
    TP_ECDSA_SHA512_SECP521R1(M2MCertificate.TP_ECDSA_SHA512_SECP521R1, SIG_TYPE_ECDSA, DIGEST_SHA512, CURVE_SECP521R1, SECObjectIdentifiers.secp521r1, "SHA512withECDSA"),
    TP_ECQV_SHA512_SECP521R1(M2MCertificate.TP_ECQV_SHA512_SECP521R1, SIG_TYPE_IMPLICIT, DIGEST_SHA512, CURVE_SECP521R1, SECObjectIdentifiers.secp521r1, "SHA512withECDSA"),
    /**
     * The NFC family repeats the TP rows one for one; only the OID constant differs.
     */
    NFC_ECDSA_SHA256_SECP192R1(M2MCertificate.NFC_ECDSA_SHA256_SECP192R1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECP192R1, SECObjectIdentifiers.secp192r1, "SHA256withECDSA"),
    NFC_ECDSA_SHA256_SECP224R1(M2MCertificate.NFC_ECDSA_SHA256_SECP224R1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECP224R1, SECObjectIdentifiers.secp224r1, "SHA256withECDSA"),
    NFC_ECDSA_SHA256_SECT233K1(M2MCertificate.NFC_ECDSA_SHA256_SECT233K1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECT233K1, SECObjectIdentifiers.sect233k1, "SHA256withECDSA"),
    NFC_ECDSA_SHA256_SECT233R1(M2MCertificate.NFC_ECDSA_SHA256_SECT233R1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECT233R1, SECObjectIdentifiers.sect233r1, "SHA256withECDSA"),
    NFC_ECQV_SHA256_SECP192R1(M2MCertificate.NFC_ECQV_SHA256_SECP192R1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECP192R1, SECObjectIdentifiers.secp192r1, "SHA256withECDSA"),
    NFC_ECQV_SHA256_SECP224R1(M2MCertificate.NFC_ECQV_SHA256_SECP224R1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECP224R1, SECObjectIdentifiers.secp224r1, "SHA256withECDSA"),
    NFC_ECQV_SHA256_SECT233K1(M2MCertificate.NFC_ECQV_SHA256_SECT233K1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECT233K1, SECObjectIdentifiers.sect233k1, "SHA256withECDSA"),
    NFC_ECQV_SHA256_SECT233R1(M2MCertificate.NFC_ECQV_SHA256_SECT233R1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECT233R1, SECObjectIdentifiers.sect233r1, "SHA256withECDSA"),
    NFC_RSA_SHA256_RSA(M2MCertificate.NFC_RSA_SHA256_RSA, SIG_TYPE_RSA, DIGEST_SHA256, null, null, "SHA256withRSA"),
    NFC_ECDSA_SHA256_SECP256R1(M2MCertificate.NFC_ECDSA_SHA256_SECP256R1, SIG_TYPE_ECDSA, DIGEST_SHA256, CURVE_SECP256R1, SECObjectIdentifiers.secp256r1, "SHA256withECDSA"),
    NFC_ECQV_SHA256_SECP256R1(M2MCertificate.NFC_ECQV_SHA256_SECP256R1, SIG_TYPE_IMPLICIT, DIGEST_SHA256, CURVE_SECP256R1, SECObjectIdentifiers.secp256r1, "SHA256withECDSA"),
    NFC_ECDSA_SHA384_SECP384R1(M2MCertificate.NFC_ECDSA_SHA384_SECP384R1, SIG_TYPE_ECDSA, DIGEST_SHA384, CURVE_SECP384R1, SECObjectIdentifiers.secp384r1, "SHA384withECDSA"),
    NFC_ECQV_SHA384_SECP384R1(M2MCertificate.NFC_ECQV_SHA384_SECP384R1, SIG_TYPE_IMPLICIT, DIGEST_SHA384, CURVE_SECP384R1, SECObjectIdentifiers.secp384r1, "SHA384withECDSA"),
    NFC_ECDSA_SHA512_SECP521R1(M2MCertificate.NFC_ECDSA_SHA512_SECP521R1, SIG_TYPE_ECDSA, DIGEST_SHA512, CURVE_SECP521R1, SECObjectIdentifiers.secp521r1, "SHA512withECDSA"),
    NFC_ECQV_SHA512_SECP521R1(M2MCertificate.NFC_ECQV_SHA512_SECP521R1, SIG_TYPE_IMPLICIT, DIGEST_SHA512, CURVE_SECP521R1, SECObjectIdentifiers.secp521r1, "SHA512withECDSA");

    /**
     * Compared with ASN1ObjectIdentifier.getId() by the ASN.1 overload of toOidSpecs, so it must
     * be in that dotted form for that lookup to find it.
     */
    private final String oid;
    /**
     * sigType and digest hold M2MCertificate constants. curve and keySecOid name the same curve
     * twice: once in the name form that ECNamedCurveTable looks up, and once as its SEC OID. Both
     * are null only for RSA.
     */
    private final String sigType;
    private final String digest;
    private final String curve;
    private final ASN1ObjectIdentifier keySecOid;
    /**
     * The algorithm name as the BouncyCastle provider knows it, for example SHA384withECDSA.
     */
    private final String bouncyCastleSignatureName;

    private OidSpecs(String oid, String sigType, String digest, String curve, ASN1ObjectIdentifier keySecOid, String bouncyCastleSignatureName)
    {
        this.oid = oid;
        this.sigType = sigType;
        this.digest = digest;
        this.curve = curve;
        this.keySecOid = keySecOid;
        this.bouncyCastleSignatureName = bouncyCastleSignatureName;
    }

    /**
     * @return the entry for the OID, or null for an OID not listed
     */
    public static OidSpecs toOidSpecs(String oid)
    {
        // Linear scan over all 30 entries: the first entry whose OID equals the argument wins. An
        // unknown OID gives null rather than an exception, so the caller gets null to test.
        for (OidSpecs spec : values())
        {
            if (spec.oid.equals(oid))
                return spec;
        }
        return null;
    }

    /**
     * A null identifier gives null; otherwise the lookup uses the identifier's dotted string from
     * getId.
     */
    public static OidSpecs toOidSpecs(ASN1ObjectIdentifier oid)
    {
        return (oid == null) ? null : toOidSpecs(oid.getId());
    }

    /**
     * @return SIG_TYPE_ECDSA, SIG_TYPE_RSA or SIG_TYPE_IMPLICIT (ECQV)
     */
    public String getSigType()
    {
        return sigType;
    }

    /**
     * @return the JCA message digest name, e.g. SHA-256
     */
    public String getDigest()
    {
        return digest;
    }

    /**
     * @return the curve name, e.g. secp256r1; null for RSA
     */
    public String getCurve()
    {
        return curve;
    }

    /**
     * @return the curve OID; null for RSA
     */
    public ASN1ObjectIdentifier getKeySecOid()
    {
        return keySecOid;
    }

    public String getBouncyCastleSignatureName()
    {
        return bouncyCastleSignatureName;
    }
}
