/*
 * Tests that row 0's context-menu groups 1, 2 and 3 copy the asset track into MediaStore and make
 * it the default ringtone, notification sound and alarm. openWithStorage picks the storage and
 * WRITE_SETTINGS state before the screen opens, so each test fixes its permission case first.
 * assertDefaultIsTheTrack follows the default URI to its MediaStore row, then compares the saved
 * bytes with track1.wav. One test walks the confirm dialog and the system settings round trip when
 * WRITE_SETTINGS is off. Another checks the refusal toasts for the stream row and for unmounted
 * storage.
 */
package com.elvezo.momolandtopsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The rows' ringtone, notification sound and alarm entries, through their permission steps.
 */
public class RingtoneTest extends ScreenTestBase {

    /**
     * Sets the WRITE_SETTINGS app-op in the shadow AppOpsManager for this process's uid and the
     * app's package. false gives MODE_ERRORED, an explicit refusal, rather than leaving the op at
     * its default mode.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Must run before open(): open() only creates a Host when host is null, so this fresh one is
     * kept. Storage state, the storage permission and the app-op are already in place when the
     * activity's setup runs.
     */
    private Audio358315 openWithStorage(boolean writeSettings) {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(writeSettings);
        return open();
    }

    /** The default of that type, checked to be a MediaStore entry of that kind in its folder that holds the track. */
    private void assertDefaultIsTheTrack(int type, String folder, String kindColumn) throws IOException {
        // The default of each type is expected to be a MediaStore content URI, since the query
        // below reads MediaStore columns from it.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        try (Cursor entry = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, kindColumn}, null, null, null)) {
            // moveToFirst is false when the URI has no row, which fails the test here.
            assertTrue(entry.moveToFirst());
            // The match is by prefix, so a RELATIVE_PATH such as the folder name followed by a
            // slash still passes.
            assertTrue(entry.getString(0).startsWith(folder));
            // The flag column passed in, such as IS_RINGTONE, must be exactly 1 on the saved
            // entry.
            assertEquals(1, entry.getInt(1));
        }
        try (InputStream asset = activity.getAssets().open("track1.wav");
             InputStream saved = activity.getContentResolver().openInputStream(uri)) {
            // A byte-for-byte match shows the whole asset was written, not just an empty entry
            // created.
            assertTrue(Arrays.equals(readAll(asset), readAll(saved)));
        }
    }

    /**
     * The stream is not closed here; the callers' try-with-resources closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Only count bytes are written each pass, so a short last read (say 100 of 4096) appends
        // no stale buffer bytes.
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    @Test
    public void anAssetTrackBecomesRingtoneNotificationSoundAndAlarm() throws IOException {
        // Both grants are on, so each select sets its sound with no dialog.
        openWithStorage(true);
        // Each type is checked right after its own select, so a later entry overwriting storage
        // can't hide an earlier failure.
        select(0, 1);
        assertDefaultIsTheTrack(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        select(0, 2);
        assertDefaultIsTheTrack(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        select(0, 3);
        assertDefaultIsTheTrack(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirst() throws IOException {
        // WRITE_SETTINGS is refused while storage is granted, so the notification entry must ask
        // first.
        openWithStorage(false);
        select(0, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        select(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 50 is the request code the activity's result handling has to match.
        assertEquals(50, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The package: data URI opens the system settings page on this app's own toggle.
        assertEquals("package:com.elvezo.momolandtopsong", request.intent.getDataString());

        // Coming back without the grant sets nothing; with it, the sound is set.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.run();
        // A cancelled return left the op refused, so no notification default exists yet.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        select(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // The op is allowed before the result arrives, as on a device where the user flips the
        // toggle and then comes back.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        host.run();
        assertDefaultIsTheTrack(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void aStreamOrMissingStorageIsRefused() {
        // Row 3 is the live stream row (Tone Radio), which can't be saved as a sound file.
        openWithStorage(true);
        select(3, 3);
        // The message is formatted with the name of the sound type, here alarm_sound.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Storage goes away after the screen is open, so the check must happen at selection time,
        // not only at startup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // The refusal must also leave the setting untouched, not just show the toast.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
