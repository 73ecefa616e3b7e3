/*
 * Tests the launch screen, which fetches the playlist, opens the welcome screen when no language
 * is saved under curLocal and the player otherwise, and walks through its server list when
 * requests fail. The backend.url system property redirects every request, here to a port where
 * nothing listens or to a small socket server that fails once and then redirects to the real
 * backend. splash.serverIndex records how far the walk went. The last tests pick a language on the
 * welcome screen and check the confirmation, the playlist file requested and the saved curLocal.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import com.calnerel.AppTest;
import com.calnerel.network2.RequestUtils;
import com.minyue.chinapopsongs.R;

import backend.BackendServer;
import device.Phone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: the launch, with server failover, and the language choice. */
public class LaunchTest extends AppTest {

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void launchFetchesThePlaylistThenOpensWelcomeOrPlayer() throws Exception {
        // With no language saved, the first launch ends on the welcome screen after loading 24
        // songs.
        Activity next = waitForNext(launch());
        assertTrue(next instanceof WelcomeActivity);
        PlayerState state = PlayerState.getInstance();
        assertEquals(24, state.localSongs.size());
        assertEquals("PopSongs", state.localSongs.get(0).getApp());

        // commit writes synchronously, so the second launch already sees the saved language and
        // goes to the player.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("curLocal", "en").commit();
        assertTrue(waitForNext(launch()) instanceof PlayerActivity);
    }

    /** Every request goes to a port where nothing listens, until the test ends. */
    private static void pointAtADeadServer() throws Exception {
        // Port 0 lets the system pick a free port; stopping the server leaves that port closed, so
        // connections to it are refused.
        BackendServer backend = new BackendServer(0);
        backend.start();
        int deadPort = backend.getPort();
        backend.stop();
        System.setProperty("backend.url", "http://127.0.0.1:" + deadPort);
    }

    @Test
    public void deadServersAreTriedInTurnThenTheAppGoesOn() throws Exception {
        pointAtADeadServer();
        SplashActivity splash = launch();
        Activity next = waitForNext(splash);
        assertTrue(next instanceof WelcomeActivity);
        // Every server failed, and the walk ends with the index at 7.
        assertEquals(7, splash.serverIndex);
        // The welcome screen still offers all three languages though no playlist arrived.
        for (String language : new String[] {"zh_CN", "zh_TW", "en"}) {
            assertTrue(next.findViewById(R.id.welcomeSelLanguage).findViewWithTag(language).isShown());
        }
        assertEquals(0, PlayerState.getInstance().localSongs.size());
    }

    /** Every request goes to a server that fails the first call and sends the others on to the backend. */
    private static void pointAtAServerThatFailsTheFirstCall() throws Exception {
        // Loopback only, on a free port, with a backlog of 50 connections.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Each accepted connection is one call, counted from 0.
            for (int call = 0; ; call++) {
                try (Socket socket = server.accept()) {
                    // Takes the path from the request line, so "GET /list.json HTTP/1.1" gives
                    // "/list.json".
                    String path = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().split(" ")[1];
                    // Call 0 gets a 503; each later call gets a 307 to the same path on the real
                    // backend, with an empty body and Connection: close so the client does not
                    // wait for more.
                    socket.getOutputStream().write(((call == 0 ? "HTTP/1.1 503 Unavailable" : "HTTP/1.1 307 Temporary Redirect\r\nLocation: "
                            + Phone.BACKEND + path) + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                } catch (IOException e) {
                    // An I/O error from accept or the socket ends the thread.
                    return;
                }
            }
        }).start();
        System.setProperty("backend.url", "http://127.0.0.1:" + server.getLocalPort());
    }

    @Test
    public void aDeadFirstServerFailsOverToTheNext() throws Exception {
        pointAtAServerThatFailsTheFirstCall();
        SplashActivity splash = launch();
        assertTrue(waitForNext(splash) instanceof WelcomeActivity);
        // Failover moved past the first server without exhausting the list, and the redirect
        // delivered all 24 songs.
        assertTrue(splash.serverIndex >= 1);
        assertTrue(splash.serverIndex < 7);
        assertEquals(24, PlayerState.getInstance().localSongs.size());
    }

    private WelcomeActivity welcome() throws Exception {
        Activity next = waitForNext(launch());
        assertTrue(next instanceof WelcomeActivity);
        return (WelcomeActivity) next;
    }

    private void choose(WelcomeActivity welcome, String tag) {
        ((RadioButton) welcome.findViewById(R.id.welcomeSelLanguage).findViewWithTag(tag)).setChecked(true);
        // Checks the language's radio button by its tag, then presses start.
        welcome.findViewById(R.id.startBtn).performClick();
    }

    @Test
    public void englishIsConfirmedFirstAndFetchesTheEnglishPlaylist() throws Exception {
        WelcomeActivity welcome = welcome();
        // Emptied so the count below proves the playlist was fetched again.
        PlayerState.getInstance().localSongs.clear();
        // Held so the identity check after cancelling shows no new request was made.
        Object lastRequest = RequestUtils.request;

        choose(welcome, "en");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        // Cancelling the English confirmation leaves the welcome screen open and starts nothing.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertFalse(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(lastRequest == RequestUtils.request);

        choose(welcome, "en");
        // Confirming requests the English playlist file and saves en as the language.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(RequestUtils.request.getUrl().endsWith("mPopSongs_Playlist_en.json"));
        Activity player = waitForNext(welcome);
        assertTrue(player instanceof PlayerActivity);
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(welcome).getString("curLocal", null));
        assertEquals(24, PlayerState.getInstance().localSongs.size());
    }

    @Test
    public void simplifiedChineseStartsAtOnce() throws Exception {
        WelcomeActivity welcome = welcome();
        // Simplified Chinese needs no confirmation and requests the playlist file without a
        // language suffix.
        choose(welcome, "zh_CN");
        assertTrue(RequestUtils.request.getUrl().endsWith("mPopSongs_Playlist.json"));
        assertTrue(waitForNext(welcome) instanceof PlayerActivity);
        assertEquals("zh_CN", PreferenceManager.getDefaultSharedPreferences(welcome).getString("curLocal", null));
    }
}
