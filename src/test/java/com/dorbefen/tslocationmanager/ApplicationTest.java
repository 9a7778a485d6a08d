package com.dorbefen.tslocationmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void decodesBase64TextAndBothNamesAgree() {
        assertEquals("Location ✓", Application.decodeString("TG9jYXRpb24g4pyT"));
        assertEquals("", Application.decodeString(""));
        assertEquals(Application.decodeString("TG9jYXRpb24g4pyT"), Application.HDImtqGy("TG9jYXRpb24g4pyT"));
    }
}
