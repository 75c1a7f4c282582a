package com.pribenix.nfc;

/**
 * Byte coded signature technology values, each with a display name and the
 * algorithm family it belongs to.
 */
public enum SignatureType {

    NO_SIGNATURE_PRESENT((byte) 0, "No signature present", "Not applicable"),
    RSASSA_PSS_1024((byte) 1, "RSASSA-PSS 1024", "RSA"),
    RSASSA_PKCS1_V1_5_1024((byte) 2, "RSASSA-PKCS1-v1_5 1024", "RSA"),
    DSA_1024((byte) 3, "DSA 1024", "DSA"),
    ECDSA_P192((byte) 4, "ECDSA P192", "ECDSA"),
    RSASSA_PSS_2048((byte) 5, "RSASSA-PSS 2048", "RSA"),
    RSASSA_PKCS1_v1_2048((byte) 6, "RSASSA-PKCS1-v1 2048", "RSA"),
    DSA_2048((byte) 7, "DSA 2048", "DSA"),
    ECDSA_P224((byte) 8, "ECDSA P224", "ECDSA"),
    ECDSA_K233((byte) 9, "ECDSA K233", "ECDSA"),
    ECDSA_B233((byte) 10, "ECDSA B233", "ECDSA"),
    /**
     * Codes run 0 to 11 with no repeats, and toSignatureType(int) returns the first match, so each
     * code must stay unique.
     */
    ECDSA_P256((byte) 11, "ECDSA P256", "ECDSA");


    private byte value;
    private String name;
    private String algorithm;

    SignatureType(byte value, String name, String algorithm) {
        this.value = value;
        this.name = name;
        this.algorithm = algorithm;
    }

    /**
     * Get the byte value of the SignatureType
     * @return Byte value of the SignatureType
     */
    public byte getValue() {
        return value;
    }

    /**
     * Get the name of the SignatureType
     * @return Name of the SignatureType
     */
    public String getName() {
        return name;
    }


    /**
     * Get the algorithm of the SignatureType
     * @return Algorithm of the SignatureType
     */
    public String getAlgorithm() {
        return algorithm;
    }


    /**
     * Get the SignatureType from a given value
     * @param value Signature Type Value
     * @return SignatureType
     */
    public static SignatureType toSignatureType(int value) {

        // The byte field is widened to int before comparing, so 11 finds ECDSA_P256 and any value
        // outside 0 to 11 throws.
        for (SignatureType signatureType : SignatureType.values())
            if (signatureType.value == value)
                return signatureType;

        throw new IllegalArgumentException("Unexpected signature type: " + value);
    }


    /**
     * Get the SignatureType from a given SignatureType name
     * @param name SignatureType name
     * @return SignatureType
     * @throws IllegalArgumentException
     */
    public static SignatureType toSignatureType(String name) throws IllegalArgumentException {

        // Display names such as "ECDSA P256" are tried first. The curve names below are a fallback
        // that covers only the three prime curves.
        for (SignatureType signatureType : SignatureType.values())
            if (signatureType.name.equals(name))
                return signatureType;

        SignatureType signatureType;

        // A null name gets through the loop and throws NullPointerException here, not
        // IllegalArgumentException.
        if (name.equals("secp192r1"))
            signatureType = ECDSA_P192;
        else if (name.equals("secp224r1"))
            signatureType = ECDSA_P224;
        else if (name.equals("secp256r1"))
            signatureType = ECDSA_P256;
        else
            throw new IllegalArgumentException("NDEF does not support the Signature Type: " + name);

        return signatureType;
    }

    /**
     * Takes the constant name, e.g. "ECDSA_P256", not the display name. The length is twice the
     * curve size in bytes: 256 bits is 32 bytes, so 64.
     */
    public static int toSignatureLength(String name) throws IllegalArgumentException {
        int signatureLength;

        if (name.equals("ECDSA_P192"))
            signatureLength = 48;
        else if (name.equals("ECDSA_P224"))
            signatureLength = 56;
        else if (name.equals("ECDSA_P256"))
            signatureLength = 64;
        else
            throw new IllegalArgumentException("NDEF does not support the Signature Type: " + name);

        return signatureLength;
    }
}
