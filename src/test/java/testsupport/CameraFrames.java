/*
 * Plays the camera for scanner tests by giving the current CameraXSource a frame with one QR code,
 * whose text and bounding box the caller chooses. It then idles the main looper so the app handles
 * the frame before the caller asserts. showCodeInsideFrame first maps the screen's delimitador
 * view from view pixels into camera-frame pixels, then calls showCode.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.camera.CameraXSource;

import java.util.Collections;

/** Plays the camera: shows the started camera source a frame with one QR code. */
public final class CameraFrames {

    private CameraFrames() {
    }

    /** A frame whose code lies inside the screen's view {@code delimitador}. */
    public static void showCodeInsideFrame(Activity activity, String value) {
        View preview = activity.findViewById(br.com.ralratro.mbleitornf.R.id.preview);
        View frame = activity.findViewById(br.com.ralratro.mbleitornf.R.id.delimitador);
        Size size = CameraXSource.getCurrent().getPreviewSize();
        // Portrait: the frame's width runs along the view's height.
        float horz = preview.getWidth() / (float) size.getHeight();
        float vert = preview.getHeight() / (float) size.getWidth();
        // Rounding left and top up and right and bottom down, then moving one pixel further
        // inward, keeps the box strictly inside the frame. With horz 1.5, left 150 gives ceil(100)
        // + 1 = 101 and right 930 gives 620 - 1 = 619.
        Rect box = new Rect((int) Math.ceil(frame.getLeft() / horz) + 1, (int) Math.ceil(frame.getTop() / vert) + 1,
                (int) (frame.getRight() / horz) - 1, (int) (frame.getBottom() / vert) - 1);
        showCode(value, box);
    }

    public static void showCode(String value, Rect box) {
        // Idling afterwards runs whatever the source's frame handling posted to the main looper.
        CameraXSource.getCurrent().showFrame(Collections.singletonList(new Barcode(new QrCode(value, box))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Supplies only format, type, value, raw bytes and bounding box; every structured field and
     * the corner points are null.
     */
    private static final class QrCode implements BarcodeSource {
        private final String value;
        private final Rect box;

        QrCode(String value, Rect box) {
            this.value = value;
            this.box = box;
        }

        @Override public int getFormat() { return Barcode.FORMAT_QR_CODE; }
        @Override public int getValueType() { return Barcode.TYPE_TEXT; }
        @Override public Rect getBoundingBox() { return box; }
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
        @Override public String getDisplayValue() { return value; }
        @Override public String getRawValue() { return value; }
        /**
         * getBytes encodes with the platform's default charset.
         */
        @Override public byte[] getRawBytes() { return value.getBytes(); }
        @Override public Point[] getCornerPoints() { return null; }
    }
}
