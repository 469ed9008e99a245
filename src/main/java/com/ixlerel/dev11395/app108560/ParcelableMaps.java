/*
 * Writes a String-keyed map of Parcelable values to a Parcel as a key array followed by a Bundle.
 * It reads that layout back either into a new map or into an existing one. Write and read calls
 * must sit at the same parcel position, since the readers expect exactly this order.
 */
package com.ixlerel.dev11395.app108560;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelableMaps {

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static <V extends Parcelable> Map<String, V> readParcelableMap(
            Parcel source, Class<? extends V> valueClass) {
        Map<String, V> map = new HashMap<>();
        if (source != null) {
            String[] keys = source.createStringArray();
            // Values are rebuilt with the value class's loader; each is then cast, so a stored
            // value of another type throws ClassCastException.
            Bundle values = source.readBundle(valueClass.getClassLoader());
            for (String key : keys) {
                V value = valueClass.cast(values.getParcelable(key));
                map.put(key, value);
            }
        }
        return map;
    }

    public static <V extends Parcelable> void readParcelableMapInto(
            Map<String, V> map, Parcel source, Class<V> valueClass) {
        if (map != null) {
            // The map is emptied even when source is null, leaving it empty.
            map.clear();
            if (source != null) {
                String[] keys = source.createStringArray();
                Bundle values = source.readBundle(valueClass.getClassLoader());
                for (String key : keys) {
                    V value = valueClass.cast(values.getParcelable(key));
                    map.put(key, value);
                }
            }
        }
    }

    public static void writeParcelableMap(
            Map<String, ? extends Parcelable> map, Parcel dest) {
        if (map != null && map.size() > 0) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, ? extends Parcelable> entry : map.entrySet())
                bundle.putParcelable(entry.getKey(), entry.getValue());
            Set<String> keySet = map.keySet();
            dest.writeStringArray(keySet.toArray(new String[keySet.size()]));
            dest.writeBundle(bundle);
        } else {
            // A null or empty map still writes an empty key array and an empty Bundle, keeping the
            // layout the readers expect.
            dest.writeStringArray(EMPTY_STRING_ARRAY);
            dest.writeBundle(Bundle.EMPTY);
        }
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        // Initial capacity 11 rather than the HashMap default.
        return new HashMap<>(11);
    }

}
