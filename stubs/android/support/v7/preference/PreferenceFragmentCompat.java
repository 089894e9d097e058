// Stand-in for the support library's PreferenceFragmentCompat (obfuscated members), showing its screen in a framework ListView.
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

    /** The preference manager. */
    protected c a_4;
    /** The context preferences are made with. */
    protected Context d_3;
    /** A screen is waiting to be shown. */
    protected boolean b;
    /** The list view exists. */
    protected boolean c_3;
    /** Message 1 shows the manager's screen in the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    /** onCreatePreferences. */
    public abstract void a();

    /** findPreference. */
    public Preference a(CharSequence key) {
        return a_4.b.b(key == null ? null : key.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new c();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(d_3);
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
        if (b) {
            bindPreferences();
        }
        c_3 = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        c_3 = false;
        super.onDestroyView();
    }

    private void bindPreferences() {
        ((ListView) getView()).setAdapter(a_4.b);
    }
}
