package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ralratro.frameworkestacionamento.barcode.BarcodeData;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CameraFrames;
import testsupport.Providers;
import testsupport.Singletons;

/** The ticket scanner, opened from the WPS ticket lookup's scan button. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {

    private Intent leitor;

    @Before
    public void abreOLeitor() throws Exception {
        Singletons.forget(MBFrameworkEstacionamento.class);
        Providers.createAll();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<MBMeioPagamento> meios = new ArrayList<>(List.of(new MBMeioPagamento("Pix", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix)));
        MBFrameworkEstacionamento.getInstance(host).iniciarWPS(new MBGaragemWPS(7, "http://127.0.0.1:8092", "senha", 6, "t1", "Garagem"), "u1", false, null, meios, new Callback() {
            @Override public void onSuccess() { }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        EstacionamentoWPSActivity tela = Robolectric.buildActivity(EstacionamentoWPSActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        tela.findViewById(R.id.estacionamento_scanner_ticket).performClick();
        leitor = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeActivity.class.getName(), leitor.getComponent().getClassName());
    }

    @Test
    public void aBarcodeInsideTheFrameComesBackAsBarcodeData() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, leitor).setup().get();

        // a corner of the camera frame, outside the scanner's frame: marked, not returned
        CameraFrames.showCode("999", new Rect(0, 0, 40, 40));
        assertFalse(scanner.isFinishing());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.pontoRectBracode1).getVisibility());

        // the middle of the camera frame, in portrait
        CameraFrames.showCode("123456789012", new Rect(330, 600, 390, 680));

        assertTrue(scanner.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());
        BarcodeData lido = shadowOf(scanner).getResultIntent().getParcelableExtra(BarcodeActivity.BarcodeObject);
        assertEquals("123456789012", lido.displayValue);
    }

    @Test
    public void aDeniedCameraPermissionShowsItsAlert() {
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, leitor).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);

        scanner.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        Dialog alerta = ShadowDialog.getLatestDialog();
        assertTrue(alerta.isShowing());
        assertEquals(scanner.getString(R.string.mb_sem_permissao_camera), ((TextView) alerta.findViewById(android.R.id.message)).getText().toString());
    }
}
