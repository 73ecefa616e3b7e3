package com.calnerel;

import com.calnerel.lyric.LyricOkView;
import com.calnerel.main.InterstitialUtils;
import com.calnerel.main.PlayerActivity;
import com.calnerel.main.PlayerState;
import com.minyue.chinapopsongs.R;

import android.app.Activity;

import backend.BackendServer;
import device.Phone;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each test starts as a fresh process on the phone stand-in: new shared state, the backend
 * stand-in running, permissions granted, a connected network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final List<LyricOkView> lyricViews = new ArrayList<>();
    private BackendServer versions;

    @Before
    public void bootPhone() throws Exception {
        setStatic(PlayerState.class, "instance", null);
        setStatic(InterstitialUtils.class, "instance", null);
        // a fresh app folder: a thread an earlier test left running can make Robolectric hand its folder on
        ShadowEnvironment.reset();
        Phone.boot();
    }

    /** Points the app back at the backend stand-in, stops the threads of the lyric views the test left on screen and a versions backend. */
    @After
    public void stopLyricViews() throws Exception {
        System.setProperty("backend.url", Phone.BACKEND);
        for (LyricOkView view : lyricViews) {
            Field stopped = LyricOkView.class.getDeclaredField("stopped");
            stopped.setAccessible(true);
            stopped.set(view, true);
        }
        lyricViews.clear();
        if (versions != null) {
            versions.stop();
        }
    }

    /** The backend with this versions file, on a second server that the app's requests go to. */
    protected Path serveVersions(String json) throws Exception {
        Path data = Files.createTempDirectory("backend");
        Files.createSymbolicLink(data.resolve("Product"), BackendServer.DEFAULT_DATA.resolve("Product").toAbsolutePath());
        Files.createDirectories(data.resolve("android"));
        versions = new BackendServer(0, data);
        versions.start();
        System.setProperty("backend.url", "http://127.0.0.1:" + versions.getPort());
        return Files.writeString(data.resolve("android/versions.json"), json);
    }

    /** Waits for the activity that the given one starts, and starts it. */
    protected static Activity waitForNext(Activity from) throws Exception {
        Activity[] next = new Activity[1];
        Phone.idleUntil(() -> {
            try {
                if (next[0] == null) {
                    next[0] = Phone.follow(from);
                }
                return next[0] != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        if (next[0] instanceof PlayerActivity) {
            track((PlayerActivity) next[0]);
        }
        return next[0];
    }

    protected static <T extends Activity> T track(T player) {
        lyricViews.add((LyricOkView) player.findViewById(R.id.play_small_lyric));
        return player;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
