/*
 * Represents one GeneralName alternative as a DER tagged object with implicit tagging. The
 * validating constructor accepts tag 0, 1 or 3 only with an IA5String of at most 128 characters,
 * tag 2 only with an M2MName, tag 4 only with an octet string of at most 16 bytes and tag 5 only
 * with an OID, and rejects any other tag. Decoded values enter through getInstance, which wraps an
 * existing tagged object with its own explicitness and none of those checks. toPlainText renders a
 * name as its tag number in brackets followed by the value.
 */
package com.pribenix.m2m;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The GeneralName object.
 * <pre>
 * GeneralName ::= CHOICE {
 *      rfc822Name                      [0]     IA5String,
 *      dNSName                         [1]     IA5String,
 *      directoryName                   [2]     Name,
 *      uniformResourceIdentifier       [3]     IA5String,
 *      iPAddress                       [4]     OCTET STRING,
 *      registeredID                    [5]     OBJECT IDENTIFIER
 * }
 * </pre>
 */
public class M2MGeneralName 
    extends DERTaggedObject
    implements ASN1Choice
{
    public final static int RFC822_NAME          = 0;// Max Length: 128 chars
    public final static int DNS_NAME             = 1;// Max Length: 128 chars
    public final static int DIRECTORY_NAME       = 2;// Same as an M2M Name
    public final static int URI                  = 3;// Max Length: 128 chars
    public final static int IPADDRESS            = 4;// Max Length: 16 bytes
    public final static int REGISTERED_ID        = 5;// OID
    
    /**
     * Static table from tag number to CHOICE alternative name, filled once when the class loads.
     */
    public final static Hashtable<Integer, String> NameLookup = new Hashtable<Integer, String>();
    static {
    	NameLookup.put(RFC822_NAME, "rfc822Name");
    	NameLookup.put(DNS_NAME, "dNSName");
    	NameLookup.put(DIRECTORY_NAME, "directoryName");
    	NameLookup.put(URI, "uniformResourceIdentifier");
    	NameLookup.put(IPADDRESS, "iPAddress");
    	NameLookup.put(REGISTERED_ID, "registeredId");
    }
    
    /**
     * Create a GeneralName for the given tag from the passed in object.
     * 
     * @param tag tag number
     * @param name the general name 
     */
    public M2MGeneralName(
        int             tag,
        ASN1Encodable     name)
    {
    	// Implicit tagging replaces the inner type's own tag with the context tag, so the tag
    	// number alone identifies the alternative when decoding.
    	super(false, tag, name);
    	
    	// Checks run after the object is built and throw IllegalArgumentException on failure; a
    	// 128-character DNS name passes while 129 characters fail.
    	switch (tag) {
        	case RFC822_NAME:
        		int maxLength = 128;
        		if (name instanceof DERIA5String) {
        			if (  ((DERIA5String)name).toString().length() > maxLength) {
        				throw new IllegalArgumentException("Illegal RFC822_NAME");
        			}
        		}
        		else {
        			throw new IllegalArgumentException("Illegal RFC822_NAME");
        		}
        		break;
        	case DNS_NAME:
        		maxLength = 128;
        		if (name instanceof DERIA5String) {
        			if (((DERIA5String)name).toString().length() > maxLength) {
        				throw new IllegalArgumentException("Illegal DNS Name");
        			}
        		}
        		else {
        			throw new IllegalArgumentException("Illegal DNS Name");
        		}
        		break;
        	case DIRECTORY_NAME:
        		if (!(name instanceof M2MName)) {
        			throw new IllegalArgumentException("Illegal Directory Name");
        		}
        		break;
        	case URI:
        		maxLength = 128;
        		if (name instanceof DERIA5String) {
        			if (((DERIA5String)name).toString().length() > maxLength) {
        				throw new IllegalArgumentException("Illegal URI");
        			}
        		}
        		else {
        			throw new IllegalArgumentException("Illegal URI");
        		}
        		break;
        	case IPADDRESS:
        		// Sixteen bytes fits an IPv6 address; an IPv4 address uses four.
        		maxLength = 16;
        		if (name instanceof DEROctetString) {
        			if (((DEROctetString)name).getOctets().length > maxLength) {
        				throw new IllegalArgumentException("Illegal IP Address");
        			}
        		}
        		else {
        			throw new IllegalArgumentException("Illegal IP Address");
        		}
        		break;
        	case REGISTERED_ID:
        		if (!(name instanceof ASN1ObjectIdentifier)) {
        			throw new IllegalArgumentException("Illegal Registered ID");
        		}
        		break;
        	default:
        		throw new IllegalArgumentException("Unknown GeneralName TagNo Value");
    	}
    }
    
    public M2MGeneralName(
            ASN1TaggedObject choice)
        {
            // Copies explicitness, tag number and inner object as they are, without the type and
            // length checks of the other constructor.
            super(choice.isExplicit(), choice.getTagNo(), choice.getObject());
            System.out.println("tagNo: " + choice.getTagNo());
        }
    
    public static M2MGeneralName getInstance(Object obj)
    {
        // Null is returned as null and an existing M2MGeneralName is returned unchanged.
        if (obj == null || obj instanceof M2MGeneralName)
        {
            return (M2MGeneralName) obj;
        }
        if (obj instanceof ASN1TaggedObject)
        {
        	return new M2MGeneralName((ASN1TaggedObject) obj);
        }
        throw new IllegalArgumentException("unknown object in factory: "
                + obj.getClass().getName());
    }
    
    public static M2MGeneralName getInstance(ASN1TaggedObject obj, boolean explicit) {
    	// The explicit flag is ignored; the tagged object's contents must themselves be an
    	// M2MGeneralName or tagged object, otherwise IllegalArgumentException.
    	return getInstance(obj.getObject());
    }
    
    public String toPlainText() {
        StringBuffer buffer = new StringBuffer();
        toPlainText(buffer, 0);

        return buffer.toString();
    }
    
    
    public StringBuffer toPlainText(StringBuffer buffer, int indent)
    {
      String      LINE_SEPARATOR = System.getProperty("line.separator");
    	
      // Indents by the given depth, then writes the tag and value, so tag 1 holding "host" gives
      // "[1] host" and a line separator; the same buffer is returned for chaining.
      FormattingUtils.indent(buffer, indent).append("["+getTagNo()+"] ")
                            .append(getObject().toString())
                            .append(LINE_SEPARATOR);
      
      return buffer;
    }
}
