package com.brilabex.aura.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongPositionTest {

    @Test
    public void packedPositionKeepsSignsOfBothHalves() {
        // A negative latitude must not spill its sign bits into the longitude half, and a negative
        // longitude must survive the shift into the upper half.
        final LongPosition sydney = new LongPosition(LongPosition.fromLatitudeLongitude(-33.86882, 151.20929).getValue());
        assertEquals(-33.86882, sydney.getLatitude(), 1e-9);
        assertEquals(151.20929, sydney.getLongitude(), 1e-9);

        // Degrees are kept times 100000 in 32 bits each: 40.71280 becomes 4071280, -74.00600
        // becomes -7400600.
        final LongPosition newYork = new LongPosition(LongPosition.fromLatitudeLongitude(40.71280, -74.00600).getValue());
        assertEquals(40.71280, newYork.getLatitude(), 1e-9);
        assertEquals(-74.00600, newYork.getLongitude(), 1e-9);

        // Longitude is the upper half, latitude the lower one.
        assertEquals(((long) -7400600 << 32) | 4071280L, newYork.getValue());
    }
}
