/*
 * Pins down the behaviour of the CommonUtils helpers: number-aware and null-safe equality, null
 * counting, filtering a map by key type, class loading, stack-trace text and recursive deletion.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void comparesNumbersByValueAndOthersNullSafe() {
        assertTrue(CommonUtils.equalsNumberAware(3, 3.0));
        assertTrue(CommonUtils.equalsNumberAware(3L, (short) 3));
        // As doubles, Long.MAX_VALUE and Long.MAX_VALUE - 1 both round to 9.223372036854776E18.
        // This pair therefore checks that longs are compared without losing precision.
        assertTrue(CommonUtils.equalsNumberAware(Long.MAX_VALUE, Long.MAX_VALUE));
        assertFalse(CommonUtils.equalsNumberAware(Long.MAX_VALUE, Long.MAX_VALUE - 1));
        // 3 and 3.5 differ in value; 3 and the string 3 differ because only numbers are compared
        // by value.
        assertFalse(CommonUtils.equalsNumberAware(3, 3.5));
        assertFalse(CommonUtils.equalsNumberAware(3, "3"));
        // Two nulls are equal; null against a value is not, in both helpers.
        assertTrue(CommonUtils.equalsNumberAware(null, null));
        assertFalse(CommonUtils.equalsNumberAware(null, "a"));
        assertFalse(CommonUtils.equalsNullSafe("a", null));
    }

    @Test
    public void countsFiltersAndLoads() {
        // Only a and 1 are non-null among the four arguments, giving 2.
        assertEquals(2, CommonUtils.countNonNull("a", null, 1, null));

        Map<Object, String> mixed = new HashMap<Object, String>();
        mixed.put("k", "v");
        mixed.put(7, "seven");
        // Only entries whose key is a String survive; the Integer key 7 is dropped.
        Map<String, String> strings = CommonUtils.filterByKeyType(mixed, String.class);
        assertEquals(1, strings.size());
        assertEquals("v", strings.get("k"));

        assertSame(CommonUtils.class, CommonUtils.loadClassOrNull(CommonUtils.class.getName()));
        assertNull(CommonUtils.loadClassOrNull(""));
        assertTrue(CommonUtils.stackTraceToString(new IllegalStateException("boom")).contains("boom"));
    }

    @Test
    public void deletesADirectoryTree() throws Exception {
        File root = Files.createTempDirectory("tree").toFile();
        File inner = new File(root, "inner");
        assertTrue(inner.mkdir());
        assertTrue(new File(inner, "leaf.txt").createNewFile());
        // The tree holds a non-empty subdirectory with a file in it, so children must be removed
        // before their parents for root to disappear.
        CommonUtils.deleteRecursively(root);
        assertFalse(root.exists());
    }
}
