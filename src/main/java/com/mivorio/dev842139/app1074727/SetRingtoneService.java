/*
 * Runs once per start intent on the IntentService worker thread. It reads the item, asset folder
 * and sound type from the extras, copies the track into the public folder for that type, replaces
 * the media-store row for the copy's path and makes the new row the system default for the type.
 * The screens learn the outcome only from the one local broadcast at the end.
 */
package com.mivorio.dev842139.app1074727;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

// Makes a track the default ringtone, notification or alarm sound: copies it to the shared folder of that kind,
// adds it to the media store and tells the screens with RINGTONE_SET, or ERROR when a step fails
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra("com.mivorio.dev842139.app1074727.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra("com.mivorio.dev842139.app1074727.SetRingtoneService.AUDIO_FOLDER");
		final int type = intent.getIntExtra("com.mivorio.dev842139.app1074727.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR and is switched only once the store hands back a row. Any exception, a
		// null insert result or a missing item extra (its NullPointerException is caught below)
		// therefore ends in ERROR.
		String action = "com.mivorio.dev842139.app1074727.SetRingtoneService.ERROR";
		try {
			final String directory;
			// Any type other than notification or alarm goes to the ringtones folder, including
			// the TYPE_RINGTONE default used when the extra is missing.
			switch (type) {
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					break;
				default:
					directory = Environment.DIRECTORY_RINGTONES;
					break;
			}
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// Only the last path segment names the copy: an item whose uri ends in track_2.mp3
			// becomes track_2.mp3 in the chosen folder.
			final File file = new File(dir, new File(item.uri).getName());
			// Asset uris are relative to folder when it is non-empty, e.g. folder X with uri t.mp3
			// opens X/t.mp3; other items are read as plain file paths.
			final InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
			} else {
				in = new FileInputStream(item.uri);
			}
			try (in; OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
			}

			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// A copy set before keeps its path, so its old row goes first
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				// Writes system settings, so without the write-settings permission it can throw
				// SecurityException, which the catch turns into ERROR.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.mivorio.dev842139.app1074727.SetRingtoneService.RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Sent after the try on both paths, so each intent yields one RINGTONE_SET or ERROR.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}
}
