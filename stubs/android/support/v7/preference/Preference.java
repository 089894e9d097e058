// Stand-in for the support library's Preference, read from framework android: attributes.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class Preference {

    /** Sorted by attribute id, as obtainStyledAttributes needs. */
    static final int[] ATTRS = {android.R.attr.entries, android.R.attr.title, android.R.attr.key,
            android.R.attr.defaultValue, android.R.attr.entryValues};

    final Context context;
    final String key;
    final CharSequence title;
    final String defaultValue;
    CharSequence summary;
    PreferenceScreen screen;

    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        title = a.getText(1);
        key = a.getString(2);
        defaultValue = a.getString(3);
        a.recycle();
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (screen != null) {
            screen.notifyDataSetChanged();
        }
    }

    /** A tap on the row. */
    void onClick() {
    }
}
