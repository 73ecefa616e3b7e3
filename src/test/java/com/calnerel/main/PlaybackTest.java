/*
 * Drives the player screen through taps and seek-bar drags, then reads back the private media
 * player, the saved files and the toasts. open launches the app, and go moves through
 * PlayerState's localSongs until the song at the given index plays. Tests then check the stream or
 * local data source, loop modes, favourites with their downloads, the play history count and the
 * rotation of background images. breakingOffOnce serves a song over a local socket so that a
 * broken download and its retry can be replayed.
 */
package com.calnerel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnerel.AppTest;
import com.calnerel.core.Song;
import com.minyue.chinapopsongs.R;

import device.Phone;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 5, 6 and 7 on the player: playback, favourites, play history, background images. */
public class PlaybackTest extends AppTest {
    /**
     * Path prefix shared by the stub backend's URLs and the stub files on disk, so one song name
     * builds both.
     */
    static final String MP3 = "/Product/app/PopSongs/mp3/";

    /** Launches the app (language saved) and moves back to the playlist's song at index, if >= 0. */
    public static PlayerActivity open(int index) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("curLocal", "zh_CN").commit();
        // The splash starts the player on its own, and the activity that waitForNext returns is
        // cast to PlayerActivity.
        PlayerActivity p = (PlayerActivity) waitForNext(Robolectric.buildActivity(SplashActivity.class).setup().get());
        TextView lyric = p.findViewById(R.id.tvReadme);
        // Lyric text is only filled once the first song has loaded, so waiting on it means the
        // player is ready.
        Phone.idleUntil(() -> lyric.getText().length() > 0);
        if (index >= 0) {
            go(p, index);
        }
        return p;
    }

    /** Presses next (towards a later song) or previous until the song at index plays, and waits for its lyrics. */
    public static void go(PlayerActivity p, int index) throws Exception {
        TextView lyric = p.findViewById(R.id.tvReadme);
        CharSequence shown = lyric.getText();
        String file = PlayerState.getInstance().localSongs.get(index).getFileName();
        // When the song at index already plays, nothing is clicked and no wait happens.
        if (!p.currentSong.getFileName().equals(file)) {
            // If the current song is not in localSongs, indexOf gives -1, which is below any
            // index, so next is pressed.
            int button = PlayerState.getInstance().localSongs.indexOf(p.currentSong) < index ? R.id.btnNext : R.id.btnPrevious;
            while (!p.currentSong.getFileName().equals(file)) {
                // Clicks repeat until the file name matches, so the loop never ends if the target
                // can't be reached in that direction.
                p.findViewById(button).performClick();
            }
            // Comparing by reference, not by text, so any newly set lyric counts even when its
            // text is equal.
            assertTrue(Phone.idleUntil(() -> lyric.getText() != shown));
        }
    }

    public static MediaPlayer media(PlayerActivity p) {
        return (MediaPlayer) field(p, "mediaPlayer");
    }

    public static Object field(Object o, String name) {
        try {
            // getDeclaredField only looks at the runtime class itself, so fields declared in a
            // superclass are not found. Any reflection failure becomes an AssertionError that
            // fails the test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drags the seek bar to ms. */
    public static void seek(PlayerActivity p, int ms) {
        SeekBar bar = p.findViewById(R.id.songProgressBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The start, progress and stop calls copy a real drag, so the listener sees a whole
        // gesture and not just a progress change.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        drag.onStopTrackingTouch(bar);
    }

    static String text(PlayerActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    static ShadowMediaPlayer shadow(PlayerActivity p) {
        return shadowOf(media(p));
    }

    @Test
    public void theSongStreamsWithTitleAndTimesAndTheControlsWork() throws Exception {
        // Index 2 is Northern Meadow, streamed from the backend because it is not on disk.
        PlayerActivity p = open(2);
        assertEquals(toDataSource(Phone.BACKEND + MP3 + "northern-meadow.mp3"), shadow(p).getDataSource());
        assertTrue(media(p).isPlaying());
        assertEquals("Ada Finch - Northern Meadow", text(p, R.id.songTitle));
        seek(p, 60000);
        // 60000 ms is one minute, so the label starts "1:0" while the seconds go on counting.
        assertTrue(Phone.idleUntil(() -> text(p, R.id.songCurrentDurationLabel).startsWith("1:0")));
        assertEquals("3:20", text(p, R.id.songTotalDurationLabel));

        p.findViewById(R.id.btnPlay).performClick();
        assertFalse(media(p).isPlaying());
        p.findViewById(R.id.btnPlay).performClick();
        assertTrue(media(p).isPlaying());

        p.findViewById(R.id.btnNext).performClick();
        assertEquals(toDataSource(Phone.BACKEND + MP3 + "slow-river.mp3"), shadow(p).getDataSource());
        assertEquals("The Quiet Rooms - Slow River", text(p, R.id.songTitle));
        p.findViewById(R.id.btnPrevious).performClick();
        assertEquals("northern-meadow.mp3", p.currentSong.getFileName());
        assertTrue(Phone.idleUntil(() -> shadow(p).isReallyPlaying()));

        // 199500 ms is half a second before the 3:20 end, so the song completes and the player
        // moves on to the next one.
        seek(p, 199500);
        assertTrue(Phone.idleUntil(() -> p.currentSong.getFileName().equals("slow-river.mp3")));
        assertTrue(Phone.idleUntil(() -> media(p).isPlaying()));
    }

    @Test
    public void theLoopButtonCyclesOneShuffleAllAndAtTheLastSongRepeatsItOrGoesToTheFirst() throws Exception {
        // Index 23 is the last song, Walking Home.
        PlayerActivity p = open(23);
        p.findViewById(R.id.btnRepeat).performClick();
        assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
        seek(p, 199500);
        // Under repeat one, the same song starts again, which shows as a position under 5000 ms.
        assertTrue(Phone.idleUntil(() -> media(p).isPlaying() && media(p).getCurrentPosition() < 5000));
        assertEquals("walking-home.mp3", p.currentSong.getFileName());

        // Two more taps pass through shuffle to repeat all, so the cycle is repeat one, shuffle,
        // repeat all.
        p.findViewById(R.id.btnRepeat).performClick();
        assertEquals("Shuffle", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btnRepeat).performClick();
        assertEquals("Repeat all", ShadowToast.getTextOfLatestToast());
        seek(p, 199500);
        assertTrue(Phone.idleUntil(() -> !p.currentSong.getFileName().equals("walking-home.mp3")));
        // Under repeat all, the end of the last song leads back to the first, Glass Harbor.
        assertEquals("glass-harbor.mp3", p.currentSong.getFileName());
    }

    static File copy(String file) {
        return new File(AppHelper.getAppDataDir(), file);
    }

    @Test
    public void theHeartSavesAndRemovesFavouritesAndTheirSongsAreDownloaded() throws Exception {
        // a favourite saved earlier, whose song was never downloaded
        AppHelper.writeFileToAppDir("[{\"FileName\":\"glass-harbor.mp3\",\"App\":\"PopSongs\"}]", "Favorite.json");
        PlayerActivity p = open(2);
        ImageView heart = p.findViewById(R.id.btnFavorite);
        // Before the tap the heart's tag is 100, and after a song is added it is 101.
        assertEquals(100, heart.getTag());
        heart.performClick();
        assertEquals("Added to favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(101, heart.getTag());
        assertTrue(AppHelper.readAppFile("Favorite.json").contains("northern-meadow.mp3"));
        assertTrue(Phone.idleUntil(() -> copy("northern-meadow.mp3").isFile()));
        // The saved copy must match the stub backend's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data" + MP3 + "northern-meadow.mp3")),
                Files.readAllBytes(copy("northern-meadow.mp3").toPath()));

        go(p, 0);
        // Moving to a favourite that was never downloaded starts its download.
        assertTrue(Phone.idleUntil(() -> copy("glass-harbor.mp3").isFile()));
        assertEquals(101, heart.getTag());
        heart.performClick();
        assertEquals("Removed from favorites.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppHelper.readAppFile("Favorite.json").contains("glass-harbor.mp3"));

        go(p, 2);
        // Once downloaded, the song plays from its copy in the app data dir and not from the
        // stream.
        assertEquals(toDataSource(copy("northern-meadow.mp3").getPath()), shadow(p).getDataSource());
        assertTrue(Phone.idleUntil(() -> heart.getTag().equals(101)));

        // a download that breaks off leaves no part behind, so the next one completes
        p.currentSong = PlayerState.getInstance().localSongs.get(5);
        byte[] song = Files.readAllBytes(Paths.get("stubs/backend/data" + MP3 + p.currentSong.getFileName()));
        // The server ignores the request path, and the file is saved under the current song's
        // name, not "song.mp3".
        String url = breakingOffOnce(song);
        p.downloadSongFile(url);
        // The second call must replace whatever the first one left, so the file ends up equal to
        // the whole song.
        p.downloadSongFile(url);
        assertArrayEquals(song, Files.readAllBytes(copy(p.currentSong.getFileName()).toPath()));
    }

    /** A server whose first answer breaks off after five bytes of the song and whose second is whole. */
    static String breakingOffOnce(byte[] song) throws Exception {
        // Port 0 takes any free port, and a backlog of 2 fits the two calls served.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try (Socket call = server.accept()) {
                    // One read takes in the request before answering, and its contents are
                    // ignored.
                    call.getInputStream().read(new byte[4096]);
                    // The first answer uses chunked encoding and declares a chunk longer than the
                    // five bytes then sent before closing, so the client sees a cut-off body. The
                    // second sends the whole song with its length.
                    call.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n" + (i == 0
                            ? "Transfer-Encoding: chunked\r\n\r\n40\r\n" : "Content-Length: " + song.length + "\r\n\r\n")).getBytes());
                    call.getOutputStream().write(song, 0, i == 0 ? 5 : song.length);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + MP3 + "song.mp3";
    }

    @Test
    public void offlineTheHeartChangesNothing() throws Exception {
        PlayerActivity p = open(-1);
        // With no active network info, the app sees the device as offline.
        shadowOf((ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        p.findViewById(R.id.btnFavorite).performClick();
        assertEquals("Favorites cannot be changed while offline.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(100, p.findViewById(R.id.btnFavorite).getTag());
        // Nothing was ever added, so the favourites file is never created.
        assertFalse(copy("Favorite.json").exists());
    }

    static int plays(String file) {
        // The history list is read back from storage, and a song missing from it counts as 0
        // plays.
        for (Song song : new Song().getHistoryList()) {
            if (song.getFileName().equals(file)) {
                return song.getPlayCount();
            }
        }
        return 0;
    }

    @Test
    public void eachPlayedSongIsRecordedWithItsPlayCount() throws Exception {
        PlayerActivity p = open(2);
        // Opening at index 2 records Northern Meadow's first play.
        assertTrue(Phone.idleUntil(() -> plays("northern-meadow.mp3") == 1));
        go(p, 1);
        go(p, 2);
        assertTrue(Phone.idleUntil(() -> plays("northern-meadow.mp3") == 2));
        // Paper Lanterns, index 1, was passed on the way back, so it has at least one play.
        assertTrue(plays("paper-lanterns.mp3") >= 1);
    }

    @Test
    public void themeImagesLoadFromTheBackendAndFadeInInTurn() throws Exception {
        // installed two hours ago, so the first image shows at once
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("FirstRunDate", System.currentTimeMillis() - 7200000).commit();
        PlayerActivity p = open(-1);
        PlayerState state = PlayerState.getInstance();
        ImageView background = p.findViewById(R.id.backgroundImageView);
        // the drawable is swapped when the old one has faded out, then the new one fades in
        assertTrue(Phone.idleUntil(() -> background.getAnimation() != null && background.getAnimation().getFillAfter()));
        assertEquals(1, state.position);
        Drawable first = background.getDrawable();
        assertTrue(first instanceof BitmapDrawable);

        // every image in turn, the last one too, then the first again
        for (int i = 2; i <= p.backgroundNames.length + 1; i++) {
            Drawable shown = background.getDrawable();
            // Setting the tick count one short of the interval makes the next tick change the
            // image without waiting through the whole interval.
            state.tickCount = p.tickInterval - 1;
            assertTrue(Phone.idleUntil(() -> background.getDrawable() != shown));
            assertTrue(background.getDrawable() instanceof BitmapDrawable);
            assertEquals(i % p.backgroundNames.length, state.position);
        }
        assertTrue(background.getAnimation().getFillAfter());
        assertEquals("", p.failedImages);
    }
}
