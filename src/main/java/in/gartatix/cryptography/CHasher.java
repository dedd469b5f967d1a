/*
 * Computes the MD5 digest of a string's UTF-8 bytes and renders it as uppercase hex, returning the
 * fixed NULLHASH value instead when the MD5 algorithm or the UTF-8 encoding is unavailable.
 */
package in.gartatix.cryptography;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CHasher {

    private static final String NULLHASH = "00000000000000000000000000000000";
    private static final int HASHLENGTH = 16;

    public static String GetMD5Hash(String strIn) {

        String strOut = NULLHASH;
        MessageDigest md;
        byte[] digest;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return strOut;
        }

        try {
            digest = md.digest(strIn.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return strOut;
        }

        StringBuilder sb = new StringBuilder();
        for (int i=0; i < HASHLENGTH; i++) {
            // Each of the 16 digest bytes becomes two uppercase hex digits, so a successful result
            // is always 32 characters long; a byte of -1 prints as FF.
            sb.append(String.format("%02X", digest[i]));
        }
        strOut = sb.toString();

        return strOut;
    }
}
