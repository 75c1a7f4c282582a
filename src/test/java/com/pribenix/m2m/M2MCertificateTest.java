/*
 * Checks the M2M certificate classes with the Bouncy Castle provider: parsing and re-encoding the
 * app's root certificate, printing it and verifying it, issuing ECDSA and ECQV certificates and
 * parsing them back, and verifying chains. Small helpers make one-value names, builders with a
 * shared start time and duration, and issued certificates. They pass the to-be-signed structure to
 * a Bouncy Castle content signer and wrap the signature into a certificate. Chain tests collect
 * the verifier's messages in a StringBuilder log and check parts of it. One test mixes an X.509
 * intermediate into an M2M chain, and the last test checks OID lookups, point conversion, general
 * names and the name size limit.
 */
package com.pribenix.m2m;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pribenix.android.securenfc.CannedTagData;

public class M2MCertificateTest
{
    // The string of ReaderFragment.ROOT_CERT (android.util.Base64 does not run outside Robolectric).
    static final String ROOT_CERT = "dIHSoIGGgQECgglghkgBhv5RAQmkDYYLc2VjdXJlbmZjY2GFBFYxA2mGBC/kvgCnDYYLc2VjdXJlbmZjY2GICWCGSAGG/lEBCYpBBAPU8LRtrS9zfWF86OTVuO4Cr3JqZ1QyJmQHkX96FQuRmAWhcTu2pz2Hx1KJ8ej96fMtdXvFbK+584nNkO7bG3+BRzBFAiBmzFZ+7OLvCgbTf/cXWt+SGLmIxmDcnAMNAxpyvCZcHQIhAP950aPTuKCrBnFGKdTjOLGE0T867pVgOlYqdY3Voy75";
    /**
     * The OID string of ECDSA with SHA-256 on secp256r1, used here both as the CA algorithm and as
     * the public key algorithm.
     */
    static final String ECDSA = M2MCertificate.NFC_ECDSA_SHA256_SECP256R1;
    /**
     * An hour before the test run, cut down to whole seconds, so that a parsed validFrom compares
     * equal to it in issuedRootAndSignerParseBackAndSignedDataVerifies.
     */
    static final Date FROM = new Date((System.currentTimeMillis() / 1000 - 3600) * 1000);
    /**
     * One year in seconds, 365 × 24 × 3600 = 31,536,000, passed as the validity duration and also
     * turned into milliseconds for the X.509 end date.
     */
    static final long YEAR = 365L * 24 * 3600;

    @BeforeClass
    public static void addProvider()
    {
        // Registers the "BC" provider that keyPair, sign and the Signature instances ask for by
        // name.
        Security.addProvider(new BouncyCastleProvider());
    }

    static KeyPair keyPair(String curve) throws Exception
    {
        // EC keys come from the BC provider, so the public keys also implement Bouncy Castle's
        // ECPublicKey, which lookupsAndFormatRules casts to.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC");
        gen.initialize(new ECGenParameterSpec(curve));
        return gen.generateKeyPair();
    }

    static M2MName name(String commonName)
    {
        // A Name holding one value, the UTF8 string implicitly tagged [6]; the printed root shows
        // tag [6] as commonName.
        return M2MName.getInstance(new DERSequence(new DERTaggedObject(false, 6, new DERUTF8String(commonName))));
    }

    static M2MCertificateBuilder builder(M2MName issuer, int serial, String subject, PublicKey key, String cAAlg)
    {
        // Every certificate from this builder starts at FROM, lasts YEAR seconds and uses ECDSA as
        // its public key algorithm; only the CA algorithm varies by argument.
        return new M2MCertificateBuilder(issuer, BigInteger.valueOf(serial), FROM, YEAR, name(subject),
            SubjectPublicKeyInfo.getInstance(key.getEncoded()), cAAlg, ECDSA);
    }

    static byte[] sign(M2MTBSCertificate tbs, PrivateKey key) throws Exception
    {
        // Signs the encoded TBS structure with SHA256withECDSA under the given key; issue and the
        // minimal-form tests both sign this way.
        return M2MCertificateBuilder.generateSig(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(key), tbs);
    }

    static M2MCertificate issue(M2MCertificateBuilder b, PrivateKey caKey) throws Exception
    {
        M2MTBSCertificate tbs = b.getTBSECDSACertificate();
        // The TBS built in the ECDSA form is signed and then wrapped with its signature into a
        // full certificate.
        return M2MCertificateBuilder.generateStructureWithSig(tbs, sign(tbs, caKey));
    }

    static boolean chainedVerify(StringBuilder log, M2MCertificate... chain) throws Exception
    {
        // Each certificate is turned into its encoded bytes, since the verifier takes a list of
        // byte arrays ordered from the signer up to the root.
        byte[][] bytes = new byte[chain.length][];
        for (int i = 0; i < chain.length; i++)
            bytes[i] = chain[i].getEncoded();
        return new M2MChainVerifier().chainedVerify(Arrays.asList(bytes), log);
    }

    @Test
    public void rootCertParsesPrintsAndVerifiesItself() throws Exception
    {
        byte[] bytes = Base64.getDecoder().decode(ROOT_CERT);
        M2MCertificate root = M2MCertificate.parse(ROOT_CERT);

        // The TBS re-encodes to its own bytes, as a universal SEQUENCE instead of [0].
        byte[] tbs = Arrays.copyOfRange(bytes, 3, 3 + 3 + 0x86);
        tbs[0] = 0x30;
        assertArrayEquals(tbs, root.getTBSCertificate().getEncoded());
        // The whole certificate must also re-encode byte for byte.
        assertArrayEquals(bytes, root.getEncoded());

        String text = root.toPlainText();
        assertTrue(text, text.contains("[1] serialNumber OCTET STRING: 02"));
        assertTrue(text, text.contains("[2] cAAlgorithm OBJECT IDENTIFIER: " + ECDSA));
        assertTrue(text, text.matches("(?s).*\\[4\\] issuer Name: \\s+SEQUENCE \\{\\s+\\[6\\] commonName UTF8String: securenfcca.*"));
        assertTrue(text, text.matches("(?s).*\\[7\\] subject Name: \\s+SEQUENCE \\{\\s+\\[6\\] commonName UTF8String: securenfcca.*"));
        assertTrue(text, text.contains("[5] validFrom OCTET STRING: 56310369"));
        assertTrue(text, text.contains("[6] validDuration OCTET STRING: 2fe4be00 (803520000 seconds)"));
        assertTrue(text, text.contains("[10] pubKey OCTET STRING: 0403d4f0b46dad2f"));
        // 2015-10-28 to 2041-04-14
        assertEquals(0x56310369L * 1000, root.getValidFrom().getTime());
        // The end of validity in seconds is the start plus the duration: 0x56310369 =
        // 1,446,052,713, and adding 803,520,000 gives 2,249,572,713.
        assertEquals(2249572713L, root.getValidFrom().getTime() / 1000 + root.getValidDuration());
        assertEquals(0, root.getVersionNumber());

        assertTrue(root.verify(root.getPublicKey()));
        bytes[8]++; // the serial number 02 becomes 03
        assertFalse(M2MCertificate.parse(bytes).verify(root.getPublicKey()));
    }

    @Test
    public void cannedSignerVerifiesUnderRootButHasExpired() throws Exception
    {
        // Text record, then the Signature record: header, version, signature field, chain field.
        byte[] tag = Base64.getDecoder().decode(CannedTagData.SIGNED_256_TEXT_RECORD_VALID);
        // Skips the Text record, which is 3 header bytes, one type byte and the payload length
        // read from tag[2], then 6 bytes of Signature record header and type and 1 version byte,
        // leaving p at the signature field.
        int p = 3 + 1 + (tag[2] & 0xff) + 6 + 1;
        // The signature field has two bytes before its two-byte length, so 4 plus that length
        // moves p onto the chain field.
        p += 4 + ((tag[p + 2] & 0xff) << 8 | tag[p + 3] & 0xff);
        assertEquals(0x11, tag[p]); // M2M, one certificate
        // The two bytes after the chain field's format byte give the length of the one certificate
        // that follows.
        int len = (tag[p + 1] & 0xff) << 8 | tag[p + 2] & 0xff;
        byte[] signerBytes = Arrays.copyOfRange(tag, p + 3, p + 3 + len);

        M2MCertificate root = M2MCertificate.parse(ROOT_CERT);
        M2MCertificate signer = M2MCertificate.parse(signerBytes);
        assertEquals(name("Signer C (P256)"), signer.getSubject());
        assertEquals(root.getSubject(), signer.getIssuer());
        assertEquals(33, signer.getTBSCertificate().getPubKey().getOctets().length);
        assertNotNull(signer.getPublicKey());
        assertTrue(signer.verify(root.getPublicKey()));
        assertFalse(signer.verify(signer.getPublicKey()));

        StringBuilder log = new StringBuilder();
        // The signature under the root is valid, but the chain check fails on validity, logging
        // the signer's serial number 67.
        assertFalse(chainedVerify(log, signer, root));
        assertTrue(log.toString(), log.toString().contains("Exception checking validity for cert with Serial Number: #67"));
    }

    @Test
    public void issuedRootAndSignerParseBackAndSignedDataVerifies() throws Exception
    {
        KeyPair rootKeys = keyPair("secp256r1"), signerKeys = keyPair("secp256r1");
        M2MName caName = name("Test CA");
        M2MCertificateBuilder rb = builder(caName, 1, "Test CA", rootKeys.getPublic(), ECDSA);
        // Only the root gets a critical basicConstraints extension marking it as a CA; the signer
        // is issued with none.
        rb.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        M2MCertificate root = issue(rb, rootKeys.getPrivate());
        M2MCertificate signer = issue(builder(caName, 2, "Signer", signerKeys.getPublic(), ECDSA), rootKeys.getPrivate());

        M2MCertificate parsed = M2MCertificate.parse(root.getEncoded());
        // Parsing the root's encoding must give back the same TBS bytes and every field put into
        // the builder.
        assertArrayEquals(root.getTBSCertificate().getEncoded(), parsed.getTBSCertificate().getEncoded());
        assertEquals(caName, parsed.getIssuer());
        assertEquals(caName, parsed.getSubject());
        assertArrayEquals(new byte[] { 1 }, parsed.getSerialNumber().getOctets());
        assertEquals(FROM, parsed.getValidFrom());
        assertEquals(YEAR, parsed.getValidDuration());
        assertEquals(new ASN1ObjectIdentifier(ECDSA), parsed.getCAAlgorithm());
        assertEquals(new ASN1ObjectIdentifier(ECDSA), parsed.getPubKeyAlgorithm());
        assertEquals(((ECPublicKey) rootKeys.getPublic()).getW(), ((ECPublicKey) parsed.getPublicKey()).getW());
        assertTrue(parsed.verify(rootKeys.getPublic()));

        byte[] data = "signed data".getBytes("UTF-8");
        Signature s = Signature.getInstance("SHA256withECDSA", "BC");
        s.initSign(signerKeys.getPrivate());
        s.update(data);
        byte[] sig = s.sign();
        M2MChainVerifier verifier = new M2MChainVerifier();
        StringBuilder log = new StringBuilder();
        // Data signed with the signer's private key verifies through the chain signer then root;
        // the same signature over other data must fail.
        assertTrue(log.toString(), verifier.chainedSignatureVerify(data, "SHA256withECDSA", sig,
            Arrays.asList(signer.getEncoded(), root.getEncoded()), log));
        assertFalse(verifier.chainedSignatureVerify("other data".getBytes("UTF-8"), "SHA256withECDSA", sig,
            Arrays.asList(signer.getEncoded(), root.getEncoded()), log));

        // Minimal form: signed with issuer and CA algorithm, which the chain supplies again.
        M2MCertificateBuilder mb = builder(caName, 3, "Minimal", signerKeys.getPublic(), ECDSA);
        byte[] minSig = sign(mb.getTBSMinimalECDSACertificate(), rootKeys.getPrivate());
        M2MCertificate minimal = M2MCertificate.parse(
            M2MCertificateBuilder.generateMinimalStructureWithSig(mb.getTBSCertificateBuilder(), minSig).getEncoded());
        assertNull(minimal.getIssuer());
        assertNull(minimal.getCAAlgorithm());
        assertNull(minimal.getValidFrom());
        assertEquals(name("Minimal"), minimal.getSubject());
        assertEquals(((ECPublicKey) signerKeys.getPublic()).getW(), ((ECPublicKey) minimal.getPublicKey()).getW());
        // The minimal form holds no public key algorithm, so it is set by hand before the chain is
        // verified.
        minimal.setPubKeyAlgorithm(new ASN1ObjectIdentifier(ECDSA));
        assertEquals(new ASN1ObjectIdentifier(ECDSA), minimal.getPubKeyInfo().getAlgorithm().getAlgorithm());
        log = new StringBuilder();
        assertTrue(log.toString(), chainedVerify(log, minimal, root));
        // The second chain ends at a self-signed "Test CA" certificate made with the signer's key
        // instead of the root's, so the minimal certificate fails against it and the log names
        // index 1.
        assertFalse(chainedVerify(log, minimal, issue(builder(caName, 4, "Test CA", signerKeys.getPublic(), ECDSA), signerKeys.getPrivate())));
        assertTrue(log.toString(), log.toString().contains("Cert Failed Verification: 1"));
    }

    @Test
    public void ecqvImplicitCertificateReconstructsKeyPair() throws Exception
    {
        KeyPair rootKeys = keyPair("secp256r1"), ephemeral = keyPair("secp256r1");
        M2MName caName = name("Test CA");
        M2MCertificate root = issue(builder(caName, 1, "Test CA", rootKeys.getPublic(), ECDSA), rootKeys.getPrivate());

        String ecqv = M2MCertificate.NFC_ECQV_SHA256_SECP256R1;
        M2MCertificateBuilder ib = builder(caName, 5, "Implicit", ephemeral.getPublic(), ecqv);
        ib.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        M2MTBSCertificate tbs = ib.getTBSImplicitCertificate();
        assertNull(tbs.getPubKey());
        assertNotNull(tbs.extensions.getExtension(Extension.basicConstraints));
        // A second builder checks that getImplicitTBSCertificate also carries the extensions,
        // chaining on the builder that addExtension returns.
        M2MCertificateBuilder kb = builder(caName, 7, "Implicit", ephemeral.getPublic(), ecqv);
        assertNotNull(kb.addExtension(Extension.basicConstraints, true, new BasicConstraints(false)).getImplicitTBSCertificate().extensions);
        BCECQV ca = new BCECQV(new ASN1ObjectIdentifier(ecqv), null);
        // Reconstruction data is computed over the implicit TBS bytes from the requester's
        // ephemeral public key and the root's private key.
        ECQVReconstructionData rec = ca.genReconstructionData(tbs.getEncoded(), ephemeral.getPublic(), rootKeys.getPrivate());
        M2MCertificate cert = M2MCertificateBuilder.generateStructure(tbs, rec.getPubReconstructionData(), rec.getPriReconstructionData());
        // The certificate carries reconstruction data instead of a key, so it has no public key
        // until one is rebuilt.
        assertNull(cert.getPublicKey());

        // The public key is rebuilt with the CA's public key and the private key with the
        // ephemeral private key; testReconstruction accepts only this matching pair.
        PublicKey pub = cert.reconstructPublicKey(rootKeys.getPublic());
        PrivateKey pri = cert.reconstructPrivateKey(ephemeral.getPrivate());
        assertTrue(cert.testReconstruction(pub, pri));
        assertFalse(cert.testReconstruction(pub, ephemeral.getPrivate()));
        // Rebuilding the public key with the ephemeral public key in place of the CA's gives a key
        // that no longer matches the rebuilt private key.
        assertFalse(cert.testReconstruction(cert.reconstructPublicKey(ephemeral.getPublic()), pri));

        StringBuilder log = new StringBuilder();
        // The encoded implicit certificate, parsed back, verifies in a chain under the root.
        assertTrue(log.toString(), chainedVerify(log, M2MCertificate.parse(cert.getEncoded()), root));

        // Minimal form: the certificate holds serial and subject; issuer and CA algorithm are set on it.
        M2MCertificateBuilder mb = builder(caName, 6, "Minimal", ephemeral.getPublic(), ecqv);
        // The reconstruction data for the minimal form is computed over the minimal TBS encoding,
        // not the full one.
        rec = ca.genReconstructionData(mb.getTBSMinimalImplicitCertificate().getEncoded(), ephemeral.getPublic(), rootKeys.getPrivate());
        M2MCertificate minimal = M2MCertificateBuilder.generateMinimalImplicitStructureWithSig(mb.getTBSCertificateBuilder(),
            rec.getPubReconstructionData(), rec.getPriReconstructionData());
        assertNull(minimal.getTBSCertificate().getIssuer());
        assertTrue(minimal.testReconstruction(minimal.reconstructPublicKey(rootKeys.getPublic()),
            minimal.reconstructPrivateKey(ephemeral.getPrivate())));
    }

    @Test
    public void x509CertificateInChain() throws Exception
    {
        KeyPair rootKeys = keyPair("secp256r1"), x509Keys = keyPair("secp256r1"), signerKeys = keyPair("secp256r1");
        M2MCertificate root = issue(builder(name("Test CA"), 1, "Test CA", rootKeys.getPublic(), ECDSA), rootKeys.getPrivate());
        // An X.509 certificate for "X509 CA" issued by "Test CA" with the root's private key,
        // valid from FROM for YEAR seconds.
        byte[] x509 = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.TEN, FROM,
            new Date(FROM.getTime() + YEAR * 1000), new X500Name("CN=X509 CA"), x509Keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(rootKeys.getPrivate())).getEncoded();
        // The M2M signer names "X509 CA" as issuer and is signed with the X.509 certificate's key.
        M2MCertificate signer = issue(builder(name("X509 CA"), 2, "Signer", signerKeys.getPublic(), ECDSA), x509Keys.getPrivate());

        // M2M root -> X.509 intermediate -> M2M signer
        M2MChainVerifier verifier = new M2MChainVerifier();
        StringBuilder log = new StringBuilder();
        // The list runs from the signer through the X.509 intermediate to the M2M root, and the
        // log must report cert 1, the X.509 certificate, as valid.
        assertTrue(log.toString(), verifier.chainedVerify(Arrays.asList(signer.getEncoded(), x509, root.getEncoded()), log));
        assertTrue(log.toString(), log.toString().contains("Cert 1 is valid"));

        // Same name and serial as the root, but self-signed with the signer's key, so it cannot
        // verify the X.509 certificate the root issued.
        M2MCertificate otherRoot = issue(builder(name("Test CA"), 1, "Test CA", signerKeys.getPublic(), ECDSA), signerKeys.getPrivate());
        assertFalse(verifier.chainedVerify(Arrays.asList(x509, otherRoot.getEncoded()), log));
        assertTrue(log.toString(), log.toString().contains("Exception Verifying Cert: 1"));
    }

    @Test
    public void lookupsAndFormatRules() throws Exception
    {
        // An OID not in the table gives null rather than an exception.
        assertNull(OidSpecs.toOidSpecs("1.2.3"));
        OidSpecs spec = OidSpecs.toOidSpecs(new ASN1ObjectIdentifier(M2MCertificate.TP_ECQV_SHA384_SECP384R1));
        assertEquals(M2MCertificate.SIG_TYPE_IMPLICIT, spec.getSigType());
        assertEquals("SHA-384", spec.getDigest());
        assertEquals("secp384r1", spec.getCurve());
        try
        {
            // An ECDSA OID is not an implicit scheme, so building an ECQV engine from it must
            // throw UnsupportedOperationException.
            new BCECQV(ECDSA, null);
            fail("ECDSA is not implicit");
        }
        catch (UnsupportedOperationException expected)
        {
        }

        // A compressed P-384 point is found on its curve.
        ECPublicKey key = (ECPublicKey) keyPair("secp384r1").getPublic();
        // getEncoded(true) gives the compressed point, which the converter must map back to the
        // same point and to the secp384r1 curve.
        byte[] compressed = ((org.bouncycastle.jce.interfaces.ECPublicKey) key).getQ().getEncoded(true);
        ECPublicKey converted = (ECPublicKey) M2MKeyConverter.RawtoBCPubKey(compressed);
        assertEquals(key.getW(), converted.getW());
        assertEquals("secp384r1", ((ECNamedCurveSpec) converted.getParams()).getName());
        try
        {
            // An uncompressed-point prefix with only two coordinate bytes is not a point on any
            // curve, so conversion must throw IllegalArgumentException.
            M2MKeyConverter.RawtoBCPubKey(new byte[] { 4, 1, 2 });
            fail("not a point");
        }
        catch (IllegalArgumentException expected)
        {
        }

        // A general name parsed from its implicitly tagged form encodes back to the same bytes.
        for (DERTaggedObject tagged : new DERTaggedObject[] { new DERTaggedObject(false, M2MGeneralName.URI,
            new DERIA5String("http://ca.example")), new DERTaggedObject(false, M2MGeneralName.DIRECTORY_NAME, name("CA")) })
            assertArrayEquals(tagged.getEncoded(), M2MGeneralName.getInstance(ASN1Primitive.fromByteArray(tagged.getEncoded())).getEncoded());

        // A Name holds one to four values.
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Five values, one more than the four a Name allows, so getInstance must throw.
        for (int i = 0; i < 5; i++)
            v.add(new DERTaggedObject(false, 6, new DERUTF8String("x")));
        try
        {
            M2MName.getInstance(new DERSequence(v));
            fail("five values");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
