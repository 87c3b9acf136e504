package com.rt.rancore.patch;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Ed25519 (RFC 8032) signature check, done by the JDK. */
public final class Ed25519 {

    /** X.509 SubjectPublicKeyInfo prefix in front of a raw 32-byte Ed25519 key. */
    private static final byte[] X509_PREFIX = hex("302a300506032b6570032100");

    private Ed25519() {
    }

    public static byte[] hex(final String s) {
        final byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** True only for a good signature; a malformed key or signature gives false. */
    public static boolean verify(final byte[] publicKey, final byte[] message, final byte[] signature) {
        if (publicKey == null || publicKey.length != 32 || signature == null || signature.length != 64) {
            return false;
        }
        try {
            final byte[] spki = new byte[X509_PREFIX.length + 32];
            System.arraycopy(X509_PREFIX, 0, spki, 0, X509_PREFIX.length);
            System.arraycopy(publicKey, 0, spki, X509_PREFIX.length, 32);
            final PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(spki));
            final Signature v = Signature.getInstance("Ed25519");
            v.initVerify(key);
            v.update(message);
            return v.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
