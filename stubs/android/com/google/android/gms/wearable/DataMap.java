/*
 * Stand-in for Google Play services' Wearable DataMap (an outside SDK that can't be had here):
 * named values; a missing number reads as 0 and a missing string as null.
 */
package com.google.android.gms.wearable;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class DataMap {

	final HashMap<String, Object> values = new HashMap<String, Object>();

	DataMap copy() {
		DataMap copy = new DataMap();
		copy.values.putAll(values);
		return copy;
	}

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public void putLong(String key, long value) {
		values.put(key, value);
	}

	public void putInt(String key, int value) {
		values.put(key, value);
	}

	public void putFloat(String key, float value) {
		values.put(key, value);
	}

	public void putDouble(String key, double value) {
		values.put(key, value);
	}

	public String getString(String key) {
		return (String) values.get(key);
	}

	public int getInt(String key) {
		// A value stored under another type, such as a Long read by getInt, throws
		// ClassCastException in this stub, unlike DataMap, which returns 0 when no mapping of the
		// desired type exists.
		Integer value = (Integer) values.get(key);
		return value == null ? 0 : value;
	}

	public float getFloat(String key) {
		Float value = (Float) values.get(key);
		return value == null ? 0f : value;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof String) {
				bundle.putString(entry.getKey(), (String) value);
			} else if (value instanceof Long) {
				bundle.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Integer) {
				bundle.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Float) {
				bundle.putFloat(entry.getKey(), (Float) value);
			} else if (value instanceof Double) {
				bundle.putDouble(entry.getKey(), (Double) value);
			}
		}
		return bundle;
	}
}
