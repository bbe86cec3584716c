/*
 * Stand-in for Google Play services' Wearable DataMapItem (an outside SDK that can't be had
 * here): reads a DataItem's data as a DataMap.
 */
package com.google.android.gms.wearable;

public class DataMapItem {

	private final DataMap dataMap;

	private DataMapItem(DataMap dataMap) {
		this.dataMap = dataMap;
	}

	public static DataMapItem fromDataItem(DataItem item) {
		return new DataMapItem(item.dataMap.copy());
	}

	public DataMap getDataMap() {
		return dataMap;
	}
}
