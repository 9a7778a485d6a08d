/*
 * Checks that decodeString turns one non-ASCII sample into the text in the assertion, and that
 * empty input gives an empty string.
 */
package com.dorbefen.tslocationmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void decodesBase64Text() {
        assertEquals("Location ✓", Application.decodeString("TG9jYXRpb24g4pyT"));
        assertEquals("", Application.decodeString(""));
    }
}
