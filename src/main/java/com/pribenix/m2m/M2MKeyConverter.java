package com.pribenix.m2m;

import java.security.KeyFactory;
import java.security.PublicKey;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Turns the raw public key of an M2M certificate into a BouncyCastle key.
 */
public class M2MKeyConverter
{
    /**
     * The curves an M2M certificate key may lie on.
     */
    private static final String[] CURVES = {
        M2MCertificate.CURVE_SECP192R1, M2MCertificate.CURVE_SECP224R1,
        M2MCertificate.CURVE_SECP256R1, M2MCertificate.CURVE_SECP384R1,
        M2MCertificate.CURVE_SECP521R1, M2MCertificate.CURVE_SECT233K1,
        M2MCertificate.CURVE_SECT233R1
    };

    /**
     * @param rawKey an EC point in X9.62 form, compressed (02/03 and x) or not (04, x and y)
     * @return a BouncyCastle EC public key on the first supported curve the point decodes on
     * @throws IllegalArgumentException if the point lies on none of them
     */
    public static PublicKey RawtoBCPubKey(byte[] rawKey) throws Exception
    {
        for (String curveName : CURVES)
        {
            ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(curveName);
            ECPoint point;
            try
            {
                // Throws for a length or prefix that doesn't fit the curve, or a point off it.
                point = spec.getCurve().decodePoint(rawKey);
            }
            catch (RuntimeException e)
            {
                continue;
            }
            KeyFactory factory = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
            return factory.generatePublic(new ECPublicKeySpec(point, spec));
        }
        throw new IllegalArgumentException("Public key is not a point on a supported curve");
    }
}
