/*
 * Builds spinner entries by pairing an integer array resource with a string array resource, index
 * by index. Each entry shows its string as its display text.
 */
package es.callarix.bikeandgo.utils;

import android.content.Context;

public class SpinnerArrayLoader {
    public static SpinnerItem[] getItems(Context context, int arrayID, int arrayValues) {
        // Load ids and values from resources
        int[] items = context.getResources().getIntArray(arrayID);
        String[] values = context.getResources().getStringArray(arrayValues);

        // Load items into SpinnerItem object
        final int numItems = items.length;
        // Sized by the id array, so the string array needs at least as many entries or the loop
        // fails with an index error. Example: ids {1, 2} and strings {"A", "B"} give (1, "A") and
        // (2, "B").
        SpinnerItem[] result = new SpinnerItem[numItems];
        for (int i = 0; i < numItems; ++i) {
            result[i] = new SpinnerItem(items[i], values[i]);
        }

        return result;
    }

    public static class SpinnerItem {
        /**
         * A null id passed to either constructor leaves -1, and a null value leaves the empty
         * string.
         */
        public int id = -1;
        public String value = "";

        public SpinnerItem(Integer pID) {

            if (pID != null) {
                id = pID;
            }
        }

        public SpinnerItem(Integer pID, String pValue) {

            if (pID != null) {
                id = pID;
            }
            if (pValue != null) {
                value = pValue;
            }
        }

        @Override
        public String toString() {
            // Generate the text to be displayed
            return value;
        }

        /**
         * Example: (1, "A") equals both (1, "X") and (3, "A").
         */
        @Override
        public boolean equals(Object o) {
            // Equal when either the id or the value matches
            return o instanceof SpinnerItem ? (id == ((SpinnerItem) o).id || value
                    .equals(((SpinnerItem) o).value)) : super.equals(o);
        }
    }
}
