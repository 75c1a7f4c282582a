/*
 * Parses and holds an M2M Name: a sequence of one to four implicitly tagged attribute values, each
 * decoded by its tag into the string, OID or octet type that tag calls for. getInstance is the
 * entry point. The private constructor checks the sequence and rebuilds it in DER. toASN1Primitive
 * returns that rebuilt sequence unchanged, and toPlainText walks it to print one line per
 * attribute.
 */
package com.pribenix.m2m;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * The M2M Name object.
 * <pre>
 * Name ::= SEQUENCE SIZE (1..4) OF AttributeValue
 *
 * AttributeValue ::= CHOICE {
 *      country                     [0]  PrintableString (SIZE (2)),
 *      organization                [1]  UTF8String (SIZE (1..32)),
 *      organizationalUnit          [2]  UTF8String (SIZE (1..32)),
 *      distinguishedNameQualifier  [3]  PrintableString (SIZE (1..32)),
 *      stateOrProvince             [4]  PrintableString (SIZE (1..4)),
 *      locality                    [5]  UTF8String (SIZE (1..32)),
 *      commonName                  [6]  UTF8String (SIZE (1..32)),
 *      serialNumber                [7]  PrintableString (SIZE (1..32)),
 *      domainComponent             [8]  IA5String (SIZE (1..32)),
 *      registeredId                [9]  OBJECT IDENTIFIER,
 *      octetsName                  [10] OCTET STRING (SIZE (1..8))
 * }
 * </pre>
 */
public class M2MName extends ASN1Object
{
    /**
     * Tag numbers of the AttributeValue choice. The constructor's switch maps each one to its
     * ASN.1 type, and toPlainText uses the same numbers as indexes into ATTRIBUTE_NAMES.
     */
    private final static int COUNTRY                      = 0;
    private final static int ORGANIZATION                 = 1;
    private final static int ORGANIZATIONAL_UNIT          = 2;
    private final static int DISTINGUISHED_NAME_QUALIFIER = 3;
    private final static int STATE_OR_PROVINCE            = 4;
    private final static int LOCALITY                     = 5;
    private final static int COMMON_NAME                  = 6;
    private final static int SERIAL_NUMBER                = 7;
    private final static int DOMAIN_COMPONENT             = 8;
    private final static int REGISTERED_ID                = 9;
    private final static int OCTETS_NAME                  = 10;

    /**
     * Labels indexed by tag number, so the entry order must match the constants 0 to 10. The
     * constructor rejects any other tag, so every stored tag is a valid index here.
     */
    private static final String[] ATTRIBUTE_NAMES = {
        "country PrintableString", "organization UTF8String", "organizationalUnit UTF8String",
        "distinguishedNameQualifier PrintableString", "stateOrProvince PrintableString",
        "locality UTF8String", "commonName UTF8String", "serialNumber PrintableString",
        "domainComponent IA5String", "registeredId OBJECT IDENTIFIER", "octetsName OCTET STRING"
    };

    /**
     * The rebuilt DER sequence. Every element is a DERTaggedObject with implicit tagging, which
     * the cast in toPlainText relies on.
     */
    private ASN1Sequence seq;

    /**
     * Accepts an M2MName, or anything ASN1Sequence.getInstance accepts (a sequence or its
     * encoding). The values are kept in their typed form; they encode to the same bytes.
     */
    public static M2MName getInstance(Object obj)
    {
        // Null passes through as null, and an existing M2MName is returned as it is rather than
        // parsed again.
        if (obj == null || obj instanceof M2MName)
        {
            return (M2MName) obj;
        }
        return new M2MName(ASN1Sequence.getInstance(obj));
    }

    private M2MName(ASN1Sequence aseq)
    {
        // The size is checked before any element is read, so an empty sequence or a five-element
        // sequence fails without decoding anything.
        if (aseq.size() < 1 || aseq.size() > 4)
            throw new IllegalArgumentException("Name must hold one to four attribute values");

        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < aseq.size(); i++)
        {
            // Each element must be a tagged object; an untagged value makes getInstance throw.
            ASN1TaggedObject o = ASN1TaggedObject.getInstance(aseq.getObjectAt(i));
            ASN1Primitive value;

            switch (o.getTagNo())
            {
                case COUNTRY:
                case DISTINGUISHED_NAME_QUALIFIER:
                case STATE_OR_PROVINCE:
                case SERIAL_NUMBER:
                    // false means implicit tagging: the context tag replaces the string's own
                    // universal tag, so the content bytes are read directly as a PrintableString.
                    value = DERPrintableString.getInstance(o, false);
                    break;
                case ORGANIZATION:
                case ORGANIZATIONAL_UNIT:
                case LOCALITY:
                case COMMON_NAME:
                    value = DERUTF8String.getInstance(o, false);
                    break;
                case DOMAIN_COMPONENT:
                    value = DERIA5String.getInstance(o, false);
                    break;
                case REGISTERED_ID:
                    value = ASN1ObjectIdentifier.getInstance(o, false);
                    break;
                case OCTETS_NAME:
                    value = ASN1OctetString.getInstance(o, false);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown Name attribute tag: " + o.getTagNo());
            }
            // Each value is wrapped again under the same tag, implicitly, so encoding this
            // sequence gives back the input's tags and contents in DER form.
            v.add(new DERTaggedObject(false, o.getTagNo(), value));
        }
        this.seq = new DERSequence(v);
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        return seq;
    }

    public String toPlainText()
    {
        // Starts at indent level 0 for a stand-alone dump.
        StringBuffer buffer = new StringBuffer();
        toPlainText(buffer, 0);

        return buffer.toString();
    }

    public StringBuffer toPlainText(StringBuffer buffer, int indent)
    {
        // The platform's line ending, read on each call.
        String LINE_SEPARATOR = System.getProperty("line.separator");

        FormattingUtils.indent(buffer, indent).append("SEQUENCE {").append(LINE_SEPARATOR);
        for (int i = 0; i < seq.size(); i++)
        {
            ASN1TaggedObject o = (ASN1TaggedObject) seq.getObjectAt(i);
            // Prints, for example, "[6] commonName UTF8String: " followed by the stored value's
            // toString.
            FormattingUtils.indent(buffer, indent + 1).append("[" + o.getTagNo() + "] ")
                .append(ATTRIBUTE_NAMES[o.getTagNo()]).append(": ")
                .append(o.getObject().toString()).append(LINE_SEPARATOR);
        }
        FormattingUtils.indent(buffer, indent).append("}").append(LINE_SEPARATOR);

        // Returns the buffer it was given, so M2MTBSCertificate can nest this block inside its own
        // output at a deeper indent.
        return buffer;
    }
}
