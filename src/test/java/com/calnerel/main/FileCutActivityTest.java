/*
 * Tests the ringtone editor opened from the player's more menu, reusing MoreMenuTest's helpers to
 * reach the player, tap menu rows, read private fields, the latest dialog text and the default
 * preferences. cut sets the start and end seek bars, presses save and runs the queued work. One
 * test writes the backend's real mp3 bytes into the song's file, cuts part of it and checks the
 * ringtone's bytes, MediaStore row and counter; the other covers a song not yet downloaded and an
 * empty range.
 */
package com.calnerel.main;

import static com.calnerel.main.MoreMenuTest.field;
import static com.calnerel.main.MoreMenuTest.menu;
import static com.calnerel.main.MoreMenuTest.message;
import static com.calnerel.main.MoreMenuTest.player;
import static com.calnerel.main.MoreMenuTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnerel.AppTest;
import com.calnerel.entity.MusicInfo;
import com.calnerel.entity.SettingKeys;
import com.minyue.chinapopsongs.R;

import device.Phone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** The ringtone editor, opened from the player's more menu. */
public class FileCutActivityTest extends AppTest {

    /**
     * Returns the editor so a caller can open, cut and keep it in one expression.
     */
    static FileCutActivity cut(FileCutActivity editor, int start, int end) {
        ((SeekBar) editor.findViewById(R.id.cutStart)).setProgress(start);
        ((SeekBar) editor.findViewById(R.id.cutEnd)).setProgress(end);
        editor.findViewById(R.id.cutSave).performClick();
        Phone.idle();
        return editor;
    }

    @Test
    public void aPartOfTheSongBecomesTheRingtoneThenPlaybackResumes() throws Exception {
        PlayerActivity player = player();
        MusicInfo song = (MusicInfo) field(player, "musicInfo");
        // Waits until the song plays and its 200000 ms duration is known.
        assertTrue(Phone.idleUntil(() -> player.playing && song.getDuration() == 200000));
        File file = new File(song.getMusicPath());
        assertEquals(AppHelper.getAppDataDir(), file.getParent() + "/");
        // Copies the backend's stub mp3 for this song over the local file, so the editor cuts
        // known bytes.
        byte[] bytes = Files.readAllBytes(Paths.get("stubs/backend/data/Product/app",
                player.currentSong.getApp(), "mp3", file.getName()));
        Files.write(file.toPath(), bytes);

        menu(player, "Make ringtone");
        // Kept to deliver the editor's result back to the player at the end.
        Intent request = shadowOf(player).peekNextStartedActivity();
        FileCutActivity editor = (FileCutActivity) Phone.follow(player);
        // Opening the editor pauses playback.
        assertFalse(player.playing);
        assertEquals(song.getMusicName(), ((TextView) editor.findViewById(R.id.cutSongName)).getText().toString());
        cut(editor, 10, 30);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE);
        // The cut is proportional to the file: positions 10 and 30 select from one twentieth to
        // three twentieths, so a 2000-byte file gives bytes 100 to 300.
        assertArrayEquals(Arrays.copyOfRange(bytes, bytes.length / 20, bytes.length * 3 / 20),
                editor.getContentResolver().openInputStream(ringtone).readAllBytes());
        // The new ringtone's MediaStore row is flagged as a ringtone and its file lies under a
        // Ringtones folder.
        Cursor row = editor.getContentResolver().query(ringtone, new String[] {
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertTrue(row.getString(1).contains("/Ringtones/"));
        assertEquals(1, prefs().getInt(SettingKeys.ringToneCountKey, 0));

        // Handing the editor's OK result back restarts playback.
        shadowOf(player).receiveResult(request, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(player.playing);
    }

    @Test
    public void aSongNotDownloadedIsFetchedFirstAndABadRangeIsRefused() throws Exception {
        PlayerActivity player = player();
        File file = new File(((MusicInfo) field(player, "musicInfo")).getMusicPath());
        menu(player, "Make ringtone");
        // A song without a local file gets an explanatory dialog and no editor while its download
        // starts; the wait below sees the file arrive.
        assertEquals(player.getString(R.string.text_favoritefirst), message());
        assertNull(shadowOf(player).getNextStartedActivity());
        assertTrue(Phone.idleUntil(file::exists));

        menu(player, "Make ringtone");
        // Equal start and end is refused with a dialog, the editor stays open and the ringtone
        // counter stays at zero.
        FileCutActivity editor = cut((FileCutActivity) Phone.follow(player), 30, 30);
        assertEquals("The start must be before the end.", message());
        assertFalse(editor.isFinishing());
        assertEquals(0, prefs().getInt(SettingKeys.ringToneCountKey, 0));
    }
}
