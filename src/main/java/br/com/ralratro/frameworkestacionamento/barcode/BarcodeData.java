/*
 * Immutable holder for a scanned barcode's display text, raw text and integer format code that can
 * be passed between Android components as a Parcelable. writeToParcel writes the three fields in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package br.com.ralratro.frameworkestacionamento.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class BarcodeData implements Parcelable {
    public final String displayValue;

    public final String rawValue;

    public final int valueFormat;

    public BarcodeData(String displayValue, String rawValue, int valueFormat) {
        this.displayValue = displayValue;
        this.rawValue = rawValue;
        this.valueFormat = valueFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayValue);
        dest.writeString(this.rawValue);
        dest.writeInt(this.valueFormat);
    }

    /**
     * Must read the fields in the order writeToParcel wrote them: display value, raw value, then
     * format. Swapping the two string reads would exchange them without any error.
     */
    public BarcodeData(Parcel in) {
        this.displayValue = in.readString();
        this.rawValue = in.readString();
        this.valueFormat = in.readInt();
    }

    public static final Parcelable.Creator<BarcodeData> CREATOR = new Parcelable.Creator<BarcodeData>() {
        @Override
        public BarcodeData createFromParcel(Parcel source) {
            return new BarcodeData(source);
        }

        @Override
        public BarcodeData[] newArray(int size) {
            return new BarcodeData[size];
        }
    };
}
