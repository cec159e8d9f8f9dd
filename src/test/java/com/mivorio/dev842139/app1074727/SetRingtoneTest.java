package com.mivorio.dev842139.app1074727;

import static com.mivorio.dev842139.app1074727.TrackInfoTest.choose;
import static com.mivorio.dev842139.app1074727.TrackInfoTest.menu;
import static com.mivorio.dev842139.app1074727.TrackInfoTest.pick;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone, notification or alarm sound, and Share, from the context menu of the launched Audio628476 screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h400dp") // Audio628476Test's sandbox
public class SetRingtoneTest
{
    /** The host's media store as an app targeting API 28 sees it (Robolectric's refuses rows given by file path). */
    public static class MediaStoreOfTheHost extends ContentProvider
    {
        /**
         * Rows kept in insert order; insert returns an id equal to the row count after adding, so
         * the first row gets id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * The remaining operations are inert, since only inserts are checked.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] c, String w, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    private final Host host;
    private final MediaStoreOfTheHost mediaStore = new MediaStoreOfTheHost();

    public SetRingtoneTest() throws Exception
    {
        host = new Host();
        // Registered before the screen launches, so that every insert the screen makes lands in
        // this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.launch("Audio628476");
    }

    /** The track was copied to folder, listed with flag alone set, and made the default sound of type. */
    private void assertSet(int type, String folder, String fileName, String flag)
    {
        final File copy = new File(Environment.getExternalStoragePublicDirectory(folder), fileName);
        assertTrue(copy.isFile());
        // The newest row belongs to the latest set action.
        final ContentValues row = mediaStore.rows.get(mediaStore.rows.size() - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        for (String each : new String[] {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM})
        {
            // Only the column named by flag may be true; the column name is the assertion message,
            // so a failure shows which one.
            assertEquals(each, each.equals(flag), row.getAsBoolean(each));
        }
        // The default must point at the row just inserted: the external audio URI with the id that
        // insert returned, which is the row count.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaStore.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    private void setWriteSettings(int mode)
    {
        // Sets the WRITE_SETTINGS app op for this app's own uid and package; MODE_ERRORED makes
        // the screen ask for it, and MODE_ALLOWED lets it through.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), mode);
    }

    @Test
    public void notificationAndAlarmSoundsAreCopiedListedAndMadeTheDefault() throws Exception
    {
        // Row 0 is track_1.mp3 and row 1 is track_2.mp3, which gives the copied file names.
        choose(host, 0, R.string.audio_context_menu_notification_sound);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "track_1.mp3", AudioColumns.IS_NOTIFICATION);
        choose(host, 1, R.string.audio_context_menu_alarm_sound);
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, "track_2.mp3", AudioColumns.IS_ALARM);
    }

    @Test
    public void aRingtoneIsSetOnAPhoneOnly() throws Exception
    {
        choose(host, 0, R.string.audio_context_menu_ringtone);
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, "track_1.mp3", AudioColumns.IS_RINGTONE);

        // The menu opens while the device is still a phone, and the phone type is removed before
        // the pick, so the item is present but the action must refuse it.
        final android.app.AlertDialog shownWithAPhone = menu(host, 1);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(host, shownWithAPhone, R.string.audio_context_menu_ringtone));
        assertEquals("This device has no phone, so a ringtone cannot be set", ShadowToast.getTextOfLatestToast());
        // Only the row from the first ringtone exists, so the refused attempt inserted nothing.
        assertEquals(1, mediaStore.rows.size());
        // A menu opened without a phone offers no ringtone item at all, so pick returns false.
        assertFalse(pick(host, menu(host, 1), R.string.audio_context_menu_ringtone));
    }

    @Test
    public void settingsPermissionIsAskedForThenTheSoundIsSetButRefusedStorageSetsNothing() throws Exception
    {
        // Without write-settings access, choosing a sound first shows a dialog that explains the
        // request.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(host, 0, R.string.audio_context_menu_notification_sound);
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the system write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        final ShadowActivity screen = shadowOf(host.controller.get());
        final Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result comes back, so handling the result carries on and
        // sets the sound.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "track_1.mp3", AudioColumns.IS_NOTIFICATION);

        // With storage permission revoked the screen requests it, and a denied answer must leave
        // no alarm default.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(host, 1, R.string.audio_context_menu_alarm_sound);
        final ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        host.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefusedAndShareNamesTrackAlbumArtistAndYear() throws Exception
    {
        // Row 2 is a live stream, which is refused with a toast and never inserted.
        choose(host, 2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(mediaStore.rows.isEmpty());

        // Tags are set directly on the adapter's item; the share text puts album, artist and year
        // in parentheses after the title.
        final AudioItem track = TrackInfoTest.track(host, 0);
        track.album = "First Album";
        track.artist = "The Band";
        track.year = "1999";
        choose(host, 0, R.string.audio_context_menu_share);
        final Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1 (First Album, The Band, 1999)", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
