/*
 * Checks the AcbMapUtils path readers on a map parsed from JSON by AcbConvertor. The get readers
 * throw IllegalArgumentException for a missing number and ClassCastException for a value of
 * another type. They give null when the path runs through a non-map or the map is null, whereas
 * the opt readers give the default. A second test checks that JSON nulls are dropped from maps and
 * lists, and that truncated JSON parses to null.
 */
package net.vallara.ads.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcbMapUtilsTest {

    private final Map<String, Object> config = AcbConvertor.convertToMap(
            "{\"ad\":{\"count\":5,\"name\":\"top\",\"ids\":[1,null,2]},\"gone\":null}");

    @Test
    public void strictReadersThrowOrGiveNullWhereDefaultingReadersGiveTheDefault() {
        assertEquals(5, AcbMapUtils.getInteger(config, "ad", "count"));
        try {
            AcbMapUtils.getInteger(config, "ad", "missing");
            fail("a missing number must throw");
        } catch (IllegalArgumentException expected) {
        }
        try {
            AcbMapUtils.getInteger(config, "ad", "name");
            fail("a value of another type must throw");
        } catch (ClassCastException expected) {
        }
        assertNull(AcbMapUtils.getMap(config, "ad", "count", "deeper"));
        assertNull(AcbMapUtils.getString(null, "ad"));

        assertEquals(9, AcbMapUtils.optInteger(config, 9, "ad", "name"));
        assertEquals(9, AcbMapUtils.optInteger(null, 9, "ad", "count"));
        // The number 5 is turned into the string "5" rather than being treated as a wrong type.
        assertEquals("5", AcbMapUtils.optString(config, "d", "ad", "count"));
        // "ad" holds a map, not a string, so the default is returned.
        assertEquals("d", AcbMapUtils.optString(config, "d", "ad"));
    }

    @Test
    public void jsonNullsAreLeftOutAndBadJsonGivesNull() {
        assertFalse(AcbMapUtils.exists(config, "gone"));
        assertEquals(Arrays.asList(1, 2), AcbMapUtils.getList(config, "ad", "ids"));
        assertNull(AcbConvertor.convertToMap("{\"ad\":"));
    }
}
