/*
 * Decodes, holds and re-encodes the to-be-signed part of an M2M certificate. The private
 * constructor reads a sequence of implicitly tagged fields, in any order, into one field per tag.
 * toASN1Primitive writes the present fields back in ascending tag order, and toPlainText prints
 * them with hex values and decoded times. The fields have package access so that
 * M2MTBSCertificateBuilder can copy them out and fill a fresh instance made by the no-argument
 * constructor. The getters return the fields as stored, with null for each absent one.
 */
package com.pribenix.m2m;

import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.util.encoders.Hex;

/**
 * The TBSCertificate object of an M2M certificate. Every field is implicitly tagged.
 * <pre>
 * TBSCertificate ::= SEQUENCE {
 *      version          [0]  INTEGER { v1(0) } DEFAULT v1,
 *      serialNumber     [1]  OCTET STRING (SIZE (1..20)),
 *      cAAlgorithm      [2]  OBJECT IDENTIFIER OPTIONAL,
 *      cAAlgParams      [3]  OCTET STRING OPTIONAL,
 *      issuer           [4]  Name OPTIONAL,
 *      validFrom        [5]  OCTET STRING (SIZE (4..5)) OPTIONAL,  -- seconds since 1970
 *      validDuration    [6]  OCTET STRING (SIZE (1..4)) OPTIONAL,  -- seconds
 *      subject          [7]  Name,
 *      pKAlgorithm      [8]  OBJECT IDENTIFIER OPTIONAL,
 *      pKAlgParams      [9]  OCTET STRING OPTIONAL,
 *      pubKey           [10] OCTET STRING OPTIONAL,
 *      x509extensions   [21] Extensions OPTIONAL
 * }
 * </pre>
 * It encodes as a universal SEQUENCE; the certificate carries it implicitly tagged [0], and
 * signatures and reconstruction data are computed over the SEQUENCE form.
 */
public class M2MTBSCertificate extends ASN1Object
{
    /**
     * Context tag numbers, one per field. The constructor dispatches on them and toASN1Primitive
     * uses them to tag the fields again. Tags 11 to 20 have no constant, so the constructor
     * rejects them.
     */
    private static final int VERSION = 0;
    private static final int SERIAL_NUMBER = 1;
    private static final int CA_ALGORITHM = 2;
    private static final int CA_ALG_PARAMS = 3;
    private static final int ISSUER = 4;
    private static final int VALID_FROM = 5;
    private static final int VALID_DURATION = 6;
    private static final int SUBJECT = 7;
    private static final int PK_ALGORITHM = 8;
    private static final int PK_ALG_PARAMS = 9;
    private static final int PUB_KEY = 10;
    private static final int X509_EXTENSIONS = 21;

    // Package access: M2MTBSCertificateBuilder fills and copies these.
    ASN1Integer version;
    /**
     * Each field stays null when its tag is absent; toASN1Primitive and toPlainText skip null
     * fields.
     */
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

    /**
     * explicit is passed on to ASN1Sequence.getInstance. Use false when the [0] tag replaced the
     * SEQUENCE tag, as in the certificate, and true when the [0] wraps a complete SEQUENCE.
     */
    public static M2MTBSCertificate getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        return new M2MTBSCertificate(ASN1Sequence.getInstance(obj, explicit));
    }

    /**
     * All fields start null, so until the builder sets them this encodes as an empty SEQUENCE.
     */
    M2MTBSCertificate()
    {
    }

    private M2MTBSCertificate(ASN1Sequence seq)
    {
        // Fields may arrive in any order. If a tag repeats, the later value overwrites the earlier
        // one, so only the later one is re-encoded.
        for (int i = 0; i < seq.size(); i++)
        {
            ASN1TaggedObject o = ASN1TaggedObject.getInstance(seq.getObjectAt(i));

            switch (o.getTagNo())
            {
                case VERSION:
                    version = ASN1Integer.getInstance(o, false);
                    break;
                case SERIAL_NUMBER:
                    serialNumber = ASN1OctetString.getInstance(o, false);
                    break;
                case CA_ALGORITHM:
                    cAAlgorithm = ASN1ObjectIdentifier.getInstance(o, false);
                    break;
                case CA_ALG_PARAMS:
                    cAAlgParams = ASN1OctetString.getInstance(o, false);
                    break;
                case ISSUER:
                    // The [4] tag replaces the Name's SEQUENCE tag, so the field is read back as
                    // an implicitly tagged sequence and then checked by M2MName.getInstance.
                    issuer = M2MName.getInstance(ASN1Sequence.getInstance(o, false));
                    break;
                case VALID_FROM:
                    validFrom = ASN1OctetString.getInstance(o, false);
                    break;
                case VALID_DURATION:
                    validDuration = ASN1OctetString.getInstance(o, false);
                    break;
                case SUBJECT:
                    subject = M2MName.getInstance(ASN1Sequence.getInstance(o, false));
                    break;
                case PK_ALGORITHM:
                    pKAlgorithm = ASN1ObjectIdentifier.getInstance(o, false);
                    break;
                case PK_ALG_PARAMS:
                    pKAlgParams = ASN1OctetString.getInstance(o, false);
                    break;
                case PUB_KEY:
                    pubKey = ASN1OctetString.getInstance(o, false);
                    break;
                case X509_EXTENSIONS:
                    extensions = Extensions.getInstance(o, false);
                    break;
                default:
                    // A field this class can't hold would be lost on re-encoding, and with it
                    // every signature over the certificate.
                    throw new IllegalArgumentException("Unsupported TBSCertificate field: [" + o.getTagNo() + "]");
            }
        }
    }

    public ASN1Integer getVersion()
    {
        return version;
    }

    /**
     * The version is v1 (0) when absent.
     */
    public int getVersionNumber()
    {
        // An absent version and an INTEGER 0 both give 0. intValue keeps only the low 32 bits of a
        // larger value.
        return (version == null) ? 0 : version.getValue().intValue();
    }

    public ASN1OctetString getSerialNumber()
    {
        return serialNumber;
    }

    public ASN1ObjectIdentifier getCAAlgorithm()
    {
        return cAAlgorithm;
    }

    public ASN1OctetString getCAAlgParams()
    {
        return cAAlgParams;
    }

    public M2MName getIssuer()
    {
        return issuer;
    }

    public ASN1OctetString getValidFrom()
    {
        return validFrom;
    }

    public ASN1OctetString getValidDuration()
    {
        return validDuration;
    }

    public M2MName getSubject()
    {
        return subject;
    }

    public ASN1ObjectIdentifier getPubKeyAlgorithm()
    {
        return pKAlgorithm;
    }

    public ASN1OctetString getPKAlgParams()
    {
        return pKAlgParams;
    }

    public ASN1OctetString getPubKey()
    {
        return pubKey;
    }

    private static void add(ASN1EncodableVector v, int tagNo, ASN1Encodable field)
    {
        // Null fields are left out entirely, which is how OPTIONAL and DEFAULT fields drop out of
        // the encoding. Present fields get an implicit context tag.
        if (field != null)
            v.add(new DERTaggedObject(false, tagNo, field));
    }

    /**
     * Every field present, in tag order, as a universal SEQUENCE.
     */
    @Override
    public ASN1Primitive toASN1Primitive()
    {
        // Fields are added in ascending tag order whatever order they were parsed in, so an input
        // with fields out of order does not re-encode to its own bytes.
        ASN1EncodableVector v = new ASN1EncodableVector();

        add(v, VERSION, version);
        add(v, SERIAL_NUMBER, serialNumber);
        add(v, CA_ALGORITHM, cAAlgorithm);
        add(v, CA_ALG_PARAMS, cAAlgParams);
        add(v, ISSUER, issuer);
        add(v, VALID_FROM, validFrom);
        add(v, VALID_DURATION, validDuration);
        add(v, SUBJECT, subject);
        add(v, PK_ALGORITHM, pKAlgorithm);
        add(v, PK_ALG_PARAMS, pKAlgParams);
        add(v, PUB_KEY, pubKey);
        add(v, X509_EXTENSIONS, extensions);

        // Builds a new DERSequence on each call; nothing is cached.
        return new DERSequence(v);
    }

    private static long toLong(ASN1OctetString octets)
    {
        // Reads the octets as an unsigned big-endian number by way of hex: 01 51 80 becomes
        // "015180", which is 86400. Up to seven bytes always fit a long. Eight bytes with the top
        // bit set exceed Long.MAX_VALUE, and Long.parseLong then throws NumberFormatException.
        return Long.parseLong(Hex.toHexString(octets.getOctets()), 16);
    }

    public StringBuffer toPlainText(StringBuffer buf, int indent)
    {
        String LINE_SEPARATOR = System.getProperty("line.separator");

        // Each present field prints on one line at indent + 1, in tag order, matching the encoding
        // order. Absent fields print nothing.
        FormattingUtils.indent(buf, indent).append("SEQUENCE {").append(LINE_SEPARATOR);
        if (version != null)
            FormattingUtils.indent(buf, indent + 1).append("[0] version INTEGER: ").append(version.getValue()).append(LINE_SEPARATOR);
        if (serialNumber != null)
            FormattingUtils.indent(buf, indent + 1).append("[1] serialNumber OCTET STRING: ").append(Hex.toHexString(serialNumber.getOctets())).append(LINE_SEPARATOR);
        if (cAAlgorithm != null)
            FormattingUtils.indent(buf, indent + 1).append("[2] cAAlgorithm OBJECT IDENTIFIER: ").append(cAAlgorithm.getId()).append(LINE_SEPARATOR);
        if (cAAlgParams != null)
            FormattingUtils.indent(buf, indent + 1).append("[3] cAAlgParams OCTET STRING: ").append(Hex.toHexString(cAAlgParams.getOctets())).append(LINE_SEPARATOR);
        if (issuer != null)
        {
            // A Name prints as a header line followed by M2MName's own block at indent + 2.
            FormattingUtils.indent(buf, indent + 1).append("[4] issuer Name: ").append(LINE_SEPARATOR);
            issuer.toPlainText(buf, indent + 2);
        }
        // validFrom holds seconds since 1970, so it is multiplied by 1000 for Date, whose toString
        // shows it in the JVM's default time zone.
        if (validFrom != null)
            FormattingUtils.indent(buf, indent + 1).append("[5] validFrom OCTET STRING: ").append(Hex.toHexString(validFrom.getOctets()))
                .append(" (").append(new Date(toLong(validFrom) * 1000).toString()).append(")").append(LINE_SEPARATOR);
        // Prints the raw hex and then the value in seconds, for example 00 0e 10 (3600 seconds).
        if (validDuration != null)
            FormattingUtils.indent(buf, indent + 1).append("[6] validDuration OCTET STRING: ").append(Hex.toHexString(validDuration.getOctets()))
                .append(" (").append(toLong(validDuration)).append(" seconds)").append(LINE_SEPARATOR);
        if (subject != null)
        {
            FormattingUtils.indent(buf, indent + 1).append("[7] subject Name: ").append(LINE_SEPARATOR);
            subject.toPlainText(buf, indent + 2);
        }
        if (pKAlgorithm != null)
            FormattingUtils.indent(buf, indent + 1).append("[8] pKAlgorithm OBJECT IDENTIFIER: ").append(pKAlgorithm.getId()).append(LINE_SEPARATOR);
        if (pKAlgParams != null)
            FormattingUtils.indent(buf, indent + 1).append("[9] pKAlgParams OCTET STRING: ").append(Hex.toHexString(pKAlgParams.getOctets())).append(LINE_SEPARATOR);
        if (pubKey != null)
            FormattingUtils.indent(buf, indent + 1).append("[10] pubKey OCTET STRING: ").append(Hex.toHexString(pubKey.getOctets())).append(LINE_SEPARATOR);
        if (extensions != null)
        {
            FormattingUtils.indent(buf, indent + 1).append("[21] x509extensions Extensions: ").append(LINE_SEPARATOR);
            // Extensions are listed in the order oids() yields them. Each line shows the OID, a
            // critical marker when the flag is set, and the hex of the extension value's content
            // octets.
            for (Enumeration<?> e = extensions.oids(); e.hasMoreElements();)
            {
                Extension ext = extensions.getExtension((ASN1ObjectIdentifier) e.nextElement());
                FormattingUtils.indent(buf, indent + 2).append(ext.getExtnId().getId()).append(ext.isCritical() ? " critical: " : ": ")
                    .append(Hex.toHexString(ext.getExtnValue().getOctets())).append(LINE_SEPARATOR);
            }
        }
        FormattingUtils.indent(buf, indent).append("}").append(LINE_SEPARATOR);

        // Returns the buffer it was given, so output can go on being appended to it.
        return buf;
    }
}
