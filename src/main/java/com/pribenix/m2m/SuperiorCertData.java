package com.pribenix.m2m;

import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;

/**
 * What a verified certificate hands down to the certificate below it in a chain: its public
 * key, its subject (the issuer of the next certificate) and its public-key algorithm and
 * parameters (the CA algorithm of the next certificate when that one omits it).
 */
public class SuperiorCertData
{
    private PublicKey publicKey;
    private M2MName subject;
    private ASN1ObjectIdentifier pubKeyAlgorithm;
    private ASN1OctetString pKAlgParams;

    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    public M2MName getSubject()
    {
        return subject;
    }

    public void setSubject(M2MName subject)
    {
        this.subject = subject;
    }

    public ASN1ObjectIdentifier getPubKeyAlgorithm()
    {
        return pubKeyAlgorithm;
    }

    public void setPubKeyAlgorithm(ASN1ObjectIdentifier pubKeyAlgorithm)
    {
        this.pubKeyAlgorithm = pubKeyAlgorithm;
    }

    public ASN1OctetString getPKAlgParams()
    {
        return pKAlgParams;
    }

    public void setPKAlgParams(ASN1OctetString pKAlgParams)
    {
        this.pKAlgParams = pKAlgParams;
    }
}
