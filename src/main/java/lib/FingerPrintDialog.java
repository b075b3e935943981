/*
 * A non-cancelable, untitled dialog with a cancel button, using one of two layouts depending on
 * deleteData. showDialog builds and shows it. The cancel button dismisses it and then calls the
 * subclass's cancelClicked, while cancel() dismisses it from code without that call.
 */
package lib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import net.beldelix.bbs.R;

public abstract class FingerPrintDialog {
    Dialog dialog;
    boolean deleteData = false;

    public FingerPrintDialog(){ }

    public FingerPrintDialog(boolean deleteData){
        this.deleteData = deleteData;
    }

    public void showDialog(Context context) {
        dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses do not close the dialog; it closes through the cancel button or cancel().
        dialog.setCancelable(false);
        if(deleteData)
            dialog.setContentView(R.layout.fingerprint_dialog_delete);
        else
            dialog.setContentView(R.layout.fingerprint_dialog);
        // Spans the full screen width, with height sized to its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Both layouts must contain a view with id cancel, or this lookup returns null.
        Button cancelButton = dialog.findViewById(R.id.cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelClicked();
            }
        });

        dialog.show();
    }

    public void cancel(){
        if(dialog != null) dialog.dismiss();
    }

    public abstract void cancelClicked();


}
