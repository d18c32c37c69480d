/*
 * AppSettings.normalizeUrl: blank input, trimming, and https:// only where no scheme is given.
 */
package com.renmeza.paymonitor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppSettingsTest {
    @Test
    public void normalizeUrl() {
        // Null and whitespace-only input both give "", the value that MainActivity.login treats as
        // "no URL entered".
        assertEquals("", AppSettings.normalizeUrl(null));
        assertEquals("", AppSettings.normalizeUrl("  "));
        assertEquals("https://pay.example.com/hook", AppSettings.normalizeUrl(" pay.example.com/hook "));
        assertEquals("http://pay.example.com/hook", AppSettings.normalizeUrl("http://pay.example.com/hook"));
        assertEquals("HTTPS://pay.example.com", AppSettings.normalizeUrl("HTTPS://pay.example.com"));
    }
}
