package br.com.ralratro.mbleitornf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.vision.camera.CameraXSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MBLeitorNFTest {

    @Test
    public void iniciarLeitorOpensTheScannerWithTheCameraStarted() {
        // Android starts the providers of the manifest before the app's screens; Robolectric doesn't.
        Robolectric.setupContentProvider(MlKitInitProvider.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        MBLeitorNF.getInstance(host).iniciarLeitor("key");

        Intent aberta = shadowOf(host).getNextStartedActivity();
        assertEquals(MBLBarcodeActivity.class.getName(), aberta.getComponent().getClassName());
        MBLBarcodeActivity leitor = Robolectric.buildActivity(MBLBarcodeActivity.class, aberta).setup().get();
        assertNotNull(leitor.findViewById(R.id.preview));
        assertNotNull(CameraXSource.getCurrent());
    }
}
