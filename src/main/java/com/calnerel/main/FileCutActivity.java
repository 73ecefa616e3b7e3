/*
 * Lets the user pick a start and end second of a song and turns that span into the default
 * ringtone. onCreate reads the MusicInfo extra and gives both seek bars one listener that
 * refreshes the range label. The save button checks the range, asks PermissionHelper for
 * WRITE_SETTINGS, and only on grant runs setRingtone. setRingtone copies the byte span, writes it
 * through MediaStore, sets it as default, raises a stored ringtone count and finishes with
 * RESULT_OK.
 */
package com.calnerel.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnerel.entity.MusicInfo;
import com.calnerel.entity.PermissionCodes;
import com.calnerel.entity.SettingKeys;
import com.minyue.chinapopsongs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The ringtone editor: cuts the part of the song between the chosen start and end, saves it in
 * the Ringtones folder and sets it as the default ringtone.
 */
public class FileCutActivity extends Activity {
    private MusicInfo musicInfo;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView rangeText;
    /**
     * Null until the first save; kept so onRequestPermissionsResult can pass the system's answer
     * to the request it started.
     */
    private PermissionHelper permissionHelper;
    private final SystemUtils timeFormatter = new SystemUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_cut);
        musicInfo = getIntent().getParcelableExtra("musicInfo");
        ((TextView) findViewById(R.id.cutSongName)).setText(musicInfo.getMusicName());
        rangeText = findViewById(R.id.cutRange);
        startBar = findViewById(R.id.cutStart);
        endBar = findViewById(R.id.cutEnd);
        // Integer division to whole seconds, so a 215600 ms song gives bars running 0..215.
        int seconds = musicInfo.getDuration() / 1000;
        startBar.setMax(seconds);
        endBar.setMax(seconds);
        // The end starts 30 s in, or at the song's end if shorter: a 20 s song gives 20.
        endBar.setProgress(Math.min(seconds, 30));
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(listener);
        endBar.setOnSeekBarChangeListener(listener);
        showRange();
        findViewById(R.id.cutSave).setOnClickListener(v -> save());
    }

    private void showRange() {
        rangeText.setText(timeFormatter.formatTime(startBar.getProgress() * 1000L) + " - "
                + timeFormatter.formatTime(endBar.getProgress() * 1000L));
    }

    private void save() {
        // An empty or reversed range is refused here, which also keeps to above from in
        // setRingtone.
        if (startBar.getProgress() >= endBar.getProgress()) {
            EntityParser.showIntMessage(R.string.msg_cutrange, this);
            return;
        }
        permissionHelper = PermissionHelper.create(PermissionCodes.WRITE_SETTINGS, this,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        setRingtone();
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Bytes are cut in proportion to time: the part from start to end of a file of the song's
     * duration.
     */
    private void setRingtone() {
        try {
            File source = new File(musicInfo.getMusicPath());
            long length = source.length();
            // The floor of 1 keeps a zero duration from dividing by zero.
            long duration = Math.max(musicInfo.getDuration(), 1);
            // Example: a 4,000,000-byte file of 200000 ms cut from 30 s to 60 s gives from =
            // 4,000,000*30000/200000 = 600,000 and to = 1,200,000, so 600,000 bytes are copied;
            // multiplying before dividing keeps the precision.
            long from = length * startBar.getProgress() * 1000L / duration;
            // Clamping to the file length keeps readFully within the file.
            long to = Math.min(length, length * endBar.getProgress() * 1000L / duration);
            byte[] part = new byte[(int) (to - from)];
            RandomAccessFile in = new RandomAccessFile(source, "r");
            in.seek(from);
            in.readFully(part);
            in.close();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, musicInfo.getMusicName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            Uri uri;
            OutputStream out;
            if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore places the file itself: a name and a relative path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10 the app writes the file into the public Ringtones folder
                // itself and then registers its absolute path through the DATA column.
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
                folder.mkdirs();
                // The ringtone keeps the source's file name, so opening the stream replaces an
                // earlier cut of the same song.
                File ringtone = new File(folder, source.getName());
                out = new FileOutputStream(ringtone);
                values.put(MediaStore.MediaColumns.DATA, ringtone.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath()), values);
            }
            out.write(part);
            out.close();
            // uri is the row inserted in either branch; setting the default ringtone is what needs
            // the WRITE_SETTINGS grant asked for in save.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
        } catch (Exception e) {
            // Any failure in reading, inserting or writing ends here with the exception's text
            // shown and the activity left open, so the count below is not raised.
            EntityParser.showMessage(e.toString(), this);
            return;
        }
        AppHelper helper = new AppHelper(this, this);
        helper.putInt(SettingKeys.ringToneCountKey, helper.getInt2(SettingKeys.ringToneCountKey) + 1);
        Intent result = new Intent();
        // The caller's isPlaying flag goes back unchanged in the result.
        result.putExtra("isPlaying", getIntent().getBooleanExtra("isPlaying", false));
        setResult(RESULT_OK, result);
        finish();
    }
}
