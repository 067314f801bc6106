/*
 * Handles one request at a time on the IntentService worker thread. It picks the public folder for
 * the sound type and copies the audio there. It then replaces any MediaStore row for that path
 * with a fresh row flagged for the type, and makes that row the default. The reply action starts
 * as ERROR and becomes RINGTONE_SET only after the last step. Any IOException or RuntimeException
 * on the way therefore broadcasts ERROR.
 */
package com.belletix.djalanwalkeroffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm. The audio (an asset under
 * AUDIO_FOLDER, or the file the item's URI names) is copied into the shared folder of that sound
 * type, registered with MediaStore and set with RingtoneManager. RINGTONE_TYPE holds the
 * RingtoneManager type (1 ringtone, 2 notification, 4 alarm). Replies with the local broadcast
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.belletix.djalanwalkeroffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type extra is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Only the assignment after setActualDefaultRingtoneUri changes this, so every early exit
        // replies ERROR.
        String action = PREFIX + "ERROR";
        try {
            // Any value other than alarm or notification, including unknown types, writes into the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Only the last path segment of the item's URI names the copy, so an asset
            // "sets/tone.mp3" lands as dir/tone.mp3; a missing AUDIO_ITEM extra fails here with a
            // NullPointerException and ends as an ERROR reply.
            File file = new File(dir, new File(item.uri).getName());

            String source = item.uri;
            // Only assets get the folder prefix, for example folder "audio" and uri "tone.mp3"
            // open "audio/tone.mp3"; a non-asset URI is reduced to its path and read as a file.
            if (item.isAsset() && folder != null && !"".equals(folder)) {
                source = folder + "/" + source;
            }
            try (InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(Uri.parse(source).getPath())) {
                // A path already in MediaStore cannot be inserted again, so an earlier entry goes first.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                // The result is not checked; if the folder is still missing, the FileOutputStream
                // below throws IOException.
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the copy.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }

            // RingtoneManager leaves the default unchanged, without telling, for an entry of no type.
            String name = file.getName();
            // The extension is the text after the last dot, so "tone.mp3" looks up "mp3"; a name
            // with no dot gives lastIndexOf -1, and the whole name is looked up, which normally
            // yields null and the IOException below.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
            if (mimeType == null) {
                throw new IOException("Unknown audio type " + name);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // For a known type exactly one of these three flags is true, matching the folder
            // chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // A null result is turned into an IOException so it takes the same logged ERROR path
            // as the other failures.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Logs and falls through, so a reply is broadcast whether or not the steps succeeded.
            Log.w(TAG, "Unable to set sound type " + type, e);
        }

        Intent reply = new Intent(action);
        // Intent matching requires every category of the intent to be in the receiver's filter, so
        // listeners must declare CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
