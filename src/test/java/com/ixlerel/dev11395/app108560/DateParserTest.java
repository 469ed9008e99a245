package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The feed's pubDate forms that the screens show; text in no known form gives null, which the
 * episode screen shows as written.
 */
public class DateParserTest {

    @Test
    public void readsRfc822DatesAndRejectsOtherText() {
        // 2020-03-02T10:00:00Z
        assertEquals(1583143200000L, DateParser.parse("Mon, 02 Mar 2020 10:00:00 GMT").getTime());
        assertEquals(1583143200000L, DateParser.parse("Mon, 2 Mar 2020 11:00:00 +0100").getTime());
        assertEquals(1583143200000L, DateParser.parse("2020-03-02T10:00:00Z").getTime());
        assertEquals(1583143200000L, DateParser.parse("2 Mar 2020 10:00 GMT").getTime());
        assertNull(DateParser.parse("last Monday"));
        assertNull(DateParser.parse("Mon, 02 Mar 2020 10:00:00 GMT and more"));
    }
}
