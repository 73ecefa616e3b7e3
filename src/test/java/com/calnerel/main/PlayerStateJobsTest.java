/*
 * Drives the player through Robolectric to check the version check, the exit dialog, network
 * changes, deep links, the status summary and the storage permission flow. Each test starts with
 * launch(), which picks English, runs the splash screen and builds the player from the intent that
 * the splash starts. Later checks read the shared PlayerState singleton and the dialogs that the
 * shadows recorded. Network and permission changes are pushed in from outside, by a connectivity
 * broadcast or a direct onRequestPermissionsResult call, and each is followed by Phone.idle before
 * the next assertion.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.calnerel.AppTest;
import com.calnerel.core.Song;
import com.calnerel.network.VersionRequest;
import com.minyue.chinapopsongs.R;

import device.Phone;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/** Jobs 14-18 and 25 on the player: version check, exit, network change, deep link, diagnostics, permissions. */
public class PlayerStateJobsTest extends AppTest {
    /**
     * The storage permission that the player requests at start, and that the permission tests
     * deny, grant and answer.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app from its launcher, English chosen before, and opens the player it starts. */
    private ActivityController<PlayerActivity> launch() throws Exception {
        // commit writes synchronously, so the language is stored before the splash activity is
        // built; the literal strings asserted later, such as "Exit?" and "Retry", depend on
        // English.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("curLocal", "en").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the first non-null result is kept in
        // next[0] and a later poll cannot lose it to a null. The array lets the lambda assign a
        // local.
        assertTrue(Phone.idleUntil(() -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        // The player is built from the splash's own intent, so it gets whatever extras the splash
        // put on it.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, next[0]).setup();
        track(player.get());
        return player;
    }

    /**
     * Builds a one-entry versions answer for this app's id. The tests pair an empty newUrl with a
     * store update and a non-empty one with the URL that the forced update opens.
     */
    private static String version(String version, String newUrl) {
        return "[{\"App\":\"PopSongs\",\"AppID\":\"com.calnerel.player\",\"Version\":\"" + version
                + "\",\"NewURL\":\"" + newUrl + "\"}]";
    }

    /** Favourites saved in the app folder as the heart saves them; the first one downloaded. */
    private static void saveFavorites(String... files) {
        // Each entry gets a leading comma and substring(1) drops the first, so two files give
        // [{…fav-one…},{…fav-two…}]. With no names, substring and files[0] throw, so at least one
        // name is required.
        StringBuilder json = new StringBuilder();
        for (String file : files) {
            json.append(",{\"FileName\":\"").append(file).append("\",\"Title\":\"Fav - ").append(file)
                    .append("\",\"App\":\"PopSongs\",\"FavType\":2}");
        }
        AppHelper.writeFileToAppDir("[" + json.substring(1) + "]", "Favorite.json");
        // Only the first file gets content in the app folder, so the offline test finds exactly
        // one local song.
        AppHelper.writeFileToAppDir("ID3 song", files[0]);
    }

    private static PlayerState state() {
        return PlayerState.getInstance();
    }

    private static AlertDialog shownDialog() throws Exception {
        // Polls instead of reading once, so a dialog that opens only after more queued work has
        // run is still found.
        assertTrue(Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idles after the click so that whatever the listener starts or posts has run before the
        // caller checks started activities or dialog state.
        dialog.getButton(button).performClick();
        Phone.idle();
    }

    private static String title(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.songTitle)).getText().toString();
    }

    @Test
    public void aNewerVersionOnTheBackendBringsTheUpdateDialog() throws Exception {
        // Version 2 with an empty NewURL: the positive button must open the market page for the
        // AppID in the versions entry.
        serveVersions(version("2", ""));
        PlayerActivity player = launch().get();
        AlertDialog update = shownDialog();
        assertEquals(app.getString(R.string.newversionfound), message(update));
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.calnerel.player", shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    public void theSameVersionAsksNothingAndANewUrlForcesTheUpdate() throws Exception {
        // The served file's path is kept so that the same file can be rewritten later in this
        // test.
        Path file = serveVersions(version("1", "http://x"));
        PlayerActivity player = launch().get();
        // Waiting for configLoaded makes the "no dialog" check meaningful; an earlier check could
        // pass only because the version check had not run yet.
        assertTrue(Phone.idleUntil(() -> player.configLoaded));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Rewrites the served file and calls fetchVersion directly, so a second check sees a newer
        // version with a NewURL and must show a non-cancelable dialog that opens that URL.
        Files.writeString(file, version("2", "http://www.player-home.example/new.apk"));
        new VersionRequest(player, player).fetchVersion();
        AlertDialog forced = shownDialog();
        assertEquals(app.getString(R.string.datedversion), message(forced));
        assertFalse(shadowOf(forced).isCancelable());
        click(forced, AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://www.player-home.example/new.apk", shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    public void backBringsTheExitDialogAndCancelStays() throws Exception {
        ActivityController<PlayerActivity> controller = launch();
        PlayerActivity player = controller.get();
        // The key goes through dispatchKeyEvent, so the activity's own key handling must decide to
        // show the exit dialog.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = shownDialog();
        assertEquals("Exit?", shadowOf(exit).getTitle().toString());
        // The negative button only closes the dialog; the player must not start finishing.
        click(exit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(player.isFinishing());

        // a player the system closes leaves no lyric thread running
        Thread lyrics = (Thread) PlaybackTest.field(player.findViewById(R.id.play_small_lyric), "thread");
        // Drives the lifecycle to destroy as the system would. The lyric thread fetched above must
        // end within the two-second join.
        controller.pause().stop().destroy();
        lyrics.join(2000);
        assertFalse(lyrics.isAlive());
    }

    /**
     * A null active network reads as offline. The broadcast is sent by hand so that receivers for
     * CONNECTIVITY_ACTION run, then idling lets them finish.
     */
    private void goOnline(boolean online, NetworkInfo network) {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        connectivity.setActiveNetworkInfo(online ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.idle();
    }

    @Test
    public void offlineTheDownloadedFavouritesArePlayedAndOnlineThePlaylistReturns() throws Exception {
        saveFavorites("fav-one.mp3", "fav-two.mp3");
        PlayerActivity player = launch().get();
        // The launch-time network is saved so that going back online restores the same
        // NetworkInfo.
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Both saved favourites must load before the network is taken away.
        assertTrue(Phone.idleUntil(() -> state().queue.size() == 2));

        goOnline(false, network);
        // Offline, Next plays the only downloaded favourite, fav-one.mp3, and localSongs shrinks
        // to that one song.
        assertEquals(app.getString(R.string.offlinemode), player.statusText.getText().toString());
        player.findViewById(R.id.btnNext).performClick();
        assertEquals("Fav - fav-one.mp3", title(player));
        assertEquals(1, state().localSongs.size());

        // Back online, the status clears and localSongs returns to the 24 songs of the online
        // playlist, so Next leaves the favourites.
        goOnline(true, network);
        assertEquals("", player.statusText.getText().toString());
        assertEquals(24, state().localSongs.size());
        player.findViewById(R.id.btnNext).performClick();
        assertFalse(title(player).startsWith("Fav"));
    }

    @Test
    public void offlineWithoutDownloadedSongsTellsThatNothingCanPlay() throws Exception {
        PlayerActivity player = launch().get();
        // No favourites were saved, so going offline leaves nothing to play and a dialog says so.
        // The network argument is unused when going offline, so null is passed.
        goOnline(false, null);
        assertEquals(app.getString(R.string.msg_cannotplayoffline), message(shownDialog()));
        assertEquals(app.getString(R.string.offlinemode), player.statusText.getText().toString());
    }

    private static DataSource playing(PlayerActivity player) throws Exception {
        // Reads the private mediaPlayer field by reflection and returns the data source that its
        // shadow recorded, which is what the player was last told to play.
        Field field = PlayerActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(player)).getDataSource();
    }

    @Test
    public void aLinkWithFileAndAppPlaysThatSong() throws Exception {
        ActivityController<PlayerActivity> player = launch();
        // Picks a song other than the one already showing, so a title change proves the link was
        // handled. Titles are compared on the part before the first '|'.
        Song song = state().localSongs.get(0);
        if (title(player.get()).equals(song.getTitle().split("\\|")[0])) {
            song = state().localSongs.get(1);
        }
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.player-home.example/play?F=" + song.getFileName() + "&A=PopSongs"));
        // Checks that the manifest routes this http link to the player before the link is
        // delivered with newIntent.
        assertEquals(PlayerActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        player.newIntent(link);
        Phone.idle();
        assertEquals(song.getTitle().split("\\|")[0], title(player.get()));
        // The link plays file F from app A's mp3 folder on the backend.
        assertEquals(DataSource.toDataSource(Phone.BACKEND + "/Product/app/PopSongs/mp3/" + song.getFileName()),
                playing(player.get()));
    }

    @Test
    public void aLinkToAnUnlistedFileStreamsItEncoded() throws Exception {
        ActivityController<PlayerActivity> player = launch();
        // The query order is swapped and both values hold an encoded space; the played URL must
        // keep %20 in both the app and the file name.
        player.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.player-home.example/?A=Pop%20Songs&F=new%20one.mp3")));
        assertEquals(DataSource.toDataSource(Phone.BACKEND + "/Product/app/Pop%20Songs/mp3/new%20one.mp3"),
                playing(player.get()));
    }

    @Test
    public void theInfoButtonShowsTheStatusSummary() throws Exception {
        saveFavorites("fav-one.mp3", "fav-two.mp3", "fav-three.mp3");
        PlayerActivity player = launch().get();
        // Waits for all three favourites and the loaded config so that the summary's counts are
        // final.
        assertTrue(Phone.idleUntil(() -> state().queue.size() == 3 && player.configLoaded));
        // This button opens the status summary.
        player.findViewById(R.id.btnRemoveAds).performClick();
        String status = message(shownDialog());
        // The summary starts with the backend base URL and a newline, and a fresh install reports
        // zero install days.
        assertTrue(status, status.startsWith(Phone.BACKEND + "/\n"));
        assertTrue(status, status.contains("Favorite Count:3\nPlay History Count:"));
        assertTrue(status, status.contains("Install Days:0"));
    }

    @Test
    public void aVersionsFileWithoutThisAppAsksNothingAndTheSummaryTellsOfIt() throws Exception {
        // The versions file lists only another app, so no update dialog may appear; a non-null
        // versionCode marks that the check has finished.
        Path file = serveVersions("[{\"App\":\"Other\",\"AppID\":\"com.other\",\"Version\":\"9\"}]");
        PlayerActivity player = launch().get();
        assertTrue(Phone.idleUntil(() -> player.versionCode != null));
        player.findViewById(R.id.btnRemoveAds).performClick();
        String status = message(shownDialog());
        // The summary is the only dialog shown. It carries the version code and name as ":1(1.0)"
        // and ends with the fixed failure line.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(status, status.contains(":1(1.0)\n") && status.endsWith("\n从服务器获取版本配置失败"));

        // a versions answer that is not JSON fails the same way
        Files.writeString(file, "<html>busy</html>");
        // versionCode is reset so that the wait below can only pass once this second fetch, which
        // gets a non-JSON answer, has finished.
        player.versionCode = null;
        new VersionRequest(player, player).fetchVersion();
        assertTrue(Phone.idleUntil(() -> player.versionCode != null));
    }

    private static PermissionsRequest asked(PlayerActivity player) {
        // Fails unless storage is the first permission in the last request.
        PermissionsRequest request = shadowOf(player).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        return request;
    }

    private static void answer(PlayerActivity player, int result) {
        // Answers with the player's own request code, so the result reaches the same branch a real
        // permission dialog would.
        player.onRequestPermissionsResult(asked(player).requestCode, new String[] {STORAGE}, new int[] {result});
        Phone.idle();
    }

    @Test
    public void storageIsAskedAtStartAndGrantingLoadsFavouritesAndLocalSongs() throws Exception {
        // Denies storage before launch and puts one audio file in the media store; _size is its
        // size in bytes.
        shadowOf(app).denyPermissions(STORAGE);
        ContentValues audio = new ContentValues();
        audio.put("_display_name", "own.mp3");
        audio.put("_size", 700000);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio);
        PlayerActivity player = launch().get();
        asked(player);
        // Favourites written while storage is denied must not load, so the queue stays empty.
        saveFavorites("fav-one.mp3", "fav-two.mp3"); // what the denied storage held back
        Phone.idle();
        assertEquals(0, state().queue.size());

        // The shadow grant comes before the answer, so any permission check made while the result
        // is handled sees storage granted.
        shadowOf(app).grantPermissions(STORAGE);
        answer(player, PackageManager.PERMISSION_GRANTED);
        // Granting loads both favourites and scans the one inserted audio file.
        assertTrue(Phone.idleUntil(() -> state().queue.size() == 2 && state().scannedSongs.size() == 1));
        assertEquals("own.mp3", state().scannedSongs.get(0).getFileName());
    }

    @Test
    public void deniedStorageSetsOfflineModeWithRetryOrSettings() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        PlayerActivity player = launch().get();
        PermissionsRequest first = asked(player);
        // With a rationale to show, a denial offers Retry on the negative button, and clicking it
        // must make a new permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        answer(player, PackageManager.PERMISSION_DENIED);
        assertTrue(state().isOffline);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertNotSame(first, asked(player));

        // isOffline is reset so that the second denial must set it again.
        state().isOffline = false;
        // Without a rationale, the positive button must open this package's page in the
        // application details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        answer(player, PackageManager.PERMISSION_DENIED);
        assertTrue(state().isOffline);
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.calnerel.player", settings.getDataString());
    }
}
