/*
 * Round-trip tests for ParcelableMaps: maps of Rects are written to a Parcel and read back in the
 * same order, either as a new map or into an existing map, whose old entries must be gone
 * afterwards.
 */
package com.ixlerel.dev11395.app108560;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParcelableMapsTest {

    @Test
    public void writesAMapAndReadsItBackAlsoIntoAnExistingMap() {
        Map<String, Rect> map = new HashMap<>();
        map.put("a", new Rect(1, 2, 3, 4));
        map.put("b", new Rect(5, 6, 7, 8));
        Parcel parcel = Parcel.obtain();
        ParcelableMaps.writeParcelableMap(map, parcel);
        // Written twice because the two reads below each consume one copy in sequence.
        ParcelableMaps.writeParcelableMap(map, parcel);
        // The position is rewound to the start so reading begins at the first written map.
        parcel.setDataPosition(0);

        assertEquals(map, ParcelableMaps.readParcelableMap(parcel, Rect.class));
        Map<String, Rect> existing = new HashMap<>();
        existing.put("old", new Rect());
        // The "old" entry must be gone afterwards, so reading into a map replaces its contents
        // rather than merging.
        ParcelableMaps.readParcelableMapInto(existing, parcel, Rect.class);
        assertEquals(map, existing);
        parcel.recycle();
    }

    @Test
    public void emptyOrNullMapReadsBackEmpty() {
        Parcel parcel = Parcel.obtain();
        // A null map is written and then read back as an empty map, not as null.
        ParcelableMaps.writeParcelableMap(null, parcel);
        ParcelableMaps.writeParcelableMap(new HashMap<String, Rect>(), parcel);
        parcel.setDataPosition(0);

        assertTrue(ParcelableMaps.readParcelableMap(parcel, Rect.class).isEmpty());
        Map<String, Rect> existing = new HashMap<>();
        existing.put("old", new Rect());
        // Reading the empty map into one that holds an entry leaves it empty.
        ParcelableMaps.readParcelableMapInto(existing, parcel, Rect.class);
        assertTrue(existing.isEmpty());
        parcel.recycle();
    }
}
