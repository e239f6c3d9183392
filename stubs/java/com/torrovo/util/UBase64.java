package com.torrovo.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the product's utility library (not available): Base64 decoding
 * of the single sign-on parameter.
 */
public class UBase64
{
    public static String decodeObject(String encoded)
    {
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
