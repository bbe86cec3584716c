/*
 * Writes nullable boxed numbers and booleans to a Parcel with a one-byte presence flag (1 for a
 * value, 0 for null) before the value, and reads them back the same way. Reads must mirror writes
 * in type and order, because the Parcel has no field tags.
 */
package es.callarix.bikeandgo.model;

import android.os.Parcel;

public class ParcelableHelper {

	public static void writeLong(Parcel dest, Long object) {
        if(object != null) {
            dest.writeByte((byte) 1);
            dest.writeLong(object.longValue());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static Long readLong(Parcel src) {
        // For example, writeInteger(dest, 7) writes flag 1 then the int 7, while
        // writeInteger(dest, null) writes only 0, so the matching read consumes nothing more.
        return (src.readByte() == 1 ? src.readLong() : null);
    }

    public static void writeInteger(Parcel dest, Integer object) {
        if(object != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(object.intValue());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static Integer readInteger(Parcel src) {
        return (src.readByte() == 1 ? src.readInt() : null);
    }
    
    public static void writeDouble(Parcel dest, Double object) {
        if(object != null) {
            dest.writeByte((byte) 1);
            dest.writeDouble(object.doubleValue());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static Double readDouble(Parcel src) {
        return (src.readByte() == 1 ? src.readDouble() : null);
    }
    
    public static void writeBoolean(Parcel dest, Boolean object) {
        if(object != null) {
            dest.writeByte((byte) 1);
            // A present Boolean takes two bytes, the flag then 1 or 0; a null takes a single 0
            // byte.
            dest.writeByte((byte) (object.booleanValue() ? 1 : 0));
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static Boolean readBoolean(Parcel src) {
        // Any flag byte other than 1 is read as null, and the value byte is then never consumed.
        return (src.readByte() == 1 ? src.readByte() == 1 : null);
    }

}
