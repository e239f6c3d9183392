package com.torrovo.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the product's utility library (not available): Base64 decoding
 * of the single sign-on parameter.
 */
public class UBase64
{
    /** Decodes leniently: characters outside the alphabet, and a last one that makes no byte, are left out. */
    public static String decodeObject(String encoded)
    {
        String s = encoded.replaceAll("[^A-Za-z0-9+/]", "");
        return new String(Base64.getDecoder().decode(s.substring(0, s.length() - (s.length() % 4 == 1 ? 1 : 0))),
            StandardCharsets.UTF_8);
    }
}
