/*
 * Each request is handled on the IntentService worker thread. The track is opened, copied into the
 * public folder matching the sound type and entered into MediaStore. On Android Q and later,
 * MediaStore creates the entry first and the bytes go through its output stream. On older versions
 * the file is written directly and its path is registered. The result broadcast starts as ERROR
 * and becomes RINGTONE_SET only when an entry was created and set as default.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (asset, cached file or stream) to the device's ringtones, notifications or
 * alarms, registers it with MediaStore and sets it as the default sound of the requested
 * RingtoneManager type (1, 2 or 4); broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

  static final String PREFIX = "com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.";
  static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
  static final String ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent result = new Intent(ERROR);
    try {
      // Any type other than notification or alarm is stored with the ringtones.
      String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
          : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
      // The file name is the uri's last segment, e.g. "a/b/song.mp3" gives "song.mp3". An
      // extension with no guessed type falls back to audio/mpeg below.
      String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
      String mimeType = URLConnection.guessContentTypeFromName(name);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: MediaStore places the file under the type's folder and hands out its
        // stream; it refuses a file path.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        // The source is opened before the insert, so a track that can't be opened leaves no
        // MediaStore entry.
        InputStream in = open(item, folder);
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
          copy(in, getContentResolver().openOutputStream(uri));
        } else {
          // When no entry was created, the open source is closed here and the result stays ERROR.
          in.close();
        }
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        dir.mkdirs();
        File file = new File(dir, name);
        copy(open(item, folder), new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The file is written in full before it is registered.
        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      }
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = new Intent(RINGTONE_SET);
      }
    } catch (IOException | RuntimeException e) {
      // Any failure, including a missing AUDIO_ITEM extra, keeps the ERROR intent. Both outcomes
      // carry the requested type.
      e.printStackTrace();
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(PREFIX + "RINGTONE_TYPE", type);
    sendBroadcast(result);
  }

  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // Asset uris are relative to the folder when one is given, e.g. folder "audio" and uri
      // "x.mp3" open "audio/x.mp3".
      return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
    }
    if (item.isFile()) {
      return new FileInputStream(item.uri);
    }
    return new URL(item.uri).openStream();
  }

  /**
   * Closes the output, then the input, each even when reading or writing fails.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }
}
