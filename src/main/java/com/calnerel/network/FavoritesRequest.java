/*
 * Syncs the user's favorites and play history with the server. uploadFavorites gathers songs from
 * the shared queue (favType 2) and downloadedSongs (favType 1), tags each with the user ID and a
 * category name, and sends them as one JSON array. The server replies with a song list, which
 * replaces both lists in PlayerState by favType; both lists are then saved locally and the
 * callback is told of success. appState2.user and appState2.categories must be set before
 * uploadFavorites is called.
 */
package com.calnerel.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.calnerel.core.Song;
import com.calnerel.entity.ApiResult;
import com.calnerel.entity.Category;
import com.calnerel.main.AppHelper;
import com.calnerel.main.EntityParser;
import com.calnerel.main.PlayerState;
import com.calnerel.network2.ResultListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FavoritesRequest extends BaseRequest {
    public boolean synced = false;
    PlayerState appState2;
    public FavoritesRequest (Context context, ResultListener callback) {
        appState2 = PlayerState.getInstance();
        // The endpoint is fixed here, and executeWithArray sends to it unchanged.
        url =  "http://203.0.113.10/musicapp_api/api/Favorites?ID=";
        this.context = context;
        this.callback = callback;

    }
    public void uploadFavorites() {
        List<Song> songList = new ArrayList<>();
        for(Song song : appState2.queue) {
            // Only songs with a status below 2 are uploaded; a status of 2 or more leaves the song
            // out of the upload.
            if(song.getStatus() < 2) {
                song.setUserID(appState2.user.getID());
                song.setFavType(2);
                // A missing app name is filled from the category whose app matches; if several
                // match, the last one wins, and with no match the name stays empty.
                if(song.getAppName().equals("")) {
                    for(int i = 0; i < appState2.categories.size(); i++) {
                        Category category = appState2.categories.get(i);
                        if(category.getApp().equals(song.getApp())) {
                            song.setAppName(category.getCategory());
                        }
                    }
                }
                // a copy: a song played this session is also the history entry marked 1 below, and
                // the song in the queue keeps its player, file and duration
                Song copy = new Gson().fromJson(new Gson().toJson(song), Song.class);
                // Only the copy is cleared, so the uploaded JSON carries no player, file location,
                // size or duration.
                copy.setPlayer(null);
                copy.setFileLocation(null);
                copy.setFileSize(0);
                copy.setDuration(0);
                songList.add(copy);
            }
        }
        for(Song song : appState2.downloadedSongs) {
            if(song.getStatus() < 2) {
                song.setUserID(appState2.user.getID());
                song.setFavType(1);
                if(song.getAppName().equals("")) {
                    for(int i = 0; i < appState2.categories.size(); i++) {
                        Category category = appState2.categories.get(i);
                        if(category.getApp().equals(song.getApp())) {
                            song.setAppName(category.getCategory());
                        }
                    }
                }
                // History songs are added as they are, not copied, so the user ID and favType set
                // above stay on the shared entries.
                songList.add(song);
            }
        }
        // an empty upload still carries the user ID in a placeholder song
        if(songList.size() == 0){
            Song songEmpty = new Song();
            songEmpty.setUserID(appState2.user.getID());
            songList.add(songEmpty);
        }
        // Serialised with Gson and then parsed again, because executeWithArray takes an org.json
        // JSONArray.
        String songs = new Gson().toJson(songList);
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(songs);
        }catch (JSONException e) {
            Log.e("Fav Services", e.getMessage());
        }
        executeWithArray(jsonArray);
    }

    @Override
    protected void onResponse(Object response) {
        super.onResponse(response);
        EntityParser<Song> parser = new EntityParser<>();
        ApiResult result = parser.parseSongList(response.toString(), new Song());
        // Code 0 means success; any other code passes the server's message to onFailure.
        if(result.getCode() == 0) {
            List<Song> songList = (List<Song>)result.getResult();
            if(songList.size() > 0) {
                List<Song> queueSong = new ArrayList<>();
                List<Song> history = new ArrayList<>();
                for(int i = 0; i < songList.size(); i++) {
                    Song song = songList.get(i);
                    // Splits the reply by favType: 2 goes to the queue, 1 to history, and any
                    // other type is dropped. For example, types [2, 1, 3, 2] give a queue of two
                    // songs and a history of one.
                    if(song.getFavType() == 2) {
                        queueSong.add(song);
                    }
                    if(song.getFavType() == 1) {
                        history.add(song);
                    }
                }
                // Both lists are replaced outright, even if one of them comes back empty, and are
                // then persisted.
                appState2.queue = queueSong;
                appState2.downloadedSongs = history;
                AppHelper.saveFavorites();
                AppHelper.savePlayHistory();
                callback.onSuccess("");
            } else {
                callback.onFailure("No list returned from the server");
            }
        } else {
            callback.onFailure(result.getMessage());
        }
    }

    @Override
    protected void onError(VolleyError error) {
        super.onError(error);
        callback.onFailure(error.getMessage());
    }
}
