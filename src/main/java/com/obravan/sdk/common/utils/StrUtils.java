/*
 * Small string helpers: read a stream fully as UTF-8, parse a long leniently, and test for
 * non-empty text.
 */
package com.obravan.sdk.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StrUtils {

    /**
     * Reads until end of stream and leaves closing the stream to the caller.
     */
    public static String readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decodes only after all bytes are collected, so a multi-byte character split between two
        // reads still decodes correctly.
        return out.toString("UTF-8");
    }

    /**
     * 0 when the text is not a number.
     */
    public static long getLong(String s) {
        try {
            // " 42 " gives 42; null, "12.5" and values beyond Long range all fall into the catch
            // and give 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNotEmpty(String s) {
        // A string of spaces counts as not empty.
        return s != null && s.length() > 0;
    }
}
