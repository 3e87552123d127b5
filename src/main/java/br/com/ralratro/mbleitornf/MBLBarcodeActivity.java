/*
 * Camera screen that reads QR codes with ML Kit on a CameraX preview and hands the text to the
 * MBLeitorNF listener or to a note screen. Each detected frame has its bounding box scaled into
 * preview-view pixels, and four corner markers are drawn there. A reading is accepted only when
 * the box lies fully inside the delimitador view. The first accepted reading starts a metadata
 * lookup when an API key is set, or otherwise reports the text and closes. A lookup of type
 * "nfce2" opens MBLExibirNotaActivity, and a RESULT_OK from it closes the scanner. Any other type,
 * or a lookup error, reports the text and closes. onCreate obtains the camera provider future, and
 * onResume blocks on it. The camera source is built in onResume and released in onPause and
 * onDestroy.
 */
package br.com.ralratro.mbleitornf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;

import br.com.ralratro.mbleitornf.barcode.MBLBarcodeData;
import br.com.ralratro.mbleitornf.conexao.MBLConexao;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoConsultarMetadados;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoListener;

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
 * Activity referente ao leitor de código de barras
 */
public final class MBLBarcodeActivity extends MBLBaseActivity implements MBLConexaoListener {
    private static final String TAG = "BARCODE";
    /**
     * Request code for the camera permission; onRequestPermissionsResult handles only results
     * carrying this code and passes every other code to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Extra key under which the MBLBarcodeData of an accepted reading is put in the activity
     * result.
     */
    public static final String BarcodeObject = "Barcode";
    public static final String BarcodeFormat = "BarcodeFormat";
    private PreviewView preview;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Null whenever the camera is released (after onPause or onDestroy), and rebuilt in onResume;
     * the detection callback checks this before using it.
     */
    private CameraXSource cameraSource;
    /**
     * Set in onCreate and awaited by hasCameraAvailable each time onResume runs.
     */
    private Future<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Set to QR code in onCreate and passed to the ML Kit options whenever a camera source is
     * built.
     */
    private int barcodeFormat;
    /**
     * Four corner markers, placed at top-left, top-right, bottom-left and bottom-right of the
     * scaled box.
     */
    private ImageView barcodeRectMark1;
    private ImageView barcodeRectMark2;
    private ImageView barcodeRectMark3;
    private ImageView barcodeRectMark4;
    /**
     * Detection runs on every analysed frame. This flag makes only the first accepted reading
     * start tratarResultadoBarcode, and onResume clears it unless a metadata lookup is pending.
     */
    private boolean resultadoLidoComSucesso;
    /**
     * Box of the latest detection in preview-view pixels, written by onDetectionTaskSuccess and
     * read later inside the runOnUiThread block of mostrarMarcadorRectBarcode.
     */
    private float barcodeLeft;
    private float barcodeTop;
    private float barcodeRight;
    private float barcodeBottom;
    private ImageButton botaoFechar;
    private Button botaoNovoEnvio;
    /**
     * Display value of the accepted code, sent to the lookup, to the listener and as the URL extra
     * of the note screen.
     */
    private String resultadoLido;
    /**
     * Frame whose layout bounds (left, top, right, bottom) decide whether a detected box is
     * accepted.
     */
    private ImageView delimitador;
    private ProgressBar carregando;
    /**
     * Lookup in progress or last run; onResume reads its status and onDestroy cancels it.
     */
    private MBLConexaoConsultarMetadados conexaoConsultarMetadados;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.mbl_barcode_leitor);
        preview = findViewById(R.id.preview);
        delimitador = findViewById(R.id.delimitador);
        botaoFechar = findViewById(R.id.botao_fechar);
        botaoFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the scanner closes whether or not anyone is told of
                // the cancel.
                if (MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener() != null) {
                    MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener().cancelouLeituraComAcao(MBLeitorNF.TipoAcao.AcaoFechar);
                }
                fecharScanner();
            }
        });
        botaoNovoEnvio = findViewById(R.id.botao_mudar_envio);
        botaoNovoEnvio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener() != null) {
                    MBLeitorNF.getInstance(MBLBarcodeActivity.this).getMBLeitorNFListener().cancelouLeituraComAcao(MBLeitorNF.TipoAcao.AcaoCameraEnvioOutraForma);
                }
                fecharScanner();
            }
        });
        carregando = findViewById(R.id.progress_barcode);
        barcodeRectMark1 = findViewById(R.id.pontoRectBracode1);
        barcodeRectMark2 = findViewById(R.id.pontoRectBracode2);
        barcodeRectMark3 = findViewById(R.id.pontoRectBracode3);
        barcodeRectMark4 = findViewById(R.id.pontoRectBracode4);
        // Registered in onCreate so it can be launched later from conexaoRetornouComSucesso; the
        // Activity Result API requires registration before the activity starts.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    /**
                     * Trata o retorno da MBLExibirNotaActivity
                     * @param result resultado da atividade
                     */
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        int resultCode = result.getResultCode();
                        // Any other result leaves the scanner open; onResume then clears the read
                        // flag so detection can accept a new code.
                        if (resultCode == Activity.RESULT_OK) {
                            fecharScanner();
                        }
                    }
                });
        barcodeFormat = Barcode.FORMAT_QR_CODE;
        // Only asks for permission here; the camera itself is started in onResume.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }

        // The future must exist before onResume, since hasCameraAvailable calls get() on it.
        startCameraQuery();
    }

    /**
     * Obtém a referência da câmera do telefone
     */
    private void startCameraQuery() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
    }

    /**
     * Cria a fonte da câmera que faz a leitura do código de barras
     */
    private void createCameraSource(int barcodeFormat) {
        // O parâmetro barcodeFormat define o tipo de código que deverá ser lido pelo ML Kit
        BarcodeScanner barcodeDetector = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(barcodeFormat)
                .build());

        // Each finished detection task reports its barcode list to onDetectionTaskSuccess; no
        // failure listener is attached, so failed frames are ignored.
        CameraSourceConfig.Builder builder = new CameraSourceConfig.Builder(getApplicationContext(),
                barcodeDetector,  (task) -> task.addOnSuccessListener(this::onDetectionTaskSuccess))
                .setFacing(1);
        // Frames are rendered into the preview view, whose size is later used to scale bounding
        // boxes.
        cameraSource = new CameraXSource(builder.build(), preview);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera and nulls the field, so a detection arriving late returns early.
        if (cameraSource != null) {
            cameraSource.close();
            cameraSource = null;
        }

        if (conexaoConsultarMetadados != null) {
            // The field is cleared after cancelling, so onResume would see no pending lookup.
            conexaoConsultarMetadados.cancelar();
            conexaoConsultarMetadados = null;
        }
    }

    /**
     * Runs once per analysed frame, and only the first barcode in the list is considered.
     */
    public void onDetectionTaskSuccess(List<Barcode> barcodes) {
        // Verificar se identificou o elemento Barcode
        if (barcodes.size() > 0) {
            Barcode barcode = barcodes.get(0);
            Rect boundingBox = null;
            if (barcode != null) {
                boundingBox = barcode.getBoundingBox();
            }
            // A frame that arrives after onPause or onDestroy released the camera is dropped.
            if (cameraSource == null) {
                return;
            }
            // The box is in camera-frame pixels, so the preview size is needed to map it onto the
            // view.
            Size previewSize = cameraSource.getPreviewSize();

            if ((boundingBox != null) && (previewSize != null)) {
                float previewSizeWidth = previewSize.getWidth();
                float previewSizeHeight = previewSize.getHeight();

                // In portrait the camera width runs along the view height, so the values are
                // swapped only in landscape to keep the pairing right.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    previewSizeWidth = previewSize.getHeight();
                    previewSizeHeight = previewSize.getWidth();
                }

                float previewViewHeight = preview.getHeight();
                float previewViewWidth = preview.getWidth();

                // Example in portrait: a preview of 1280x720 shown in a 1080x1920 view gives
                // vertScale 1920/1280 = 1.5 and horzScale 1080/720 = 1.5, so a box left of 100
                // maps to 150.
                float vertScale = previewViewHeight / previewSizeWidth;
                float horzScale = previewViewWidth / previewSizeHeight;

                barcodeLeft = (boundingBox.left * horzScale);
                barcodeTop = (boundingBox.top * vertScale);
                barcodeRight = (boundingBox.right * horzScale);
                barcodeBottom = (boundingBox.bottom * vertScale);

                // The delimitador bounds are its layout position in pixels, compared directly with
                // the scaled box values.
                int delimitadorBottom = delimitador.getBottom();
                int delimitadorTop = delimitador.getTop();
                int delimitadorLeft = delimitador.getLeft();
                int delimitadorRight = delimitador.getRight();

                // Markers show for any box found, even one that falls outside the frame and is
                // rejected below.
                mostrarMarcadorRectBarcode();

                // The box must be fully inside the frame: with a delimitador spanning 100 to 500
                // horizontally, a box from 150 to 450 passes while one starting at 90 does not.
                if (barcodeLeft >= delimitadorLeft && barcodeRight <= delimitadorRight && barcodeTop >= delimitadorTop && barcodeBottom <= delimitadorBottom) {
                    MBLBarcodeData data = new MBLBarcodeData(
                            barcode.getDisplayValue(),
                            barcode.getRawValue(),
                            barcode.getValueType());
                    Intent result = new Intent();
                    result.putExtra(BarcodeObject, data);
                    // The result intent is set again on every accepted frame, while the guard
                    // below limits handling to the first one.
                    setResult(CommonStatusCodes.SUCCESS, result);

                    // Stops a second lookup or a second listener call while the first reading is
                    // being handled.
                    if (!resultadoLidoComSucesso) {
                        resultadoLido = data.displayValue;
                        tratarResultadoBarcode();
                    }
                }
            }
        } else {
            // An empty list hides the markers; a detection without a box or a preview size leaves
            // them where they were.
            esconderMarcadorRectBarcode();
        }
    }

    /**
     * Esconde o retângulo de leitura do código de barras.
     */
    private void esconderMarcadorRectBarcode() {
        // Posted with runOnUiThread so the view changes happen on the UI thread whichever thread
        // delivers the detection.
        runOnUiThread(() -> {
            if (barcodeRectMark1 != null) barcodeRectMark1.setVisibility(View.GONE);
            if (barcodeRectMark2 != null) barcodeRectMark2.setVisibility(View.GONE);
            if (barcodeRectMark3 != null) barcodeRectMark3.setVisibility(View.GONE);
            if (barcodeRectMark4 != null) barcodeRectMark4.setVisibility(View.GONE);
        });
    }

    /**
     * Mostra o retângulo de leitura do código de barras.
     */
    private void mostrarMarcadorRectBarcode() {
        // setX and setY place each marker's own top-left corner, not its centre, on the corner of
        // the box.
        runOnUiThread(() -> {
            if (barcodeRectMark1 != null) {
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
     * Blocks on the provider future. Any failure, or no back camera, gives false.
     */
    private boolean hasCameraAvailable() {
        try {
            // get() blocks the calling thread, which is the UI thread in onResume, until the
            // provider is ready.
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            if (cameraProvider != null) {
                return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
            }
        } catch (ExecutionException | InterruptedException | CameraInfoUnavailableException e) {
            Log.w(TAG, "hasCameraAvailable: ", e);
        }

        return false;
    }

    /**
     * Inicia o Processo da leitura da câmera
     */
    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag so that scanning resumes after returning from MBLExibirNotaActivity with
        // a result other than RESULT_OK. A metadata lookup still pending keeps it set, so no second
        // lookup starts.
        resultadoLidoComSucesso = conexaoConsultarMetadados != null && conexaoConsultarMetadados.getStatus() != AsyncTask.Status.FINISHED;
        // Verificar se existe Câmera no mobile
        if (hasCameraAvailable()) {
            // onPause nulls the source, so a new one is built after every pause and only a source
            // not yet closed would be reused.
            if (cameraSource == null) {
                createCameraSource(barcodeFormat);
            }
            cameraSource.start();
        } else {
            // The dialog cannot be dismissed except by its button, which closes the scanner.
            exibirMensagem(MBLBarcodeActivity.this, R.string.mbl_erro_camera_nao_disponivel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fecharScanner();
                    }
                });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing on every pause releases the camera while the note screen or another app is in
        // front.
        if (cameraSource != null) {
            cameraSource.close();
            cameraSource = null;
        }
    }

    /**
     * Caso o usuário ainda não tenha autorizado o acesso a câmera do mobile, o mesmo será
     * solicitado
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // The answer arrives in onRequestPermissionsResult with this request code.
        ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
    }

    /**
     * Desfechando a resposta da permissão de acesso a camera do mobile.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array is treated like a grant: no dialog is shown and the screen stays
        // open.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A denial shows a non-cancelable dialog whose only button closes the scanner.
        exibirMensagem(MBLBarcodeActivity.this, R.string.mbl_sem_permissao_camera,
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fecharScanner();
            }
        });
    }

    private void fecharScanner() {
        // Finishing returns whatever result was last set in onDetectionTaskSuccess to the caller.
        finish();
    }

    private void tratarResultadoBarcode() {
        // Set first, so frames still arriving during the lookup are ignored.
        resultadoLidoComSucesso = true;
        if (MBLeitorNF.getInstance(this).getApiKey() != null) {
            carregando.setVisibility(View.VISIBLE);
            // The activity is both context and listener, so the lookup answers through
            // conexaoRetornouComSucesso or conexaoRetornouComErro.
            conexaoConsultarMetadados = new MBLConexaoConsultarMetadados(this, this, resultadoLido, MBLeitorNF.getInstance(this).getApiKey());
            conexaoConsultarMetadados.iniciar();
        } else {
            if (MBLeitorNF.getInstance(this).getMBLeitorNFListener() != null) {
                MBLeitorNF.getInstance(this).getMBLeitorNFListener().completouLeituraComQrCode(resultadoLido);
            }
            fecharScanner();
        }
    }

    @Override
    public void conexaoRetornouComSucesso(MBLConexao conexao) {
        carregando.setVisibility(View.GONE);
        if (conexao instanceof MBLConexaoConsultarMetadados) {
            MBLConexaoConsultarMetadados consultarMetadados = (MBLConexaoConsultarMetadados) conexao;

            // Only type "nfce2" opens the note screen, and the scanner stays open until that
            // screen returns.
            if (consultarMetadados.getTipo().equals("nfce2")) {
                Intent intent = new Intent(this, MBLExibirNotaActivity.class);
                intent.putExtra(MBLExibirNotaActivity.URL, resultadoLido);
                activityResultLauncher.launch(intent);
            } else {
                if (MBLeitorNF.getInstance(this).getMBLeitorNFListener() != null) {
                    MBLeitorNF.getInstance(this).getMBLeitorNFListener().completouLeituraComQrCode(resultadoLido);
                }
                fecharScanner();
            }
        }
    }

    @Override
    public void conexaoRetornouComErro(MBLConexao conexao) {
        carregando.setVisibility(View.GONE);
        // Stops the preview before the scanner closes below.
        if (cameraSource != null) {
            cameraSource.stop();
        }
        // On error the read text is still reported, the same as for a successful lookup of a type
        // other than "nfce2".
        if (conexao instanceof MBLConexaoConsultarMetadados) {
            if (MBLeitorNF.getInstance(this).getMBLeitorNFListener() != null) {
                MBLeitorNF.getInstance(this).getMBLeitorNFListener().completouLeituraComQrCode(resultadoLido);
            }
            fecharScanner();
        }
    }

    @Override
    public void onBackPressed() {
        // The listener hears AcaoVoltar before the default back handling finishes the screen.
        if (MBLeitorNF.getInstance(this).getMBLeitorNFListener() != null) {
            MBLeitorNF.getInstance(this).getMBLeitorNFListener().cancelouLeituraComAcao(MBLeitorNF.TipoAcao.AcaoVoltar);
        }
        super.onBackPressed();
    }
}
