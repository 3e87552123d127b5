/*
 * Wraps an AlertDialog, built from a custom layout and style, to show a loading view over an
 * activity. The cancelable flag is read only inside show, so setCancelable must come first.
 * dismiss and isShowing need show to have run, because alertDialog is null until then. Each call
 * to show builds a fresh dialog.
 */
package br.com.ralratro.mbleitornf.componentes;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;

import br.com.ralratro.mbleitornf.R;

public class MBLCustomLoadingDialog {

    private final Activity activity;
    private AlertDialog alertDialog;
    private boolean cancelavel = true;

    public MBLCustomLoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void dismiss() {
        alertDialog.dismiss();
    }

    public boolean isShowing() {
        return alertDialog.isShowing();
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MBLCustomLoadingDialogStyle);
        LayoutInflater inflater = activity.getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.mbl_custom_loading_dialog, null));
        builder.setCancelable(cancelavel);
        alertDialog = builder.create();
        alertDialog.show();
    }

    public void setCancelable(boolean cancelavel) {
        this.cancelavel = cancelavel;
    }
}
