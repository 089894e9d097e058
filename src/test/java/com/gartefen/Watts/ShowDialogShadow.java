package com.gartefen.Watts;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as Android does it: showDialog calls onPrepareDialog on every show, not only
 * when it first creates the dialog (Robolectric 4.18.1's ShadowActivity). Registered for every
 * run in robolectric.properties.
 */
@Implements(Activity.class)
public class ShowDialogShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
