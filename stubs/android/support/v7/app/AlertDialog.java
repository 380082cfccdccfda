// Stand-in for android.support.v7.app.AlertDialog (appcompat v7): its Builder fills an android.app.AlertDialog.
// The one-argument button setters label the buttons with the platform's OK and Cancel texts.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setCancelable() {
            dialog.setCancelable(true);
            return this;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog create() {
            // Every call returns the one dialog this builder filled, so later builder calls change
            // it; the appcompat builder makes a new dialog on each create().
            return dialog;
        }
    }
}
