package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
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
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.camera.CameraXSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The ticket scanner, opened from the WPS ticket lookup's scan button. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {

    private Intent leitor;

    @Before
    public void abreOLeitor() throws Exception {
        java.lang.reflect.Field instancia = MBFrameworkEstacionamento.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        Robolectric.setupContentProvider(MlKitInitProvider.class);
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

    /** ML Kit keeps its context in a static; the next test's provider starts it again. */
    @After
    public void fechaOMlKit() throws Exception {
        for (java.lang.reflect.Field campo : MlKitContext.class.getDeclaredFields()) {
            if (campo.getType() == MlKitContext.class) {
                campo.setAccessible(true);
                campo.set(null, null);
            }
        }
    }

    /** A barcode whose box is the given one, in the camera frame's coordinates (1280x720). */
    private static Barcode codigo(String valor, Rect caixa) {
        BarcodeSource fonte = (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class}, (p, metodo, args) -> {
            switch (metodo.getName()) {
                case "getFormat": return Barcode.FORMAT_ITF;
                case "getValueType": return Barcode.TYPE_TEXT;
                case "getBoundingBox": return caixa;
                case "getCornerPoints": return new Point[]{new Point(caixa.left, caixa.top), new Point(caixa.right, caixa.top), new Point(caixa.right, caixa.bottom), new Point(caixa.left, caixa.bottom)};
                case "getDisplayValue": case "getRawValue": return valor;
                default: return null;
            }
        });
        return new Barcode(fonte);
    }

    @Test
    public void aBarcodeInsideTheFrameComesBackAsBarcodeData() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, leitor).setup().get();

        // a corner of the camera frame, outside the scanner's frame: marked, not returned
        CameraXSource.getCurrent().showFrame(List.of(codigo("999", new Rect(0, 0, 40, 40))));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanner.isFinishing());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.pontoRectBracode1).getVisibility());

        // the middle of the camera frame, in portrait
        CameraXSource.getCurrent().showFrame(List.of(codigo("123456789012", new Rect(330, 600, 390, 680))));
        shadowOf(Looper.getMainLooper()).idle();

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
