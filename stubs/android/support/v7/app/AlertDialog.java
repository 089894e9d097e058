// Stand-in for the support library's AlertDialog and its Builder (some setters obfuscated), on the framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    AlertDialog(Context context) {
        super(context);
    }

    /** Sets each part straight on the dialog it builds. */
    public static class Builder {

        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        /** No setting of its own: the dialog keeps its defaults. */
        public Builder a() {
            return this;
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        /** Positive button, labelled OK. */
        public Builder a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok), listener);
            return this;
        }

        /** Negative button, labelled Cancel. */
        public Builder b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }
    }
}
