/*
 * Tests the player's more menu: themes, saving the background, today's music, market and website
 * links, and removing ads. The static helpers are shared with FileCutActivityTest: player reaches
 * the player through the launch screen with English saved so the welcome screen is skipped,
 * seasonedPlayer first writes four favourites and a first-run date two days back, menu and tap
 * click rows by their item text, and field reads PlayerActivity's private fields by reflection.
 * Started activities are followed with Phone.follow, and results go back through receiveResult
 * with the intent peeked before.
 */
package com.calnerel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerel.AppTest;
import com.calnerel.core.Song;
import com.calnerel.entity.ThemeEntity;
import com.minyue.chinapopsongs.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import device.Phone;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 10 to 13: the player's more menu. */
public class MoreMenuTest extends AppTest {

    static SharedPreferences prefs() {
        // The app's default preferences, where tests seed and read settings.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The player, reached from the launcher. Frames then wait for the clock to move: otherwise
     * each frame moves it on, and the progress updates (every 10 ms) keep idle() busy to the end
     * of the song.
     */
    static PlayerActivity player() throws Exception {
        // A saved language makes the launch go straight to the player.
        prefs().edit().putString("curLocal", "en").commit();
        PlayerActivity player = (PlayerActivity) waitForNext(
                Robolectric.buildActivity(SplashActivity.class).setup().get());
        ShadowChoreographer.setPaused(true);
        Phone.idle();
        return player;
    }

    /** In the third day, with four favourites and the review done. */
    static PlayerActivity seasonedPlayer() throws Exception {
        List<String> songs = new ArrayList<>();
        // Builds four favourites, a.mp3 to d.mp3, as JSON objects with file name, app and an "X -
        // name" title.
        for (String name : "a b c d".split(" ")) {
            songs.add("{\"FileName\":\"" + name + ".mp3\",\"App\":\"PopSongs\",\"Title\":\"X - " + name + "\"}");
        }
        AppHelper.writeFileToAppDir("[" + String.join(",", songs) + "]", "Favorite.json");
        // 86400000 ms is one day, so a first run two days ago puts the player in its third day;
        // the review key set to 1 marks the review as done.
        prefs().edit().putLong("FirstRunDate", System.currentTimeMillis() - 2 * 86400000L)
                .putInt("reviewcom.calnerel.player", 1).commit();
        return player();
    }

    /** Opens the more menu (some rows leave it open) and taps its row with the given text. */
    static void menu(PlayerActivity player, String text) {
        ListView list = player.findViewById(R.id.pop_ListView_1);
        // Opens the list only when it is hidden; after a row that left it open no second click is
        // needed.
        if (list.getVisibility() != View.VISIBLE) {
            player.findViewById(R.id.btnShowMoreSpinner).performClick();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        tap(list, text);
    }

    static void tap(ListView list, String text) {
        // Rows match by equals on the adapter's items, so the text must equal an item exactly; the
        // assertion names a missing text.
        int i = rows(list).indexOf(text);
        assertTrue(text, i >= 0);
        // The row view is built fresh from the adapter and passed with position and id both i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Phone.idle();
    }

    static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        return rows;
    }

    static Object field(PlayerActivity player, String name) throws Exception {
        // getDeclaredField finds only fields declared on PlayerActivity itself, not inherited
        // ones.
        Field field = PlayerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }

    static ListView subMenu(PlayerActivity player) throws Exception {
        return (ListView) field(player, "popupListView");
    }

    static String nextUri(PlayerActivity player) {
        // Takes the next started intent off the queue, so each call sees a new one; with none
        // started this throws.
        return shadowOf(player).getNextStartedActivity().getDataString();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aChosenThemeIsShownInThePlayer() throws Exception {
        PlayerActivity player = player();
        menu(player, "Choose theme");
        Intent request = shadowOf(player).peekNextStartedActivity();
        Activity chooser = Phone.follow(player);
        RecyclerView list = chooser.findViewById(R.id.rv_theme);
        assertTrue(Phone.idleUntil(() -> list.getChildCount() > 0));
        // The theme list holds three themes once loaded.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // Waits until the first row's image has loaded.
        assertTrue(Phone.idleUntil(() -> ((ImageView) row.findViewById(R.id.iv_theme)).getDrawable() != null));
        // Each row carries its ThemeEntity as the view tag.
        ThemeEntity theme = (ThemeEntity) row.getTag();
        assertEquals(theme.name, ((TextView) row.findViewById(R.id.tv_theme_name)).getText().toString());

        row.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The count is of the |-separated image names, so "a.jpg|b.jpg|c.jpg" gives 3.
        assertEquals("Use this theme with " + theme.images.split("\\|").length + " images?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.idleUntil(chooser::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // The chosen theme comes back as the serializable extra data.
        assertEquals(theme.name, ((ThemeEntity) result.getSerializableExtra("data")).name);

        // Emptying the disk cache means the file found below was downloaded after the theme was
        // applied.
        ImageLoader.getInstance().clearDiskCache();
        shadowOf(player).receiveResult(request, Activity.RESULT_OK, result);
        // The player keeps the image names without .jpg, so "a.jpg|b.jpg" becomes a and b.
        assertArrayEquals(theme.images.replace(".jpg", "").split("\\|"), player.backgroundNames);
        // The first image's address is the server URL, then playerbgimages/, then its file name.
        String first = PlayerState.getInstance().server.getServerURL() + "playerbgimages/"
                + theme.images.split("\\|")[0];
        assertTrue(Phone.idleUntil(() -> ImageLoader.getInstance().getDiskCache().get(first).exists()));

        // an image the backend lacks is listed under its own name
        theme.images = "Gone.jpg|" + theme.images;
        shadowOf(player).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", theme));
        // The wait ends once a .jpg name is recorded; the equality then shows no other image
        // failed.
        assertTrue(Phone.idleUntil(() -> player.failedImages.contains(".jpg")));
        assertEquals("Gone.jpg", player.failedImages);
    }

    @Test
    public void aFailedThemeLoadShowsItsToast() throws Exception {
        PlayerActivity player = player();
        menu(player, "Choose theme");
        // Set after the tap but before the chooser opens, so the chooser's request goes to port 1,
        // where nothing listens.
        System.setProperty("backend.url", "http://127.0.0.1:1");
        Activity chooser = Phone.follow(player);
        // Waits for the chooser's load-failure toast, after which its list is still empty.
        assertTrue(Phone.idleUntil(() -> "加载主题失败".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, ((RecyclerView) chooser.findViewById(R.id.rv_theme)).getAdapter().getItemCount());
    }

    @Test
    public void savePhotoWritesTheBackgroundIntoDownloads() throws Exception {
        PlayerActivity player = seasonedPlayer();
        // the first image is on its way to the screen
        assertTrue(Phone.idleUntil(() -> PlayerState.getInstance().position == 1));
        menu(player, "Save photo");
        assertEquals("Saving photo...", ShadowToast.getTextOfLatestToast());
        // Downloads holds exactly one file, named after the first background.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertEquals(player.backgroundNames[0] + ".jpg", saved[0].getName());
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so real JPEG data was written.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpeg, 2));
        // The confirmation dialog comes after the toast, once the save is done.
        assertTrue(Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("The photo was saved in Downloads.", message());
    }

    @Test
    public void todaysMusicPlaysAPickAndMoreOpensTheSongList() throws Exception {
        // the versions file hides the second song of each app and every other pop song
        String hidden = "Theo Marsh,The Quiet Rooms,Lina Brook,The Barn Owls,Dora Lowe,Alma Brandt,Gravel Kings,Ana Sol,Ruth Ember";
        // The versions answer lists in NotGoodStar the artists whose songs the menu hides.
        serveVersions("[{\"App\":\"PopSongs\",\"AppID\":\"com.calnerel.player\",\"Version\":\"1\",\"NewURL\":\"\","
                + "\"NotGoodStar\":\"" + hidden + "\"}]");
        // as when the versions answer comes before today's music is built
        PlayerState.getInstance().versionInfo.setNotGoodStar(hidden);
        PlayerActivity player = player();
        menu(player, "Today's music");
        ListView sub = subMenu(player);
        List<Song> recommended = PlayerState.getInstance().recommendedSongs;
        List<Object> shown = new ArrayList<>();
        // Each of the first seven recommendations belongs to an app in artistList; those whose
        // artist, the title before " - ", is not hidden become rows, cut at the first |, with More
        // as the last row.
        for (Song song : recommended.subList(0, 7)) {
            assertTrue(PlayerState.getInstance().artistList.stream().anyMatch(c -> c.getApp().equals(song.getApp())));
            if (!hidden.contains(song.getTitle().split(" - ")[0])) {
                shown.add(song.getTitle().split("\\|")[0]);
            }
        }
        shown.add("More");
        assertEquals(shown, rows(sub));
        // the second row names the third song (the second is hidden) and plays it
        Song pick = recommended.get(2);
        assertEquals(pick.getTitle().split("\\|")[0], sub.getAdapter().getItem(1));
        tap(sub, pick.getTitle().split("\\|")[0]);
        assertEquals("Playing a song from today's music.", ShadowToast.getTextOfLatestToast());
        assertEquals(pick.getTitle().split("\\|")[0], ((TextView) player.findViewById(R.id.songTitle)).getText());
        // The play URL is the backend, /Product/app/, the song's app, /mp3/ and its file name.
        assertEquals(Phone.BACKEND + "/Product/app/" + pick.getApp() + "/mp3/" + pick.getFileName(),
                field(player, "playUrl"));

        menu(player, "Today's music");
        tap(subMenu(player), "More");
        Activity list = Phone.follow(player);
        assertTrue(list instanceof PlayListActivity);
        // More replaces the player's local songs with today's recommendations and opens the song
        // list.
        assertEquals(recommended, PlayerState.getInstance().localSongs);
        // with today's sub-menu open: the apps of today's songs
        List<Object> apps = new ArrayList<>();
        PlayerState.getInstance().artistList.forEach(app -> apps.add(app.getCategory()));
        // Waits until the list's sub-menu shows each app's category from artistList, in order.
        assertTrue(Phone.idleUntil(() -> rows(PlayListTest.subMenu()).equals(apps)));
    }

    @Test
    public void othersAndRatingOpenTheMarketAndTheWebsite() throws Exception {
        PlayerActivity player = player();
        menu(player, "Others");
        // For a new player Others holds just these two rows; the seasoned player in the next test
        // also has Recommended apps.
        assertEquals(Arrays.asList("Related apps", "Website"), rows(subMenu(player)));
        tap(subMenu(player), "Related apps");
        // Related apps searches the market for the related app named in the versions info.
        assertEquals("market://search?q=" + PlayerState.getInstance().versionInfo.getRelatedApp(), nextUri(player));
        menu(player, "Others");
        tap(subMenu(player), "Website");
        Intent website = shadowOf(player).getNextStartedActivity();
        assertEquals("http://www.player-home.example", website.getDataString());
        // a browser opens it: the player takes song links only
        assertNull(player.getPackageManager().resolveActivity(website, 0));
        menu(player, "Rate this app");
        assertEquals("market://details?id=com.calnerel.player", nextUri(player));
        // Opening the rating page sets the review key to 1.
        assertEquals(1, prefs().getInt("reviewcom.calnerel.player", 0));
    }

    @Test
    public void recommendedAppsShowLaterAndAMissingMarketGivesAToast() throws Exception {
        PlayerActivity player = seasonedPlayer();
        menu(player, "Others");
        tap(subMenu(player), "Recommended apps");
        // Recommended apps searches the market for the publisher.
        assertEquals("market://search?q=pub:Calnerel", nextUri(player));

        // From here, starting an activity that nothing can handle throws, as on a phone without a
        // market app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The empty entry goes to Rate this app instead of an Others row.
        for (String row : new String[] {"Related apps", "Recommended apps", ""}) {
            // Reset so each pass checks only its own toast.
            ShadowToast.reset();
            if (row.isEmpty()) {
                menu(player, "Rate this app");
            } else {
                menu(player, "Others");
                tap(subMenu(player), row);
            }
            // Each of the three shows the same not-available toast and starts nothing; the row
            // text names a failing pass.
            assertEquals(row, "不可用 not available", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(player).getNextStartedActivity());
        }
    }

    @Test
    public void removeAdsWithoutAVideoThenARewardStoresTheDays() throws Exception {
        PlayerActivity player = player();
        menu(player, "Remove ads");
        // With no rewarded video loaded, the row only shows a toast.
        assertEquals("Not available now. Please try again later.", ShadowToast.getTextOfLatestToast());
        long now = System.currentTimeMillis();
        // Calling the reward callback directly grants three ad-free days and stamps a date no
        // earlier than now.
        player.onRewarded(null);
        assertEquals(3, prefs().getInt(EntityParser.dayNoKeyDisableInter, 0));
        assertTrue(prefs().getLong(EntityParser.dateKeyDisableInter, 0) >= now);
        assertEquals("You will have no ads for 3 days.", message());

        // A second tap reports the days already held instead of offering more.
        menu(player, "Remove ads");
        assertEquals("You already have 3 days without ads.", message());
        // Another reward adds three days to the three held.
        player.onRewarded(null);
        assertEquals(6, prefs().getInt(EntityParser.dayNoKeyDisableInter, 0));
    }
}
