/*
 * Scans a barcode with ML Kit over a CameraX preview. It returns the first detected barcode whose
 * box, scaled to preview coordinates, lies inside a square frame drawn on screen. onCreate binds
 * the views, sizes the frame and starts fetching the camera provider. onResume checks that
 * provider for a back camera, then builds the CameraXSource once and starts it. Each detection
 * result goes to onDetectionTaskSuccess, which stores the scaled box in the four barcode fields,
 * moves corner markers there, and finishes with a BarcodeData extra once the box fits.
 */
package br.com.ralratro.frameworkestacionamento;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;

import br.com.ralratro.frameworkestacionamento.barcode.BarcodeData;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.camera.CameraSourceConfig;
import com.google.mlkit.vision.camera.CameraXSource;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Controle ML Kit
 */
public final class BarcodeActivity extends AppCompatActivity
{
    /**
     * Public keys for intent extras: BarcodeFormat and BarcodeMessage are read in onCreate, and
     * BarcodeObject carries the result back to the caller.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";
    public static final String BarcodeFormat = "BarcodeFormat";
    public static final String BarcodeMessage = "BarcodeMessage";
    private static final String TAG = "BARCODE";
    /**
     * Request code that onRequestPermissionsResult matches to tell the camera request apart from
     * any other permission request.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    public static final String FBScreenView = "FBScreenView";
    public static final String GAScreenView = "GAScreenView";

    /**
     * Built lazily in onResume and reused across pause and resume; it stays null until then, hence
     * the null checks in onPause and onDestroy.
     */
    private CameraXSource cameraSource;
    private PreviewView preview;
    private ImageView delimitador;
    private ImageView barcodeRectMark1;
    private ImageView barcodeRectMark2;
    private ImageView barcodeRectMark3;
    private ImageView barcodeRectMark4;
    /**
     * Bit mask of ML Kit formats taken from the BarcodeFormat extra, defaulting to all formats,
     * and handed to createCameraSource.
     */
    private int barcodeFormat;
    /**
     * The last detected box in preview pixels, written by onDetectionTaskSuccess and read later by
     * the marker lambda on the UI thread.
     */
    private float barcodeLeft;
    private float barcodeRight;
    private float barcodeTop;
    private float barcodeBottom;
    /**
     * Assigned by startCameraQuery in onCreate; hasCameraAvailable blocks on it, so it must be set
     * before the first onResume.
     */
    private Future<ProcessCameraProvider> cameraProviderFuture;

    /**
     * Inicialização da camera, neste caso utilizando a camera padrão posterior
     */
    private void createCameraSource(int barcodeFormat)
    {
        // The scanner reports only the formats present in the mask.
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().setBarcodeFormats(barcodeFormat).build();
        BarcodeScanner scanner = BarcodeScanning.getClient(options);
        // 1 = camera traseira
        CameraSourceConfig config = new CameraSourceConfig.Builder(getApplicationContext(), scanner, task -> task.addOnSuccessListener(this::onDetectionTaskSuccess)).setFacing(1).build();
        // The source renders into preview, so preview must already be bound from the layout when
        // this runs.
        cameraSource = new CameraXSource(config, preview);
    }

    /**
     * Método que é chamado após a tela ser rotacionada
     *
     * @param newConfig novos parâmetros da tela
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-sizes the frame and the shade views for the new orientation; otherwise they keep the
        // sizes computed for the old one.
        definirDelimitadorBarcode(newConfig.orientation);
    }


    /**
     * Configurar o delimitador de código de barras.
     *
     * @param orientation orientação (portarit ou landscape)
     */
    private void definirDelimitadorBarcode(int orientation)
    {
        // The frame side is based on widthPixels in portrait and heightPixels in landscape.
        int width = getResources().getDisplayMetrics().widthPixels;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            width = getResources().getDisplayMetrics().heightPixels;
        }
        // Dividing before multiplying drops the remainder: 1080 / 5 * 4 = 864, and 1081 also gives
        // 864.
        width = width / 5 * 4;


        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) delimitador.getLayoutParams();
        params.width = width;
        params.height = width;
        delimitador.setLayoutParams(params);
        delimitador.bringToFront();

        // Four shade views fill the space around the square: top and bottom each take half the
        // leftover height, and left and right each take half the leftover width at the square's
        // height.
        ImageView fundoTop = (ImageView) findViewById(R.id.layoutFundoTop);
        ImageView fundoRight = (ImageView) findViewById(R.id.layoutFundoRight);
        ImageView fundoBottom = (ImageView) findViewById(R.id.layoutFundoBottom);
        ImageView fundoLeft = (ImageView) findViewById(R.id.layoutFundoLeft);


        params = (RelativeLayout.LayoutParams) fundoTop.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Example: a screen height of 1920 with a side of 864 gives top and bottom bands of (1920
        // - 864) / 2 = 528 px.
        params.height = (getResources().getDisplayMetrics().heightPixels - width) / 2;
        fundoTop.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) fundoRight.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // With a width of 1080 and a side of 864, each side band is 108 px wide, centred
        // vertically so it lines up with the square.
        params.width = (getResources().getDisplayMetrics().widthPixels - width) / 2;
        params.height = width;
        fundoRight.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) fundoBottom.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.height = (getResources().getDisplayMetrics().heightPixels - width) / 2;
        fundoBottom.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) fundoLeft.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.width = (getResources().getDisplayMetrics().widthPixels - width) / 2;
        params.height = width;
        fundoLeft.setLayoutParams(params);
    }

    /**
     * Chamada quando a activity é executada. Inicia a pesquisa em plano de fundo.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.mb_barcode_leitor);

        preview = (PreviewView) findViewById(R.id.preview);
        delimitador = (ImageView) findViewById(R.id.delimitador);
        barcodeRectMark1 = (ImageView) findViewById(R.id.pontoRectBracode1);
        barcodeRectMark2 = (ImageView) findViewById(R.id.pontoRectBracode2);
        barcodeRectMark3 = (ImageView) findViewById(R.id.pontoRectBracode3);
        barcodeRectMark4 = (ImageView) findViewById(R.id.pontoRectBracode4);

        // Uses the current orientation, since onConfigurationChanged only covers later rotations.
        definirDelimitadorBarcode(getResources().getConfiguration().orientation);

        // Read before onResume, which passes it to createCameraSource on first use.
        barcodeFormat = getIntent().getIntExtra(BarcodeFormat, Barcode.FORMAT_ALL_FORMATS);
        String mensagemAjuda = getIntent().getStringExtra(BarcodeMessage);
        // The help panel is shown only when the caller passed a message.
        if (mensagemAjuda != null) {
            findViewById(R.id.ajudaView).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.mensagemTextView)).setText(mensagemAjuda);
        }

        // The permission request is asynchronous: startCameraQuery still runs at once, and the
        // user's answer arrives later in onRequestPermissionsResult.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED)
        {
            requestCameraPermission();
        }

        startCameraQuery();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // cameraSource is still null if onResume never found a camera.
        if(cameraSource != null)
            cameraSource.close();
    }

    /**
     * Método acionado após a pesquisa terminar.
     *
     * @param barcodes lista de código identificado
     */
    public void onDetectionTaskSuccess(List<Barcode> barcodes)
    {
        // An empty list hides the corner markers; a non-empty list uses only its first barcode.
        if(barcodes.size() > 0)
        {
            Barcode barcode = barcodes.get(0);
            Rect boundingBox = null;
            if(barcode != null)
                boundingBox = barcode.getBoundingBox();

            // Returns and leaves the markers as they are when no box or no preview size is known.
            Size previewSize = cameraSource.getPreviewSize();
            if(boundingBox == null || previewSize == null)
                return;

            int width = previewSize.getWidth();
            int height = previewSize.getHeight();

            //Orientação
            int orientation = getResources().getConfiguration().orientation;
            // In landscape the preview size's width and height are swapped before scaling.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = previewSize.getHeight();
                height = previewSize.getWidth();
            }

            float heightPreview = preview.getHeight();
            float widthPreview = preview.getWidth();

            // proporcaoWidth scales y values by view height over image width, and proporcaoHeigth
            // scales x values by view width over image height. Example: a 1280x720 image in
            // portrait inside a 1080x1920 view gives 1920/1280 = 1.5 and 1080/720 = 1.5, so a box
            // left of 100 becomes 150.
            float proporcaoWidth = heightPreview / width;
            float proporcaoHeigth = widthPreview / height;

            barcodeLeft = boundingBox.left * proporcaoHeigth;
            barcodeTop = boundingBox.top * proporcaoWidth;
            barcodeRight = boundingBox.right * proporcaoHeigth;
            barcodeBottom = boundingBox.bottom * proporcaoWidth;

            // The frame's bounds are in its parent's coordinates, and the test below compares them
            // directly with the scaled box.
            int delimitadorBottom = delimitador.getBottom();
            int delimitadorTop = delimitador.getTop();
            int delimitadorLeft = delimitador.getLeft();
            int delimitadorRight = delimitador.getRight();

            // Markers are moved before the containment check, so they follow the barcode even
            // while it is outside the frame.
            mostrarMarcadorRectBarcode();

            // The barcode is accepted only when all four box edges fall inside the frame;
            // otherwise scanning continues with the next result.
            if (barcodeLeft >= delimitadorLeft && barcodeRight <= delimitadorRight && barcodeTop >= delimitadorTop && barcodeBottom <= delimitadorBottom)
            {
                BarcodeData barcodeData = new BarcodeData(barcode.getDisplayValue(), barcode.getRawValue(), barcode.getValueType());
                Intent data = new Intent();
                data.putExtra(BarcodeObject, barcodeData);
                // The caller receives CommonStatusCodes.SUCCESS with the BarcodeData stored under
                // BarcodeObject.
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
            }
        } else
            esconderMarcadorRectBarcode();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stopping on pause keeps the source, so onResume can start it again without rebuilding
        // it.
        if(cameraSource != null)
            cameraSource.stop();
    }

    /**
     * Resposta do usuário para a solicitação de permissão
     *
     * @param requestCode  código da solicitação de permissão
     * @param permissions  permissões solicitadas
     * @param grantResults PERMISSION_GRANTED ou PERMISSION_DENIED. Correspondendo ao array de permissões
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != RC_HANDLE_CAMERA_PERM)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grant array shows nothing; a denial shows an alert whose OK button finishes the
        // activity.
        if (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            exibirAlerta(R.string.mb_sem_permissao_camera);
    }

    /**
     * Iniciar a verificação da câmera
     */
    @Override
    public void onResume()
    {
        super.onResume();
        AnalyticsUtils.sendScreenView(this, getString(R.string.mb_ga_scanner_de_ticket), getString(R.string.mb_fb_sw_scanner_ticket), null, null);
        // Blocks on cameraProviderFuture. With no back camera or a failed lookup, an alert is
        // shown and the camera is never built.
        if (hasCameraAvailable())
        {
            if(cameraSource == null)
                createCameraSource(barcodeFormat);
            cameraSource.start();
        }
        else
            exibirAlerta(R.string.mb_erro_camera_nao_disponivel);
    }

    /**
     * Caso seja necessário, solicita permissão de acesso à câmera neste dispositivo
     */
    private void requestCameraPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
    }

    /**
     * Mostrar marcador de quadrado do cód. de barras
     */
    private void mostrarMarcadorRectBarcode()
    {
        // View changes are posted with runOnUiThread, and the lambda reads the barcode fields when
        // it runs, not when it is posted.
        runOnUiThread(() -> {
            if (barcodeRectMark1 != null) {
                // Each marker's top-left point sits on one box corner: 1 top-left, 2 top-right, 3
                // bottom-left, 4 bottom-right.
                barcodeRectMark1.setX(barcodeLeft);
                barcodeRectMark1.setY(barcodeTop);
                barcodeRectMark1.setVisibility(View.VISIBLE);
                barcodeRectMark1.bringToFront();
            }

            if (barcodeRectMark2 != null) {
                barcodeRectMark2.setX(barcodeRight);
                barcodeRectMark2.setY(barcodeTop);
                barcodeRectMark2.setVisibility(View.VISIBLE);
                barcodeRectMark2.bringToFront();
            }

            if (barcodeRectMark3 != null) {
                barcodeRectMark3.setX(barcodeLeft);
                barcodeRectMark3.setY(barcodeBottom);
                barcodeRectMark3.setVisibility(View.VISIBLE);
                barcodeRectMark3.bringToFront();
            }

            if (barcodeRectMark4 != null) {
                barcodeRectMark4.setX(barcodeRight);
                barcodeRectMark4.setY(barcodeBottom);
                barcodeRectMark4.setVisibility(View.VISIBLE);
                barcodeRectMark4.bringToFront();
            }
        });
    }

    /**
     * Esconder marcador de quadrado do cód. de barras
     */
    private void esconderMarcadorRectBarcode()
    {
        // Posted to the UI thread the same way as mostrarMarcadorRectBarcode, so shows and hides
        // run in the order they were posted.
        runOnUiThread(() -> {
            if (barcodeRectMark1 != null)
                barcodeRectMark1.setVisibility(View.GONE);

            if (barcodeRectMark2 != null)
                barcodeRectMark2.setVisibility(View.GONE);

            if (barcodeRectMark3 != null)
                barcodeRectMark3.setVisibility(View.GONE);

            if (barcodeRectMark4 != null)
                barcodeRectMark4.setVisibility(View.GONE);
        });
    }

    /**
     * Shows a message whose only button dismisses the dialog and finishes the activity, without
     * setting a result here.
     */
    private void exibirAlerta(@StringRes int mensagem)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensagem).
                setPositiveButton(R.string.mb_ok, (dialog, index) -> {
                    dialog.dismiss();
                    finish();
                }).show();
    }

    /**
     * Verificar se existe uma camera disponivel no celular
     *
     * @return {@code true} caso exista uma camera, {@code false} caso contrário
     */
    private boolean hasCameraAvailable()
    {
        boolean existeCameraPadrao = false;
        try
        {
            // get() blocks the calling thread until the provider is ready, and onResume calls this
            // on the main thread.
            ProcessCameraProvider provider = cameraProviderFuture.get();

            if (provider != null)
                existeCameraPadrao = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        } catch (ExecutionException | InterruptedException | CameraInfoUnavailableException e)
        {
            // Any failure during the lookup is logged and counted as no camera.
            Log.w(TAG, "hasCameraAvailable: ", e);
        }
        return existeCameraPadrao;
    }

    private void startCameraQuery()
    {
        // Starts the asynchronous provider lookup that hasCameraAvailable later waits on.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
    }
}
