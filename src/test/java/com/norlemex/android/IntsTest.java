/*
 * Unit tests for Ints: toArray truncates any Number and refuses null elements, and compare orders
 * ints without the overflow that subtraction would cause.
 */
package com.norlemex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import d.a.c.c.Ints;

public class IntsTest {
    @Test
    public void anyNumbersBecomeAnIntArrayTruncated() {
        // The Double 3.9 truncates to 3 and the Long 7L narrows to 7.
        assertArrayEquals(new int[] {1, 3, 7}, Ints.toArray(Arrays.<Number>asList(1, 3.9, 7L)));
    }

    @Test(expected = NullPointerException.class)
    public void aNullElementIsRefused() {
        Ints.toArray(Arrays.<Number>asList(1, null));
    }

    @Test
    public void minValueComparesBelowOne() {
        assertEquals(-1, Ints.compare(Integer.MIN_VALUE, 1));
        assertEquals(1, Ints.compare(1, Integer.MIN_VALUE));
        assertEquals(0, Ints.compare(4, 4));
    }
}
