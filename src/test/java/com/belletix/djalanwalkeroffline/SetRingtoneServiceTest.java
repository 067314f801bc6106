/*
 * Runs SetRingtoneService's onHandleIntent for an asset track, then checks four results: the
 * copied file in the public directory, the row inserted under the MediaStore authority, the
 * default sound URI and the local broadcasts. setUp registers a ContentProvider for that
 * authority, which records inserts in order and numbers them 1, 2, 3. It also registers a receiver
 * that records the RINGTONE_SET and ERROR actions as they arrive. run() idles the main looper
 * after the handler returns, so queued local broadcasts reach the receiver before the asserts.
 */
package com.belletix.djalanwalkeroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.belletix.djalanwalkeroffline.SetRingtoneService.";

    /** Test-only stand-in for the MediaStore provider, which Robolectric does not have. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Inserted values in arrival order; the n-th insert gets id n.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert returns a URI ending in 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Maps an id back to its row, id 1 to index 0, and returns the MIME type stored at
            // insert; an id with no row throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Delete, query and update do nothing: they return 0 or null.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // A new provider is registered in every setUp, so media.rows starts empty in each test.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            // Only the action is kept, so tests compare the order of actions.
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent.getAction()); }
        }, filter);
    }

    private void run(String asset, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(asset, "Track one", "", AudioItem.Type.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, so the copy, insert and settings
        // write are done when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so idling here lets the receiver
        // record them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesRegistersAndSetsEachSoundType() throws Exception {
        byte[] expected;
        try (InputStream in = context.getAssets().open("audio609650_01.wav")) {
            // The asset's bytes, which each copied file must match exactly.
            expected = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Index i lines up the sound type, its public directory and its IS_ flag; the same asset
        // is used on every pass.
        for (int i = 0; i < 3; i++) {
            // A null and an empty folder both mean the assets root.
            run("audio609650_01.wav", i == 0 ? null : "", types[i]);
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "audio609650_01.wav");
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));

            // Each run inserts one row, so pass i reads rows.get(i), whose id i+1 forms the
            // expected default URI.
            ContentValues row = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Track one", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < 3; j++) {
                // Only the flag that matches the sound type is true; the other two are false.
                assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
            }
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            // Broadcasts pile up across passes, so pass i reads entry i.
            assertEquals(P + "RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void missingAssetBroadcastsErrorAndKeepsTheDefault() {
        // A missing asset sends only ERROR, inserts no row and leaves the alarm default null.
        run("no_such_track.wav", null, RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(P + "ERROR"), broadcasts);
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
