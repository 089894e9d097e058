// Stand-in for the support library's PreferenceFragmentCompat, showing its screen in a framework ListView.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {

    protected PreferenceManager preferenceManager;
    /** The context preferences are made with. */
    protected Context styledContext;
    /** A screen is waiting to be shown. */
    protected boolean havePrefs;
    /** The list view exists. */
    protected boolean initDone;
    /** Message 1 shows the manager's screen in the list. */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    /**
     * Unlike the support library's onCreatePreferences(Bundle, String), this takes no saved state
     * or root key.
     */
    public abstract void onCreatePreferences();

    public Preference findPreference(CharSequence key) {
        return preferenceManager.preferenceScreen.findPreference(key == null ? null : key.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the support library, which wraps the activity in the theme named by
        // preferenceTheme, this stub uses the activity itself as the styled context.
        styledContext = getActivity();
        preferenceManager = new PreferenceManager();
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(styledContext);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Preference) parent.getItemAtPosition(position)).onClick();
            }
        });
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        initDone = false;
        super.onDestroyView();
    }

    private void bindPreferences() {
        ((ListView) getView()).setAdapter(preferenceManager.preferenceScreen);
    }
}
