/*
 * Holds one song entry, built either from JSON or from a media-store row, and identified by
 * FileName plus App. The JSON constructors and fromJson read the same keys: every Title, and any
 * App value longer than 20 characters, has underscores turned into slashes and goes through
 * TextCodec before it is stored. The file-name and file-location getters switch on PlayerState's
 * isLogged flag. The list helpers parse stored JSON files through AppHelper and EntityParser.
 * Equality, hashing and ordering all use FileName and App, so HashSet deduplication and sorting
 * match on the same fields.
 */
package com.calnerel.core;

import android.support.annotation.Keep;

import com.codec.text.TextCodec;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.calnerel.entity.Category;
import com.calnerel.main.AppHelper;
import com.calnerel.main.EntityParser;
import com.calnerel.main.PlayerState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Song implements Comparable<Song> {

	private int ID = 0;
	private int duration;
	private long fileSize;
	private String fileLocation;
	private String Title = "";
	private String FileName = "";
	private String App = "";
	private String LRC = "";
	private String player;
	private int Sequence = 0;
	private int PlayCount = 0;
	private String AppName = "";
	private Integer UserID = 0;
	private int Status = 1;
	private int Type = 0;
	private int FavType = 0;

	/**
	 * Set by every constructor except the no-argument one; the one-argument JSON constructor and
	 * fromJson always set it true.
	 */
	private boolean isServer;

	/**
	 * These hold the same strings as the JSON keys the constructors read.
	 */
	public static final String STATUS = "Status";
	public static final String TYPE = "Type";
	public static final String USERID = "UserID";
	public static final String FAVTYPE = "FavType";
	public static final String APPNAME = "AppName";
	


	

	
	
	/**
	 * Empty instance that the list helpers pass to EntityParser.parseList as the element
	 * prototype.
	 */
	public Song() {}
	
	
	/**
	 * optInt and optString give 0 or "" for missing keys. The nullable fields keep their defaults
	 * unless the key is present and not null. A getInt on a non-numeric value throws into the
	 * catch, so the fields after it keep their defaults.
	 */
	public Song(JSONObject json, boolean isServerData) {
		isServer = isServerData;

		try {
			setID(json.optInt("ID"));
			setFileName(json.optString("FileName"));
			setLRC(json.optString("LRC"));
			setApp(json.optString("App"));
			// Only App values longer than 20 characters are decoded; shorter ones are stored
			// exactly as read.
			if(App.length() > 20) {
				
				App = App.replace("_", "/");
				App = TextCodec.decodeWithKey(App,EntityParser.actionNameB);
			}
			setSequence(json.optInt("Sequence"));
			// Title is always decoded, after the same underscore-to-slash swap.
			setTitle(TextCodec.decode(json.optString("Title").replace("_", "/")));
			// This uses has() rather than isNull, so a JSON null here becomes 0 through optInt
			// instead of being skipped.
			if (json.has("PlayCount")) {
				PlayCount = json.optInt("PlayCount");
			}
			
			if(!json.isNull("UserID")) {
				UserID = json.getInt("UserID");
			}
			
			if(!json.isNull("Status")) {
				Status = json.getInt("Status");
			}

			if(!json.isNull("Type")) {
				Type = json.getInt("Type");
			}

			if(!json.isNull("AppName")) {
				AppName = json.getString("AppName");
			}
			if(!json.isNull("FavType")) {
				FavType = json.getInt("FavType");
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	public Song(boolean isServerData) {
		isServer = isServerData;
	}

	/**
	 * Parses exactly as the two-argument constructor does when isServerData is true.
	 */
	public Song(JSONObject json) {
		isServer = true;
		try {
			setID(json.optInt("ID"));
			setFileName(json.optString("FileName"));
			setLRC(json.optString("LRC"));
			setApp(json.optString("App"));
			if(App.length() > 20) {
				App = App.replace("_", "/");
				App = TextCodec.decodeWithKey(App,EntityParser.actionNameB);
			}
			setSequence(json.optInt("Sequence"));
			setTitle(TextCodec.decode(json.optString("Title").replace("_", "/")));
			if (json.has("PlayCount")) {
				PlayCount = json.optInt("PlayCount");
			}
			
			if(!json.isNull("UserID")) {
				UserID = json.getInt("UserID");
			}
			
			if(!json.isNull("Status")) {
				Status = json.getInt("Status");
			}

			if(!json.isNull("Type")) {
				Type = json.getInt("Type");
			}

			if(!json.isNull("AppName")) {
				AppName = json.getString("AppName");
			}
			if(!json.isNull("FavType")) {
				FavType = json.getInt("FavType");
			}

			
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Unlike the constructors, this throws exceptions from getInt or getString to the caller
	 * instead of catching them. It also skips PlayCount when that value is null rather than
	 * setting it to 0.
	 */
	public static Song fromJson(JSONObject json) throws JSONException {
		Song song = new Song(true);
		song.setID(json.optInt("ID"));
		song.setFileName(json.optString("FileName"));
		song.setLRC(json.optString("LRC"));
		song.setApp(json.optString("App"));
		song.setSequence(json.optInt("Sequence"));
		if (song.App.length() > 20) {
			song.App = song.App.replace("_", "/");
			song.App = TextCodec.decodeWithKey(song.App, EntityParser.actionNameB);
		}
		song.setTitle(TextCodec.decode(json.optString("Title").replace("_", "/")));
		if (!json.isNull("PlayCount")) {
			song.setPlayCount(json.optInt("PlayCount"));
		}
		if (!json.isNull("UserID")) {
			song.setUserID(json.getInt("UserID"));
		}
		if (!json.isNull("Status")) {
			song.setStatus(json.getInt("Status"));
		}
		if (!json.isNull("Type")) {
			song.setType(json.getInt("Type"));
		}
		if (!json.isNull("AppName")) {
			song.setAppName(json.getString("AppName"));
		}
		if (!json.isNull("FavType")) {
			song.setFavType(json.getInt("FavType"));
		}
		return song;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getFileLocation() {
		// When not logged in, the path is the app data directory followed by FileName. When logged
		// in, the stored fileLocation is returned as is.
		if (!PlayerState.getInstance().isLogged) return AppHelper.getAppDataDir() + FileName;
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}
	
	
	public String getPlayer() {
		return player;
	}

	public void setPlayer(String player) {
		this.player = player;
	}

	public boolean isServer() {
		return isServer;
	}

	public void setServer(boolean isServer) {
		this.isServer = isServer;
	}

	public String getTitle() {
		if (Title == null) Title = "";
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	/**
	 * When logged in this returns fileLocation, with "" in place of null, instead of FileName.
	 * equals, hashCode and compareTo read the fields directly, not this getter.
	 */
	public String getFileName() {
		if (PlayerState.getInstance().isLogged) {
			if(fileLocation == null){
				fileLocation="";
			}
			return fileLocation;
		}
		if (FileName == null) FileName = "";
		return FileName;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}

	public String getLRC() {
		return LRC;
	}

	public void setLRC(String lrc) {
		LRC = lrc;
	}

	public String getApp() {
		if(App==null){App = "";}
		return App;
	}

	public void setApp(String app) {
		App = app;
	}

	public int getPlayCount() {
		return PlayCount;
	}

	public void setPlayCount(int playCount) {
		PlayCount = playCount;
	}

	public int getID() {
		return ID;
	}

	public void setID(int id) {
		ID = id;
	}

	public int getSequence() {
		return Sequence;
	}

	public void setSequence(int sequence) {
		Sequence = sequence;
	}
	
	public Integer getUserID() {
		return UserID;
	}
	
	public void setUserID(Integer userID) {
		UserID = userID;
	}
	
	public int getStatus() {
		return Status;
	}
	
	public void setStatus(int status) {
		Status = status;
	}
	
	public int getType() {
		return Type;
	}
	
	public void setType(int type) {
		Type = type;
	}
	
	/**
	 * Parses Favorite.json from the app files, then drops duplicates by FileName plus App; going
	 * through the HashSet loses the file's order.
	 */
	public List<Song> getFavoriteList() {
		String s = AppHelper.readAppFile("Favorite.json");
		List<Song> list = new EntityParser<Song>().parseList(s, new Song());
		//去重
		Set<Song> set = new HashSet<Song>(list);
		list = new ArrayList<Song>(set);
		return list;
	}
	
	public List<Song> getHistoryList() {
		String s = AppHelper.readAppFile("PlayHistorylist.json");
		List<Song> list = new EntityParser<Song>().parseList(s, new Song());
		//去重
		Set<Song> set = new HashSet<Song>(list);
		list = new ArrayList<Song>(set);
		return list;
	}
	
	/**
	 * Unlike getFavoriteList, the package-folder lists are returned without removing duplicates.
	 */
	public List<Song> getFavoriteFromPackageFolder() {
		String s = AppHelper.readPackageFile("Favorite.json");
		return new EntityParser<Song>().parseList(s, new Song());
	}
	
	public List<Song> getHistoryFromPackageFolder() {
		String s = AppHelper.readPackageFile("PlayHistorylist.json");
		return new EntityParser<Song>().parseList(s, new Song());
	}


	
	public String getAppName() {
		return AppName;
	}
	
	public void setAppName(String appName) {
		AppName = appName;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || ! (o instanceof Song)) return false;
		Song that = (Song)o;
		// Two songs are equal when FileName followed by App gives the same string; ID, Title and
		// isServer play no part.
		return (this.FileName + this.App).equals(that.FileName + that.App);
	}

	@Override
	public int hashCode() {
		return this.FileName.hashCode() + this.App.hashCode();
	}

	@Override
	public int compareTo(Song another) {
		// Sorts by the same FileName-plus-App string that equals compares.
		return (this.FileName + this.App).compareTo(another.FileName + another.App);
	}

	public int getFavType() {
		return FavType;
	}

	public void setFavType(int favType) {
		FavType = favType;
	}

	/**
	 * Fills AppName only when it is empty, from a category whose app equals the song's App; when
	 * several match, the last one wins. The same object is changed and returned.
	 */
	public static Song withAppName(Song song) {
		if (song.getAppName().isEmpty()) {
			PlayerState state = PlayerState.getInstance();
			for (int i = 0; i < state.categories.size(); i++) {
				Category category = state.categories.get(i);
				if (category.getApp().equals(song.getApp())) {
					song.setAppName(category.getCategory());
				}
			}
		}
		return song;
	}
}
