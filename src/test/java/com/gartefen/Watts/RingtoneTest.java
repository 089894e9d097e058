/*
 * Robolectric tests of the Ringtone entry in the audio list's long-press menu, each choosing it
 * through TrackInfoTest.pick. With write-settings allowed, an asset track becomes the default
 * ringtone: a MediaStore audio row under the ringtones folder, flagged as a ringtone, holding the
 * asset's exact bytes, and the last broadcast is SetRingtoneService's RINGTONE_SET. With
 * write-settings denied, a request dialog leads to the system's write-settings screen. A live
 * stream only gets a toast. In both of these cases no SetRingtoneService is found after pumping.
 * writeSettings sets the app-op through Robolectric's shadow before each pick.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private Audio174786 activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As in TrackInfoTest.open, the Device is made before the activity is built.
        device = new Device();
        activity = Robolectric.buildActivity(Audio174786.class).setup().get();
    }

    @Test
    public void assetBecomesTheDefaultRingtone() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        int position = TrackInfoTest.track("asset");

        TrackInfoTest.pick(activity, position, R.string.audio_context_menu_ringtone);
        // Passes only if pumpUntil reports true, that is once a broadcast with the service's
        // action prefix has been sent; lastBroadcast gives "" until then, so the check stays
        // false.
        assertTrue(device.pumpUntil(() -> lastBroadcast().startsWith("com.gartefen.Watts.SetRingtoneService.")));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must be a row of MediaStore's external audio table.
        assertTrue(ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        String file = app.getResources().getStringArray(R.array.Audio174786_track_files)[position];
        // The whole asset, found by the same position in the track files array, must equal the
        // whole stream behind the ringtone uri.
        try (InputStream asset = app.getAssets().open(file); InputStream sound = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes(), sound.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(ringtone, null, null, null, null)) {
            row.moveToFirst();
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
        // The wait above matched any action with the service's prefix; the final one must be
        // exactly RINGTONE_SET.
        assertEquals("com.gartefen.Watts.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void withoutWriteSettingsTheRequestScreenOpensFirst() {
        // MODE_ERRORED makes the write-settings check fail, so the request dialog appears instead
        // of the service.
        writeSettings(AppOpsManager.MODE_ERRORED);
        TrackInfoTest.pick(activity, TrackInfoTest.track("asset"), R.string.audio_context_menu_ringtone);
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), ((TextView) request.findViewById(android.R.id.message)).getText().toString());
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        assertEquals("package:com.gartefen.Watts", opened.getDataString());
        device.pump();
        // Even after pumping, the request path must not have started the service.
        assertNull(device.service(SetRingtoneService.class));
    }

    @Test
    public void liveStreamIsRefused() {
        writeSettings(AppOpsManager.MODE_ALLOWED);

        TrackInfoTest.pick(activity, TrackInfoTest.track("stream"), R.string.audio_context_menu_ringtone);

        // The toast text is the live-stream refusal formatted with the word for ringtone.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        device.pump();
        assertNull(device.service(SetRingtoneService.class));
    }

    /** The action of the latest broadcast, "" before any. */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returning "" lets callers call startsWith before the first broadcast instead of failing
        // on an empty list.
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1).getAction();
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Applies to this process's uid and the app's package name, so the write-settings op is
        // set for the app under test.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
