/*
 * One static helper turns Base64 text into a string, using Android's decoder with DEFAULT flags
 * and reading the bytes as UTF-8.
 */
package com.dorbefen.tslocationmanager;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Application {
    // Decodes a Base64 UTF-8 string constant.
    public static String decodeString(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
