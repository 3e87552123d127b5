/*
 * Immutable carrier of one barcode read, holding display text, raw text and a format code, which
 * can be passed between components as a Parcelable.
 */
package br.com.ralratro.mbleitornf.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class MBLBarcodeData implements Parcelable {
    public final String displayValue;
    public final String rawValue;
    public final int valueFormat;

    public MBLBarcodeData(String _displayValue, String _rawValue, int _valueFormat) {
        this.displayValue = _displayValue;
        this.rawValue = _rawValue;
        this.valueFormat = _valueFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayValue);
        dest.writeString(rawValue);
        dest.writeInt(valueFormat);
    }

    /**
     * Rebuilds instances, and arrays of them, when a parcel is read back.
     */
    public static final Creator<MBLBarcodeData> CREATOR = new Creator<MBLBarcodeData>() {
        public MBLBarcodeData createFromParcel(Parcel in) {
            return new MBLBarcodeData(in);
        }

        public MBLBarcodeData[] newArray(int size) {
            return new MBLBarcodeData[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: two strings, then an int. Changing one
     * order without the other mixes up the fields.
     */
    public MBLBarcodeData(Parcel in) {
        this.displayValue = in.readString();
        this.rawValue = in.readString();
        this.valueFormat = in.readInt();
    }
}
