/*
 * Robolectric tests that drive the static Audio class on a simulated Android device. A fake
 * media-store provider supplies one track row per test, and ShadowMediaPlayer is told what opening
 * that track's path yields. The tests then check the player's state changes, the recorder folder,
 * which activity's asset manager is kept, and when the user's own music is paused by broadcast.
 * Audio holds its activity, player, track list and asset manager in static fields, so setUp clears
 * them by reflection before building a fresh activity. Calls made before SetActivity give their
 * "no activity" answers, as the second test checks.
 */
package com.obtarel.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric supplies the Android framework, so Activity, ContentResolver, AudioManager and
 * MediaPlayer can run on the JVM and be inspected through their shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * This activity is rebuilt for every test; its content resolver, audio service, application
     * broadcasts and assets are what the tests inspect.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Audio keeps its activity, player and track list in statics: start each test afresh.
        for (String field : new String[] {"mClientActivity", "mMediaPlayer", "mMusicFileList", "mAssetManager"}) {
            // Setting the four statics to null lets each test capture its own activity and asset
            // manager; the names must match Audio's declared fields, or this reflection call
            // fails.
            ReflectionHelpers.setStaticField(Audio.class, field, null);
        }
        // setup() takes the activity through create, start and resume, so Audio receives a live
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The device's media store: rows inserted through the content resolver, queried back. */
    public static class MediaRows extends ContentProvider {
        /**
         * Each insert appends the ContentValues exactly as given; query returns them in insertion
         * order.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return uri; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns come from the first row's keys, so a query needs at least one inserted
            // row: with none, rows.get(0) throws. Projection, selection and sort order are ignored
            // and every row is returned.
            String[] columns = rows.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                // Values are looked up by column name rather than by position, so each row lines
                // up with the header even if its keys iterate in another order.
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void insertTrack(String title, String path) {
        // Registering under MediaStore.AUTHORITY routes the resolver's calls for
        // EXTERNAL_CONTENT_URI, both this insert and Audio's query, to MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        ContentValues row = new ContentValues();
        // Every track gets id 7; each test inserts only one track, so the ids never clash.
        row.put(MediaStore.Audio.Media._ID, 7L);
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.DATA, path);
        row.put(MediaStore.Audio.Media.ARTIST, "Artist");
        row.put(MediaStore.Audio.Media.ALBUM, "Album");
        row.put(MediaStore.Audio.Media.DURATION, 180000L);
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    /**
     * Returns the very MediaPlayer Audio created, so its shadow shows Audio's state; it stays null
     * until Audio creates a player, since setUp clears the field.
     */
    private static MediaPlayer player() {
        return ReflectionHelpers.getStaticField(Audio.class, "mMediaPlayer");
    }

    @Test
    public void playsTheMusicLibraryAndServesItsFolderAndAssets() {
        String path = "/sdcard/Music/song.mp3";
        // MediaInfo(180000, 0) gives this path a 180000 ms duration and no preparation delay, so
        // opening it succeeds at once; the 180000 matches the DURATION column insertTrack writes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(180000, 0));
        insertTrack("Song", path);

        // The order matters: the activity must be set before the library is read through its
        // content resolver, and the library must be read before play has a track to open.
        Audio.SetActivity(activity, true);
        Audio.musicPlayerReadLibrary();
        Audio.musicPlayerPlay();
        ShadowMediaPlayer shadowPlayer = shadowOf(player());
        // The shadow's data source equals the row's DATA path, which shows the track reached the
        // player through the media-store query.
        assertEquals(DataSource.toDataSource(path), shadowPlayer.getDataSource());
        assertTrue(player().isPlaying());
        Audio.musicPlayerPause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer.getState());
        Audio.musicPlayerResume();
        assertTrue(player().isPlaying());
        Audio.musicPlayerStop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowPlayer.getState());

        // The path must end with the deal_recorder folder and a separator, and the test expects
        // that folder to exist on disk once the path is returned.
        String folder = Audio.getExternalStoragePublicDirectory();
        assertTrue(folder.endsWith(File.separator + "deal_recorder" + File.separator));
        assertTrue(new File(folder).isDirectory());

        // The asset manager of the first activity stays, even after SetActivity with another one.
        assertSame(activity.getAssets(), Audio.getAssetManager());
        // A second SetActivity, with a new activity and false, leaves the asset manager taken from
        // the first activity; only setUp's reset of mAssetManager lets the next test capture a new
        // one.
        Audio.SetActivity(Robolectric.buildActivity(Activity.class).setup().get(), false);
        assertSame(activity.getAssets(), Audio.getAssetManager());
    }

    @Test
    public void userMusicIsPausedOnlyWhenDisabledWhilePlaying() {
        // Before SetActivity every call gives its "no activity" answer and does nothing.
        assertNull(Audio.getNativeSampleRate());
        // With no activity set, the user-music check answers false instead of failing.
        assertFalse(Audio.audioIsUserMusicActive());
        assertNull(Audio.getExternalStoragePublicDirectory());

        Audio.SetActivity(activity, false);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The shadow AudioManager reports that other music is playing, which is the condition
        // Audio checks before it sends any pause.
        shadowOf(audioManager).setIsMusicActive(true);
        assertTrue(Audio.audioIsUserMusicActive());
        Audio.audioSetUserMusicPreference(true);
        // Enabling user music sends no broadcast even while music is playing.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        Audio.audioSetUserMusicPreference(false);
        // Disabling user music while music plays sends exactly one broadcast: the music-service
        // command intent with command "pause".
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.music.musicservicecommand", sent.get(0).getAction());
        assertEquals("pause", sent.get(0).getStringExtra("command"));

        shadowOf(audioManager).setIsMusicActive(false);
        Audio.audioSetUserMusicPreference(false);
        // With no music active, disabling again sends nothing, so the count stays at the single
        // earlier broadcast.
        assertEquals(1, shadowOf(activity.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void aTrackThePlayerCannotOpenIsDropped() {
        String path = "/sdcard/Music/broken.mp3";
        // addException makes opening this path throw the IOException, standing for a file the
        // player cannot read.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        insertTrack("Broken", path);

        Audio.SetActivity(activity, false);
        Audio.musicPlayerReadLibrary();
        // Playing the unreadable track must not throw; the expected result is that the track is
        // removed and nothing plays.
        Audio.musicPlayerPlay();

        // The track list is read from Audio's static field directly, and after the failure it must
        // hold no tracks.
        MusicFileList list = ReflectionHelpers.getStaticField(Audio.class, "mMusicFileList");
        assertTrue(list.isEmpty());
        assertFalse(player().isPlaying());
    }
}
