/*
 * Loads the song playlist from the server and keeps a local copy. fetchPlaylist reloads the queue
 * and history from their stored lists, builds the URL from the days since first run and the
 * history size, and sends a GET. onResponse parses the reply into localSongs and recentSongs,
 * copies play counts over from history by file name, writes the JSON to Playlist.json and reports
 * the request type. Another branch of onResponse writes a byte reply to a file named after the
 * song field. readLocalPlaylist and readAllPlaylists read saved or bundled JSON and make no
 * network call.
 */
package com.calnerel.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.calnerel.core.Song;
import com.calnerel.entity.RequestType;
import com.calnerel.main.AppHelper;
import com.calnerel.main.EntityParser;
import com.calnerel.network2.ResultListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class PlaylistRequest extends BaseRequest {
    public static String playlistFileName = "Playlist.json";
    /**
     * Read only in the byte branch of onResponse, where its file name becomes the output path.
     */
    Song song;
    /**
     * Leaves context and callback null; it suits the two read methods, which take their own
     * Context, while the request path uses both fields.
     */
    public PlaylistRequest() {

    }
    public PlaylistRequest(Context context, ResultListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public void fetchPlaylist() {
        AppHelper appHelper = new AppHelper(null, this.context);
        Date installDate = appHelper.getFirstRunDate();
        Date today = new Date();
        int diffDays = AppHelper.diffDays(installDate, today);
        // History is reloaded before the URL is built, because the URL takes the history count.
        appState.queue = new Song().getFavoriteList();
        appState.downloadedSongs = new Song().getHistoryList();
        requestType = RequestType.Playlist;
        url = AppHelper.getPlaylistUrl(diffDays, appState.downloadedSongs.size());

        Log.i("Playlist URL:", url);
        super.execute();
    }

    @Override
    protected void onResponse(Object response) {
        super.onResponse(response);
        FileOutputStream out;
        if(requestType == RequestType.Playlist) {
            EntityParser<Song> parser = new EntityParser<>();
            List<Song> playlist = parser.parseList(response.toString(), new Song());
            // An empty list reports failure with the request type as the value, and the saved
            // playlist file is left untouched.
            if(playlist.size() == 0) {
                this.callback.onFailure(requestType);
                return;
            }
            // Both fields get the same list object, so a change made through one shows through the
            // other.
            appState.localSongs = playlist;
            appState.recentSongs = playlist;
            // carry the local play counts over to the songs from the server
            if(appState.downloadedSongs.size() < 500) {
                for(int i = 0; i < appState.downloadedSongs.size(); i++) {
                    Song song = appState.downloadedSongs.get(i);
                    for(int j = 0; j < appState.localSongs.size(); j++) {
                        Song serverSong = appState.localSongs.get(j);
                        // A null file name on either side never matches, and every server song
                        // with the same name gets the history count.
                        if(song.getFileName() != null && serverSong.getFileName() != null && song.getFileName().equals(serverSong.getFileName())) {
                            serverSong.setPlayCount(song.getPlayCount());
                        }
                    }
                }
            }
            Gson gson = new Gson();
            String playlistJson = gson.toJson(appState.localSongs);
            if(playlist.size() > 0) {
                AppHelper.writeFileToAppDir(playlistJson, playlistFileName);
            }
        } else {
            if(response != null) {
                try {
                    // A reply that is not a byte array throws ClassCastException here, which the
                    // general catch reports as a failure.
                    byte[] responseData = (byte[])response;
                    String filePath = AppHelper.getAppDataDir() + song.getFileName();
                    out = new FileOutputStream(filePath);
                    try {
                        out.write(responseData);
                    } finally {
                        out.close();
                    }
                }catch (IOException e) {
                    Crashlytics.log(this.context.getPackageName() + e.getMessage());
                    this.callback.onFailure("on Failed");
                    return;
                } catch (Exception e) {
                    Crashlytics.log(this.context.getPackageName() + e.getMessage());
                    this.callback.onFailure("on Failed");
                    return;
                }
            }
        }
        // Reached by both branches, including a null byte reply, so every success also turns
        // shuffle on.
        appState.isShuffle = true;
        this.callback.onSuccess(requestType);
    }

    @Override
    protected void onError(VolleyError error) {
        // A playlist failure reports the request type, so the caller can tell which request
        // failed; other failures get a fixed text.
        if(requestType == RequestType.Playlist) {
            this.callback.onFailure(requestType);
        } else {
            this.callback.onFailure("on Failed");
        }
    }

    public List<Song> readLocalPlaylist(Context context) {
        String playlistJson = AppHelper.readAppFile(playlistFileName);
        // A saved file shorter than 20 characters is treated as missing, and the bundled asset is
        // used instead.
        if(playlistJson.length() < 20) {
            playlistJson = AppHelper.readAsset(context, "Playlist.json");
        }
        EntityParser<Song> parser = new EntityParser<>();
        return parser.parseList(playlistJson, new Song());
    }

    public List<Song> readAllPlaylists(Context context) {
        // The asset name depends on AppHelper.getUserSuffix(), so each suffix maps to its own
        // bundled file.
        String playlistText = AppHelper.readAsset(context, "AllPlaylist"+ AppHelper.getUserSuffix() +".json");
        EntityParser<Song> parser = new EntityParser<>();
        return parser.parseList(playlistText, new Song());
    }
}
