/*
 * Scans the external audio media store and turns each row above a size threshold into a Song
 * flagged as non-server. One shared instance is handed out through getInstance, which holds a
 * static lock while it checks for the instance and creates it. Each scan clears and refills the
 * localSongs field, and callers receive a new list copied from it.
 */
package com.calnerel.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class LocalSongLoader {

    private static LocalSongLoader instance;
    private final String playlistFileName = "Playlist.json";
    private final ArrayList<Song> songs = new ArrayList<>();
    private final ArrayList<Song> localSongs = new ArrayList<>();
    private Context context;
    private static final ReentrantLock lock = new ReentrantLock();

    public LocalSongLoader(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is kept; the context passed on later calls is not used.
     */
    public static LocalSongLoader getInstance(Context context) {
        lock.lock();
        if (instance == null) {
            instance = new LocalSongLoader(context);
        }
        lock.unlock();
        return instance;
    }

    /**
     * Empties only the songs list; localSongs is rebuilt by each scan instead.
     */
    public void clearSongs() {
        songs.clear();
    }

    /**
     * Returns an empty list when the query gives a null cursor or no rows.
     */
    public ArrayList<Song> scanLocalSongs() {
        localSongs.clear();
        ContentResolver contentResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null projection, selection and sort order ask for all columns of every row, in the
        // provider's default order.
        Cursor musicCursor = contentResolver.query(musicUri, null, null, null, null);
        if(musicCursor!=null && musicCursor.moveToFirst()){
            do {
                long size = musicCursor.getLong(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                // 6 * 1024 * 100 is 614,400 bytes, so a 500,000-byte file is skipped and a
                // 700,000-byte file is kept.
                if(size>6 * 1024 * 100) {
                    Song song = new Song(false);
                    song.setID(musicCursor.getInt(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                    song.setTitle(musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                    song.setTitle(song.getTitle());
                    song.setFileName(musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                    song.setPlayer(musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                    song.setFileLocation(musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                    song.setFileSize(size);
                    song.setDuration(musicCursor.getInt(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                    localSongs.add(song);
                }
            }
            while(musicCursor.moveToNext());
            // The cursor is closed on both the non-empty and the empty-result paths.
            musicCursor.close();
        } else if(musicCursor!=null) {
            musicCursor.close();
        }
        // The copy lets callers change their list without touching localSongs.
        return copyLocalSongs();
    }

    private ArrayList<Song> copyLocalSongs() {
        return new ArrayList<>(localSongs);
    }

}
