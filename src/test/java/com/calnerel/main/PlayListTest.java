/*
 * Drives the song list end to end under Robolectric, plus helpers that the tests share.
 * startPlayer must run first: it keeps the player's controller in the static field, and openList
 * and tapAndPlay reuse it. openList moves the player to the background and returns the list
 * activity. tapAndPlay brings the player back through a new intent and checks what it plays. rows,
 * pick and subMenu read and click lists the way a user would, so the tests check the texts shown
 * rather than the adapter's data. The last two tests call PlaylistAdapter and AppHelper directly.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerel.AppTest;
import com.calnerel.core.Song;
import com.minyue.chinapopsongs.R;

import device.Phone;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

/** Jobs 19 and 23: the song list, its search and menus, and the local songs. */
public class PlayListTest extends AppTest {
    /**
     * Set by startPlayer and read by openList and tapAndPlay, so those helpers only work after
     * startPlayer in the same test.
     */
    static ActivityController<PlayerActivity> player;

    /** Starts the app in English and waits until the player is ready. */
    static PlayerActivity startPlayer(BooleanSupplier ready) throws Exception {
        // The saved language is written before the splash starts so the English menu texts and
        // titles that the tests match are the ones loaded.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("curLocal", "en").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts the player on its own, so the test idles until the shadow records that
        // intent and then builds the player from it.
        Phone.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // The caller's condition decides when loading has finished, for example that downloaded
        // and recommended songs are present.
        assertTrue(Phone.idleUntil(ready));
        return track(player.get());
    }

    /** Taps the player's list button. */
    static PlayListActivity openList() throws Exception {
        player.get().findViewById(R.id.btnPlaylist).performClick();
        // Pausing and stopping the player's controller copies what Android does when the list
        // activity covers it.
        player.pause().stop();
        return (PlayListActivity) waitForNext(player.get());
    }

    static PlayListActivity openList(BooleanSupplier ready) throws Exception {
        startPlayer(ready);
        return openList();
    }

    /** Taps the row; the player is singleTask, so the list's intent reaches the running player. */
    static void tapAndPlay(PlayListActivity list, int row, String title, String source) throws Exception {
        ListView songs = list.findViewById(android.R.id.list);
        // A fresh row view is passed to the click, so the list's item-click listener runs as if
        // that row were tapped, with row used as both position and id.
        songs.performItemClick(songs.getAdapter().getView(row, null, songs), row, row);
        // The list's started intent is handed to the running controller instead of building a new
        // activity, then restart and resume bring the player to the front again.
        player.newIntent(shadowOf(list).getNextStartedActivity()).restart().resume();
        // mediaPlayer is private, so reflection reads it to check both the playing state and the
        // data source the player set.
        Field field = PlayerActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer media = (MediaPlayer) field.get(player.get());
        assertTrue(Phone.idleUntil(media::isPlaying));
        assertTrue(list.isFinishing());
        assertEquals(title, ((TextView) player.get().findViewById(R.id.songTitle)).getText().toString());
        // DataSource.toDataSource wraps the expected URL or path so it compares equal to what the
        // shadow media player recorded.
        assertEquals(DataSource.toDataSource(source), shadowOf(media).getDataSource());
    }

    /** Clicks the entry with that text, as a finger would. */
    static void pick(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by toString, so this works both for menus holding plain strings
            // and for adapters whose items print their label.
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Idling lets the work posted by the click run, such as opening a submenu or
                // refilling the list, before the caller reads the result.
                Phone.idle();
                return;
            }
        }
        // No entry carried that text; the message names the missing entry.
        throw new AssertionError(text);
    }

    /**
     * Submenus open in a popup window, so the newest popup that the application shadow recorded is
     * the one the last pick opened.
     */
    static ListView subMenu() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popu_listView);
    }

    /** The texts of each row, as shown. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder texts = new StringBuilder();
            // Each row view is inflated fresh for its position, so the text comes from the
            // adapter's current songs and not from views on screen.
            collect(list.getAdapter().getView(i, null, list), texts);
            rows.add(texts.toString());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder texts) {
        // Only each view's own visibility is checked, and children are walked whether or not their
        // parent is shown, in depth-first order. A row whose number, title and subtitle are
        // visible gives "[1][Mira Lane - Glass Harbor][Studio Version]".
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.append('[').append(((TextView) view).getText()).append(']');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The two songs of that app, named after their titles. */
    static void assertApp(String app, List<String> rows) {
        assertEquals(2, rows.size());
        for (String row : rows) {
            // Rows from other apps end the title with two spaces and the app in parentheses, so a
            // row passes only when its last text is that suffix.
            assertTrue(row, row.contains("  (" + app + ")]"));
        }
    }

    @Test
    public void songListIsNumberedSearchableSwitchableAndPlaysTheTappedSong() throws Exception {
        // songs of the other apps played long ago, no longer among today's
        List<String> played = new ArrayList<>();
        // Six history entries, one per app, each with an old file name that today's lists do not
        // hold.
        for (String app : "FolkTunes JazzNights PianoCalm RockClassics GuitarSolo Lullabies".split(" ")) {
            played.add("{\"FileName\":\"old-" + app + ".mp3\",\"App\":\"" + app + "\",\"Title\":\"Old - " + app + "\"}");
        }
        AppHelper.writeFileToAppDir("[" + String.join(",", played) + "]", "PlayHistorylist.json");
        PlayerState state = PlayerState.getInstance();
        // The heart is tapped on the song playing at start, so that song becomes the one favourite
        // and, once played, also an entry in the history.
        startPlayer(() -> state.downloadedSongs.size() > 0 && state.recommendedSongs.size() > 0)
                .findViewById(R.id.btnFavorite).performClick();
        PlayListActivity list = openList();
        ListView songs = list.findViewById(android.R.id.list);
        ListView menu = list.findViewById(R.id.pop_ListView_1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        List<String> shown = rows(songs);
        // Only the online list is shown at first: 24 numbered rows.
        assertEquals(24, shown.size());
        assertEquals("[1][Mira Lane - Glass Harbor][Studio Version]", shown.get(0));

        list.searchView.setQuery("felix", false);
        assertEquals(Arrays.asList("[1][Felix Stone - Amber Evening  (Pop Songs)]"), rows(songs));
        list.searchView.setQuery("jazz", false);
        // This search matches rows whose app suffix contains the text, and here returns the two
        // songs of one app.
        assertApp("Jazz Nights", rows(songs));
        // offline the search looks at the list shown alone
        ConnectivityManager network = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is saved so it can be put back, otherwise the rest of the test would
        // run offline.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        list.searchView.setQuery("pop songs", false);
        assertEquals(24, rows(songs).size());
        shadowOf(network).setActiveNetworkInfo(connected);

        pick(menu, "Favorites");
        pick(subMenu(), "All");
        List<String> favorites = rows(songs);
        pick(menu, "History");
        pick(subMenu(), "Pop Songs");
        assertEquals(favorites, rows(songs));
        assertEquals(1, favorites.size());
        assertTrue(favorites.get(0).endsWith("  (Pop Songs)]"));
        pick(menu, "Today's list");
        String app = subMenu().getAdapter().getItem(1).toString();
        // Whichever app is taken here, it must not be Pop Songs, so the next entry is used when
        // the first one is Pop Songs.
        app = app.equals("Pop Songs") ? subMenu().getAdapter().getItem(2).toString() : app;
        pick(subMenu(), app);
        // The history holds one old song of every app, so exactly two rows of that app show that
        // today's list is used and not the history.
        assertApp(app, rows(songs)); // not the history's song of that app

        pick(menu, "Online songs");
        // Going back to online songs gives the same 24 rows as at the start.
        assertEquals(shown, rows(songs));
        tapAndPlay(list, 2, "Ada Finch - Northern Meadow",
                state.server.getServerURL() + "Product/app/PopSongs/mp3/northern-meadow.mp3");
    }

    /** Adds an audio file of that size to the device's MediaStore; returns its path. */
    static String addAudio(String title, long size) {
        ContentValues values = new ContentValues();
        values.put(Media.TITLE, title);
        values.put(Media.DISPLAY_NAME, title + ".mp3");
        values.put(Media.ARTIST, "Me");
        values.put(Media.SIZE, size);
        values.put(Media.DURATION, 200000);
        values.put(Media.MIME_TYPE, "audio/mpeg");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserting into the MediaStore and querying the returned URI gives back the row with the
        // DATA path that the provider assigned.
        Cursor added = resolver.query(resolver.insert(Media.EXTERNAL_CONTENT_URI, values), null, null, null, null);
        added.moveToFirst();
        return added.getString(added.getColumnIndex(Media.DATA));
    }

    @Test
    public void localSongsOver600KbAreListedAndPlayFromTheirPath() throws Exception {
        // 614401 bytes is one byte over 600 × 1024 = 614400, while Voice Note sits exactly on that
        // size and must not be listed.
        String path = addAudio("Home Tape", 614401);
        addAudio("Voice Note", 614400);
        AppHelper.writeFileToAppDir("[{\"FileName\":\"glass-harbor.mp3\",\"App\":\"PopSongs\"}]", "Favorite.json");
        // Waiting for scanned songs makes sure the MediaStore rows were read before the list
        // opens.
        PlayListActivity list = openList(() -> PlayerState.getInstance().scannedSongs.size() > 0
                && PlayerState.getInstance().downloadedSongs.size() > 0);
        pick(list.findViewById(R.id.pop_ListView_1), "Local songs");
        // Only Home Tape shows, numbered 1, so songs of exactly 614400 bytes are left out.
        assertEquals(Arrays.asList("[1][Home Tape]"), rows(list.findViewById(android.R.id.list)));
        // Local songs play from their MediaStore path, not a server URL.
        tapAndPlay(list, 0, "Home Tape", path);

        // the heart keeps it among the favourites, and lets it go again
        View heart = player.get().findViewById(R.id.btnFavorite);
        heart.performClick();
        assertTrue(AppHelper.readAppFile("Favorite.json").contains(path));
        heart.performClick();
        assertFalse(AppHelper.readAppFile("Favorite.json").contains(path));
    }

    /**
     * Each file name joins the app and its index, so repeated apps still give distinct names:
     * songs("Folk", "Rock", "Folk") makes Folk0.mp3, Rock1.mp3 and Folk2.mp3.
     */
    static List<Song> songs(String... apps) {
        List<Song> songs = new ArrayList<>();
        for (int i = 0; i < apps.length; i++) {
            Song song = new Song();
            song.setApp(apps[i]);
            song.setFileName(apps[i] + i + ".mp3");
            songs.add(song);
        }
        return songs;
    }

    @Test
    public void adRowsComeEvery24RowsAtTheEndOfALateBlockOrShortListOrFirstWithAHeader() {
        PlaylistAdapter adapter = new PlaylistAdapter(new ArrayList<>(Collections.nCopies(42, new Song())),
                RuntimeEnvironment.getApplication(), true);
        // With 42 rows, rows 24 and 41 are ad rows and all rows checked here around them are
        // songs.
        for (int row : new int[] {0, 1, 23, 25, 40}) {
            assertEquals(0, adapter.getItemViewType(row));
        }
        assertEquals(1, adapter.getItemViewType(24));
        assertEquals(1, adapter.getItemViewType(41));
        // With 40 rows, the last row, 39, stays a song.
        adapter.setSongs(new ArrayList<>(Collections.nCopies(40, new Song())));
        assertEquals(0, adapter.getItemViewType(39));
        // A 10-row list is shorter than 24, so its last row, 9, is the ad row.
        adapter.setSongs(new ArrayList<>(Collections.nCopies(10, new Song())));
        assertEquals(1, adapter.getItemViewType(9));
        assertEquals(0, adapter.getItemViewType(0));
        // With a header the ad moves to row 0 and row 9 becomes a song again.
        adapter.setSongsWithHeader(adapter.getSongs(), true);
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(9));
        assertEquals(2, adapter.getViewTypeCount());
    }

    @Test
    public void offlineSongsAreTheDownloadedOnesByAppDescendingAndTheirAppsTheFilters() throws Exception {
        List<Song> favorites = songs("Folk", "Rock", "Folk", "Jazz", "Rock");
        // A song without a file name must be dropped along with songs not on disk.
        favorites.get(4).setFileName(null);
        for (Song song : favorites.subList(0, 3)) {
            // Only Folk0, Rock1 and Folk2 get files, so Jazz3 is missing from disk and Rock4 has
            // no name.
            new File(AppHelper.getAppDataDir(), song.getFileName()).createNewFile();
        }
        PlayerState.getInstance().isCached = false;
        List<Song> kept = AppHelper.filterAndSortSongs(favorites);
        // The kept songs are ordered Rock before Folk, and Folk2 before Folk0.
        assertEquals(Arrays.asList(favorites.get(1), favorites.get(2), favorites.get(0)), kept);
        // The filters are the apps of the kept songs, in the same order, without repeats, and
        // without Jazz.
        assertEquals(Arrays.asList("Rock", "Folk"), PlayerState.getInstance().hotSearches);
        assertTrue(PlayerState.getInstance().isCached);
    }
}
