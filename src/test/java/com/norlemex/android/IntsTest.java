package com.norlemex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import d.a.c.c.b_2;

public class IntsTest {
    @Test
    public void anyNumbersBecomeAnIntArrayTruncated() {
        assertArrayEquals(new int[] {1, 3, 7}, b_2.g(Arrays.<Number>asList(1, 3.9, 7L)));
    }

    @Test(expected = NullPointerException.class)
    public void aNullElementIsRefused() {
        b_2.g(Arrays.<Number>asList(1, null));
    }

    @Test
    public void minValueComparesBelowOne() {
        assertEquals(-1, b_2.c(Integer.MIN_VALUE, 1));
        assertEquals(1, b_2.c(1, Integer.MIN_VALUE));
        assertEquals(0, b_2.c(4, 4));
    }
}
