// Stand-in for the support library's ListPreference: a tap opens a framework single-choice dialog.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(4);
        a.recycle();
    }

    /** The entry of the stored value (or of the default value), null when none matches. */
    public CharSequence getEntry() {
        int index = findIndex();
        return index < 0 ? null : entries[index];
    }

    private int findIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, findIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the support library, which asks the change listener before it
                        // stores and refreshes the value, this stub writes the choice straight
                        // into the default SharedPreferences.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
