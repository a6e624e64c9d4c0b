/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes the 16 digest bytes as hex, two digits
 * per byte.
 */
package com.torvatix.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as 32 lower-case hex digits. Used for cache file names (icon_, ad_, search tips),
 * so the same input always gives the same name.
 */
public class MD5 {

    public String getMD5ofStr(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // High nibble first. Masking with 0xf undoes sign extension, so byte -1 gives "ff"
                // and byte 10 gives "0a", and leading zeros are kept.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so these cases are rethrown
            // unchecked instead of declared.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
