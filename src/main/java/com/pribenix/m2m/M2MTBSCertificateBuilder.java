package com.pribenix.m2m;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Collects the fields of an M2M TBSCertificate and generates it. The setters take the fields
 * either in their encoded form or as plain values.
 */
public class M2MTBSCertificateBuilder
{
    ASN1Integer version;
    ASN1OctetString serialNumber;
    ASN1ObjectIdentifier cAAlgorithm;
    ASN1OctetString cAAlgParams;
    M2MName issuer;
    ASN1OctetString validFrom;
    ASN1OctetString validDuration;
    M2MName subject;
    ASN1ObjectIdentifier pKAlgorithm;
    ASN1OctetString pKAlgParams;
    ASN1OctetString pubKey;
    Extensions extensions;

    public M2MTBSCertificateBuilder()
    {
    }

    /**
     * Starts from every field of an existing TBS certificate.
     */
    public M2MTBSCertificateBuilder(M2MTBSCertificate tbsCert)
    {
        this.version = tbsCert.version;
        this.serialNumber = tbsCert.serialNumber;
        this.cAAlgorithm = tbsCert.cAAlgorithm;
        this.cAAlgParams = tbsCert.cAAlgParams;
        this.issuer = tbsCert.issuer;
        this.validFrom = tbsCert.validFrom;
        this.validDuration = tbsCert.validDuration;
        this.subject = tbsCert.subject;
        this.pKAlgorithm = tbsCert.pKAlgorithm;
        this.pKAlgParams = tbsCert.pKAlgParams;
        this.pubKey = tbsCert.pubKey;
        this.extensions = tbsCert.extensions;
    }

    public void setSerialNumber(ASN1OctetString serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public void setCAAlgorithm(String oid)
    {
        this.cAAlgorithm = (oid == null) ? null : new ASN1ObjectIdentifier(oid);
    }

    public void setCAAlgorithm(ASN1ObjectIdentifier oid)
    {
        this.cAAlgorithm = oid;
    }

    public ASN1ObjectIdentifier getCAAlgorithmOID()
    {
        return cAAlgorithm;
    }

    public void setCAAlgParams(ASN1OctetString params)
    {
        this.cAAlgParams = params;
    }

    public ASN1OctetString getCAAlgParams()
    {
        return cAAlgParams;
    }

    public void setIssuer(M2MName issuer)
    {
        this.issuer = issuer;
    }

    public M2MName getIssuer()
    {
        return issuer;
    }

    /**
     * Stored as the seconds since 1970, big-endian in four bytes (five after 2106).
     */
    public void setValidFrom(Date validFrom)
    {
        this.validFrom = toOctets(validFrom.getTime() / 1000, 4);
    }

    /**
     * Stored as the seconds, big-endian in as few bytes as hold them.
     */
    public void setValidDuration(long validDurationSeconds)
    {
        this.validDuration = toOctets(validDurationSeconds, 1);
    }

    public void setSubject(M2MName subject)
    {
        this.subject = subject;
    }

    public void setPubKeyAlgorithm(String oid)
    {
        this.pKAlgorithm = new ASN1ObjectIdentifier(oid);
    }

    /**
     * The algorithm, its parameters (their DER encoding) and the key bits of the info.
     */
    public void setSubjectPublicKeyInfo(SubjectPublicKeyInfo info)
    {
        this.pKAlgorithm = info.getAlgorithm().getAlgorithm();
        ASN1Encodable params = info.getAlgorithm().getParameters();
        try
        {
            this.pKAlgParams = (params == null) ? null : new DEROctetString(params);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("cannot encode public key parameters: " + e.getMessage());
        }
        setSubjectPublicKey(info);
    }

    /**
     * Only the key bits of the info.
     */
    public void setSubjectPublicKey(SubjectPublicKeyInfo info)
    {
        this.pubKey = new DEROctetString(info.getPublicKeyData().getBytes());
    }

    public void clearSubjectPublicKey()
    {
        this.pubKey = null;
    }

    public void setPublicKey(ASN1OctetString pubKey)
    {
        this.pubKey = pubKey;
    }

    public ASN1OctetString getPublicKey()
    {
        return pubKey;
    }

    public void setExtensions(Extensions extensions)
    {
        this.extensions = extensions;
    }

    /**
     * Keeps the two fields every certificate needs, serialNumber and subject, and clears the
     * rest.
     */
    public void setMinimumFields()
    {
        version = null;
        cAAlgorithm = null;
        cAAlgParams = null;
        issuer = null;
        validFrom = null;
        validDuration = null;
        pKAlgorithm = null;
        pKAlgParams = null;
        pubKey = null;
        extensions = null;
    }

    public M2MTBSCertificate generateTBSCertificate()
    {
        M2MTBSCertificate tbsCert = new M2MTBSCertificate();

        tbsCert.version = version;
        tbsCert.serialNumber = serialNumber;
        tbsCert.cAAlgorithm = cAAlgorithm;
        tbsCert.cAAlgParams = cAAlgParams;
        tbsCert.issuer = issuer;
        tbsCert.validFrom = validFrom;
        tbsCert.validDuration = validDuration;
        tbsCert.subject = subject;
        tbsCert.pKAlgorithm = pKAlgorithm;
        tbsCert.pKAlgParams = pKAlgParams;
        tbsCert.pubKey = pubKey;
        tbsCert.extensions = extensions;

        return tbsCert;
    }

    /**
     * Unsigned big-endian octets, at least minLength long: e.g. 86400 with minLength 1 gives
     * 01 51 80.
     */
    private static DEROctetString toOctets(long value, int minLength)
    {
        byte[] bytes = BigInteger.valueOf(value).toByteArray();
        // BigInteger adds a leading zero byte when the top bit is set; the field has no sign.
        int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
        int len = bytes.length - start;
        byte[] octets = new byte[Math.max(minLength, len)];
        System.arraycopy(bytes, start, octets, octets.length - len, len);
        return new DEROctetString(octets);
    }
}
