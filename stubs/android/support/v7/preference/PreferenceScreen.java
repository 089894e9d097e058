// Stand-in for the support library's PreferenceScreen, also the rows' list adapter.
package android.support.v7.preference;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the support library, where PreferenceScreen is a PreferenceGroup and a separate
 * RecyclerView adapter makes the rows, this screen is itself the ListView adapter.
 */
public class PreferenceScreen extends BaseAdapter {

    private final List<Preference> preferences = new ArrayList<>();

    void add(Preference preference) {
        preference.screen = this;
        preferences.add(preference);
    }

    /** Later summary changes no longer refresh these rows. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.screen = null;
        }
    }

    public Preference findPreference(String key) {
        for (Preference preference : preferences) {
            if (TextUtils.equals(preference.key, key)) {
                return preference;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return preferences.size();
    }

    @Override
    public Object getItem(int position) {
        return preferences.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Preference preference = preferences.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
        return row;
    }
}
