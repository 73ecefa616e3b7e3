/*
 * Tests lyrics end to end on the phone AppTest boots: two tests drive PlayerActivity against the
 * test backend's LRC files, and the rest call LyricUtil, CharsetDetector and LyricLoader directly
 * on files written to the cache or app folder. The helpers read and write private fields by
 * reflection, so renaming those fields in the view or activity breaks these tests.
 */
package com.calnerel.lyric;

import static com.calnerel.main.PlaybackTest.field;
import static com.calnerel.main.PlaybackTest.go;
import static com.calnerel.main.PlaybackTest.media;
import static com.calnerel.main.PlaybackTest.open;
import static com.calnerel.main.PlaybackTest.seek;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.calnerel.AppTest;
import com.calnerel.entity.ServerEntity;
import com.calnerel.entity.TimeSegment;
import com.calnerel.main.AppHelper;
import com.calnerel.main.PlayerActivity;
import com.calnerel.main.PlayerState;
import com.calnerel.util.CharsetDetector;
import com.minyue.chinapopsongs.R;

import device.Phone;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Lyrics from the backend, the lyric panel, the scrolling lyric view and the parsing rules. */
public class LyricTest extends AppTest {

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there,
     * not in a superclass.
     */
    static void setField(Object o, String name, Object value) throws Exception {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(o, value);
    }

    /**
     * The text of the lyric view's current line, or null before any line is reached.
     */
    static String line(PlayerActivity p) {
        Object line = field(p.findViewById(R.id.play_small_lyric), "currentLine");
        return line == null ? null : ((TimeSegment) line).getTitle();
    }

    @Test
    public void theSongsLrcFileShowsInThePanelFollowsPlaybackAndTheButtonTogglesIt() throws Exception {
        // every lyric of the match service was shown before
        List<String> shown = new ArrayList<>();
        // The names are written with a leading comma, the ",name,name" form the app appends to,
        // and this full list is what leaves the second song without lyrics below.
        for (File lrc : new File("stubs/backend/data/Product/app/PopSongs/lrc").listFiles()) {
            shown.add(lrc.getName().replace(".lrc", ""));
        }
        AppHelper.writeFileToAppDir("," + String.join(",", shown), "displayedLRCs");
        PlayerActivity p = open(2);
        TextView panel = p.findViewById(R.id.tvReadme);
        assertTrue(panel.getText().toString().startsWith(
                "Northern Meadow\nAda Finch\nFootsteps echo on the stair\nCounting windows one by one\n"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.main_LrcLayout).getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        p.findViewById(R.id.btnGeCi).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Waits until the panel is laid out at a positive left edge, so the flight below has a
        // real start point.
        assertTrue(Phone.idleUntil(() -> panel.getLeft() > 0));
        p.findViewById(R.id.btnGeCi).performClick();
        // its text flies from where the panel stands to the lyric button
        int[] from = new int[2];
        int[] to = new int[2];
        panel.getLocationInWindow(from);
        p.findViewById(R.id.btnGeCi).getLocationInWindow(to);
        ViewGroup overlay = (ViewGroup) field(p, "flyOverlay");
        Animation flight = overlay.getChildAt(overlay.getChildCount() - 1).getAnimation();
        // The third animation of the fly-out set is the move; initializing it with zero sizes and
        // a start time of 0 lets getTransformation at its duration give the end position, whose x
        // translation must match the gap from panel to button within half a pixel.
        Animation move = ((AnimationSet) flight).getAnimations().get(2);
        move.initialize(0, 0, 0, 0);
        move.setStartTime(0);
        Transformation end = new Transformation();
        move.getTransformation(move.getDuration(), end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        assertEquals(to[0] - from[0], matrix[Matrix.MTRANS_X], 0.5f);
        assertTrue(Phone.idleUntil(() -> panel.getVisibility() == View.GONE));

        seek(p, 60000);
        assertTrue(Phone.idleUntil(() -> "Hold the lantern high".equals(line(p))));
        View lyrics = p.findViewById(R.id.play_small_lyric);
        setField(lyrics, "highlightWidth", 40f); // sung so far of the line shown
        seek(p, 124000);
        assertTrue(Phone.idleUntil(() -> "Stay a while, the night is young".equals(line(p))));
        assertEquals(0f, field(lyrics, "highlightWidth")); // the new line starts unsung

        // a tap on the lyric view leaves the song where it is; a drag up of two view heights seeks
        drag(lyrics, 300, 300);
        assertTrue(media(p).getCurrentPosition() >= 124000);
        // Starts two view heights plus 50 down and ends at 50, a drag of two heights upward.
        drag(lyrics, 2 * lyrics.getHeight() + 50, 50);
        long at = media(p).getCurrentPosition();
        assertTrue(at + " ms", at >= 138770 && at < 139770); // "Colours fading into blue"

        // the next song has no LRC file and the match service none left: no panel, its time runs
        p.findViewById(R.id.btnNext).performClick();
        TextView time = p.findViewById(R.id.songCurrentDurationLabel);
        // A time label starting "0:0" shows the next song is loaded and still in its first ten
        // seconds before the panel is checked.
        assertTrue(Phone.idleUntil(() -> time.getText().toString().startsWith("0:0")));
        assertEquals("", panel.getText().toString());
        assertEquals(View.GONE, p.findViewById(R.id.main_LrcLayout).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.btnGeCi).getVisibility());
    }

    /** A finger down at y, moved to toY where it leaves the view; the seek lands. */
    static void drag(View view, float y, float toY) {
        // All times are 0 and x stays at 10, so only the y change counts; the idle lets the
        // resulting seek run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, toY, 0));
        Phone.idle();
    }

    /** The first timed line of the backend's LRC file of that name. */
    static String firstLine(String name) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/backend/data/Product/app/PopSongs/lrc", name + ".lrc"))) {
            // The tag is exactly 10 characters, so substring(10) leaves the text; a file with no
            // line at zero gives null.
            if (line.startsWith("[00:00.00]")) {
                return line.substring(10);
            }
        }
        return null;
    }

    @Test
    public void songsWithoutLrcGetTheMatchServicesPicksWhichAreRememberedAndNotRepeated() throws Exception {
        PlayerActivity p = open(1);
        TextView panel = p.findViewById(R.id.tvReadme);
        String[] names = AppHelper.readAppFile("displayedLRCs").split(",");
        // Each pick is appended to the list, so the last name is the lyric chosen for the first
        // song.
        String first = names[names.length - 1];
        assertTrue(panel.getText().toString().startsWith(firstLine(first) + "\n"));
        assertTrue(panel.getText().toString().endsWith("Thanks for listening\n"));

        go(p, 3);
        String remembered = AppHelper.readAppFile("displayedLRCs");
        assertEquals(PlayerState.getInstance().displayedLrcs, remembered);
        String second = remembered.substring(remembered.lastIndexOf(',') + 1);
        assertNotEquals(first, second);
        // Both picks sit at the end in order, showing the second was appended after the first
        // rather than replacing it.
        assertTrue(remembered.endsWith("," + first + "," + second));
        assertTrue(panel.getText().toString().startsWith(firstLine(second) + "\n"));
    }

    @Test
    public void timestampsAreMinutesSecondsAndHundredths() {
        // Minutes, seconds and fraction: 00:34.59 is 34*1000 + 59*10 = 34590, and three fraction
        // digits count as milliseconds, so 24:09.348 is 24*60000 + 9000 + 348 = 1449340.
        assertEquals(34590, LyricUtil.parseTimestamp("00:34.59"));
        assertEquals(125000, LyricUtil.parseTimestamp("02:05"));
        assertEquals(1449340, LyricUtil.parseTimestamp("24:09.348"));
        // Seconds of 60 or more, a non-numeric minute part and a value with no colon all give -1.
        assertEquals(-1, LyricUtil.parseTimestamp("01:60"));
        assertEquals(-1, LyricUtil.parseTimestamp("ar:Ada Finch"));
        assertEquals(-1, LyricUtil.parseTimestamp("42"));
    }

    static File write(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void linesWithSeveralTagsOrNoTextAreSplitSortedAndChained() throws Exception {
        // Traced: the doubled tag gives "Twice" at 1 s and 5 s, "[00:03]a[00:04]b" splits into two
        // lines, the empty line at 2 s becomes six circles, the empty one at 40 s a message, and
        // "[ti:Rules]" and "no tag" give nothing, so six lines result.
        File lrc = write("rules.lrc", ("[ti:Rules]\n[00:05.00][00:01.00]Twice\n[00:03]a[00:04]b\n"
                + "[00:02.00]\n[00:40.00]\nno tag\n").getBytes("UTF-8"));
        List<TimeSegment> lines = LyricUtil.loadLyricsFromFile(lrc.getPath(), "Rules");
        long[] starts = {1000, 2000, 3000, 4000, 5000, 40000};
        String[] titles = {"Twice", "\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf", "a", "b", "Twice"};
        assertEquals(6, lines.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(starts[i], lines.get(i).getStartTime());
            if (i < 5) {
                assertEquals(titles[i], lines.get(i).getTitle());
                // Each line ends 1 ms before the next begins, e.g. the 1000 ms line ends at 1999;
                // the last line's end is not checked.
                assertEquals(starts[i + 1] - 1, lines.get(i).getEndTime());
            }
        }
        // empty text after 35 s becomes one of the player's messages
        assertTrue(lines.get(5).getTitle().startsWith("* "));
    }

    static byte[] marked(byte[] text, int... mark) {
        // Puts the given byte values, such as a byte-order mark, in front of the text.
        byte[] bytes = new byte[mark.length + text.length];
        for (int i = 0; i < mark.length; i++) {
            bytes[i] = (byte) mark[i];
        }
        System.arraycopy(text, 0, bytes, mark.length, text.length);
        return bytes;
    }

    @Test
    public void theCharsetIsFoundFromTheBomOrTheBytesElseGbk() throws Exception {
        String song = "[00:01.00]\u6674\u5929";
        String bom = write("bom.lrc", marked(song.getBytes("UTF-8"), 0xEF, 0xBB, 0xBF)).getPath();
        assertEquals("UTF-8", CharsetDetector.detectEncoding(bom));
        // With a BOM the mark decides; without one, valid multibyte UTF-8 gives UTF-8 even after
        // an ASCII prefix, while GBK bytes and plain ASCII both fall to GBK.
        assertEquals("UTF-16LE", CharsetDetector.detectEncoding(
                write("le.lrc", marked(song.getBytes("UTF-16LE"), 0xFF, 0xFE)).getPath()));
        assertEquals("UTF-8", CharsetDetector.detectEncoding(write("utf8.lrc", song.getBytes("UTF-8")).getPath()));
        assertEquals("UTF-8", CharsetDetector.detectEncoding(write("a.lrc", "a\u6674\u5929".getBytes("UTF-8")).getPath()));
        assertEquals("GBK", CharsetDetector.detectEncoding(write("gbk.lrc", song.getBytes("GBK")).getPath()));
        assertEquals("GBK", CharsetDetector.detectEncoding(write("ascii.lrc", "[00:01.00]x".getBytes("UTF-8")).getPath()));
        // The first title holds only the two characters, so the BOM is not left in the text.
        assertEquals("\u6674\u5929", LyricUtil.loadLyricsFromFile(bom, "").get(0).getTitle());
    }

    @Test
    public void aLyricTheBackendLacksIsReadFromItsCachedCopy() throws Exception {
        // A server is set by hand because no launch runs here to pick one.
        PlayerState.getInstance().server = ServerEntity.getServerList(RuntimeEnvironment.getApplication()).get(0);
        new File(LyricLoader.appDir).mkdirs();
        // The cached copy is GBK-encoded and named without the space of the song name asked for
        // below, so the lookup has to drop the space and detect the charset.
        Files.write(Paths.get(LyricLoader.appDir, "OldSong.lrc"),
                "[00:01.00]\u6674\u5929\n[00:02.00]\u96e8\u5929\n".getBytes(Charset.forName("GBK")));
        List<TimeSegment> lines = LyricLoader.loadLyric(LyricLoader.appDir, "Old Song", "PopSongs").getLines();
        assertEquals(2, lines.size());
        assertEquals("\u6674\u5929", lines.get(0).getTitle());
        assertEquals("\u96e8\u5929", lines.get(1).getTitle());
    }
}
