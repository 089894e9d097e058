// Stand-in for the support library's PreferenceManager: default SharedPreferences and preference XML inflation.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    public PreferenceScreen preferenceScreen;

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The XML's preferences are added to root, or to a new screen when root is null. */
    public PreferenceScreen inflateFromResource(Context context, int xmlResId, PreferenceScreen root) {
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            PreferenceScreen screen = root;
            int depth = 0;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                // Unlike the support library, which instantiates each tag's class and keeps the
                // nesting, this stub never lowers depth, so every tag past the root becomes a flat
                // row: ListPreference by name, any other tag a plain Preference.
                if (depth++ == 0) {
                    if (screen == null) {
                        screen = new PreferenceScreen();
                    }
                } else if ("ListPreference".equals(parser.getName())) {
                    screen.add(new ListPreference(context, attrs));
                } else {
                    screen.add(new Preference(context, attrs));
                }
            }
            return screen;
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException(e);
        } finally {
            parser.close();
        }
    }
}
