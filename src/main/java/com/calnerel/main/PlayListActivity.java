/*
 * Displays a song list drawn from the shared PlayerState singleton and hands the tapped song to
 * PlayerActivity. onCreate picks the source list from intent extras and appState.currentPage,
 * filters or sorts it, builds the views, shows prompts guarded by one-time flags in AppHelper
 * settings, and wires a function menu. Menu entries either swap the contents of songs and
 * appState.localSongs or open a second-level popup whose rows come from menuOptions. Searching
 * merges title matches from songs with capped matches from a second list into searchResults, which
 * openPlayer maps back to an index in songs. The sync entry uploads favorites through
 * FavoritesRequest, possibly after a login or a rewarded video, and the ResultListener callbacks
 * onSuccess and onFailure close the progress dialog and report the outcome.
 */
package com.calnerel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnerel.core.LocalSongLoader;
import com.calnerel.core.Song;
import com.calnerel.entity.AdConfig;
import com.calnerel.entity.Category;
import com.calnerel.entity.SettingKeys;
import com.calnerel.entity.SongRecommender;
import com.calnerel.network.FavoritesRequest;
import com.calnerel.network2.ResultListener;
import com.minyue.chinapopsongs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlayListActivity extends ListActivity implements RewardedVideoAdListener,ResultListener {
    private Context appContext;
    /**
     * Songs behind the list when no search is shown. openPlayer sends indices into this list to
     * the player, and menu actions clear and refill it in place rather than replacing it.
     */
    public List<Song> songs = new ArrayList<Song>();
    /**
     * Non-empty only while search or popup-option results are on screen. openPlayer checks whether
     * it is empty to decide how to read the tapped position.
     */
    public List<Song> searchResults = new ArrayList<Song>();
    /**
     * Singleton state shared with every other caller of PlayerState.getInstance(). Writes here to
     * localSongs, currentPage and playingIndex are visible to those callers.
     */
    PlayerState appState = PlayerState.getInstance();
    int spareIndex = 0;
    int lastIndex = 0;
    int spareCount =  0;
    boolean online = true;
    boolean pendingFlag = false;
    /**
     * Copied from appState when this instance is constructed. A later reassignment of
     * appState.settings is not seen through this field.
     */
    AdConfig adSettings = appState.settings;
    AppHelper settings;
    /**
     * Set in onNewIntent and cleared in onResume.
     */
    private boolean newIntentReceived;
    /**
     * Limits the empty-result search analytics event to at most one per activity instance.
     */
    boolean searchLogged = false;
    private TextView logoTextView = null;
    private ProgressDialog progressDialog = null;
    private Button playerButton;
    private Button playlistButton;
    private ListView listView = null;
    private PlaylistAdapter songListAdapter = null;
    /**
     * Whole days since the stored first-run date. It is compared against the 1-, 2-, 3- and 7-day
     * thresholds in onCreate and search.
     */
    int daysSinceInstall;
    int onlineSongCount = 0;
    int favoriteCount = 0;
    ImageView arrowImageView;
    private FirebaseAnalytics analytics;
    SearchView searchView;
    private RewardedVideoAd rewardedVideoAd;
    private PopupWindow popupWindow;
    private ListView popupListView;
    private ListView popupItemListView;
    /**
     * Second-level popup rows, indexed by the position of the function-menu entry that opened the
     * popup. onCreate and loadMenuOptions overwrite rows, and offline loadMenuOptions replaces the
     * whole array with two rows.
     */
    private String[][] menuOptions = {{}, {"香港","澳门"}, {"哈尔滨","齐齐哈尔","牡丹江","大庆","伊春","双鸭山","鹤岗","鸡西","佳木斯","七台河","黑河","绥化","大兴安岭"},{},{} } ;
    /**
     * Position of the last tapped function-menu entry. popupItemClickListener uses it to pick the
     * row of menuOptions.
     */
    private int selectedMenuIndex = 0;
    /**
     * Title of the last tapped function-menu entry. popupItemClickListener compares it to decide
     * which song list a popup option applies to.
     */
    private CharSequence selectedMenuText = "";

    /**
     * Entry point of the sync menu item. An empty stored password sends the user to login first,
     * and onActivityResult uploads after a successful login. Otherwise the upload runs now, or
     * after a choice dialog when rewardedVideoAd.isLoaded() is true.
     */
    private void startSyncFlow() {
        // Loading starts here so the ad may be ready on a later sync. The isLoaded check further
        // down decides whether the choice dialog appears on this call.
        if(!rewardedVideoAd.isLoaded()) {
            loadRewardAd();
        }

        if(appState.user.getPassword().equals("")) {
            // The explanation dialog appears only while the Sync1 flag is empty. Its OK button
            // sets the flag, so later attempts go straight to the interstitial and login.
            if(settings.getString("Sync1").equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // A themed builder is used only on API levels above KITKAT_WATCH (20).
                if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
                    builder = new AlertDialog.Builder(this, R.style.AlertTheme);
                }

                builder.setTitle(R.string.cloudsync)
                        .setMessage(R.string.syncinfo)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // openLogin is passed as the callback to the interstitial helper
                                // rather than called directly.
                                InterstitialUtils.getInstance().show(() -> {
                                    openLogin();
                                });
                                settings.putString("Sync1", "showed");
                            }
                        })
                        .show();

            } else {
                InterstitialUtils.getInstance().show(() -> openLogin());
            }


        } else {
            if (rewardedVideoAd.isLoaded()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this);
                if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
                    builder = new AlertDialog.Builder(PlayListActivity.this, R.style.AlertTheme);
                }

                builder.setTitle(null)
                        .setMessage(R.string.rewardmsg)
                        .setPositiveButton(SystemUtils.getLocalizedString(R.string.sync, this), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The sync button uploads at once, without the ad.
                                performSync();
                            }
                        });

                builder.setNeutralButton(SystemUtils.getLocalizedString(R.string.watch, this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // There is no upload here. onRewardedVideoAdClosed calls performSync when
                        // the ad closes, whether or not onRewarded was reached.
                        rewardedVideoAd.show();
                    }
                });

                builder.setNegativeButton(SystemUtils.getLocalizedString(R.string.text_button_cancel,this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            } else {
                performSync();
            }

        }
    }

    /**
     * Shows a non-cancelable progress dialog, then starts the upload. The request gets this
     * activity as its ResultListener, so onSuccess or onFailure dismisses the dialog.
     */
    private void performSync() {
        showProgress("Sync...");
        new FavoritesRequest(appContext, this).uploadFavorites();
    }

    /**
     * onActivityResult does not check request code 0. Any RESULT_OK that comes back to this
     * activity starts a sync.
     */
    void openLogin() {
        Intent intent = new Intent(PlayListActivity.this, LoginActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Called when the activity is first created.
     */


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.playlist);
        // Runs after setContentView, so the new locale affects resources read later in onCreate,
        // such as the button texts set in initViews.
        applyLocale();
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("App", appState.defaultSource);

        analytics.logEvent("Playlist_Activity", bundle);

        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        settings = new AppHelper(this, this);
        boolean showTodayMenu = getIntent().getBooleanExtra("ShowTodayMenu",false);
        boolean showTodayNews = getIntent().getBooleanExtra("ShowTodayNews",false);

        daysSinceInstall = AppHelper.diffDays(settings.getFirstRunDate(), new Date());
        // An empty filter string is seeded with both surname lists joined together. The contains
        // checks below and in search test title parts against it.
        if(appState.versionInfo.getNotGoodStar().equals("")) {
            appState.versionInfo.setNotGoodStar(EntityParser.surnameListSimplified + EntityParser.surnameListTraditional);
        }

        // Network state is captured once here for the adapter. search checks the network again on
        // every call.
        online = settings.isNetworkAvailable();
        onlineSongCount = settings.getInt2(SettingKeys.ringToneCountKey);
        favoriteCount = settings.getInt2(SettingKeys.loopButtonKey);
        // finish() does not return from onCreate, so the rest of this method still runs on an
        // empty list.
        if(appState.localSongs.size() == 0) {
            finish();
        }

        ///由哪个页面进入决定显示什么歌曲
        if(showTodayMenu) {
            // After this assignment appState.localSongs is the same list object as songs. Later
            // clear or addAll calls on songs also change it.
            songs.addAll(appState.recommendedSongs);
            appState.localSongs = songs;
        } else if(showTodayNews) {
            songs.addAll(appState.playHistory);
            // Resetting playingIndex makes the initial scroll below start at the top.
            appState.playingIndex =  0;
            appState.localSongs = songs;
        }else if (appState.currentPage == 0) {

            // Page 0 filtering. A title such as "A－B" has its full-width dash replaced, giving ff
            // = "A" and mm = "B". With no dash, mm stays "@". A song is dropped when either part
            // occurs in the filter string, unless the release gate after the "&& !" holds.
            for (int i = 0; i < appState.localSongs.size(); i++) {
                Song song = appState.localSongs.get(i);
                String t = song.getTitle().replace("－", "-");
                String ff = t.split("-")[0].trim();

                String[] nn = t.split("-");
                String mm = "@";
                if(nn.length > 1) {
                    mm = nn[1].trim();
                }

                boolean account  = (appState.versionInfo.getNotGoodStar().contains(ff) || appState.versionInfo.getNotGoodStar().contains(mm)) && !(!appState.versionInfo.isCopyRight() && daysSinceInstall >= 7 && appState.downloadedSongs.size() >= EntityParser.pageSize && favoriteCount >= EntityParser.minVersion && (onlineSongCount >= EntityParser.batchSize || appState.queue.size() >= EntityParser.maxRetries));

                // A searchKeyword containing "chinastore" keeps every song, whatever the filter
                // says.
                if (!account || appState.searchKeyword.contains("chinastore")) {
                    songs.add(song);
                }

            }
        } else {
            // Pages other than 0 show appState.localSongs unfiltered.
            songs.addAll(appState.localSongs);
        }

        // Packages whose name contains "wuqu" list titles in descending String order, so "B" comes
        // before "A". The order is by UTF-16 code units, not by locale collation.
        if (getPackageName().contains("wuqu")) {
            Collections.sort(songs, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String title1 = ((Song) o1).getTitle();
                    String title2 = ((Song) o2).getTitle();
                    return title2.compareTo(title1);
                }
            });
        }

        // S0 is read before initViews. The S0 prompt below is considered only when the N3
        // condition is false.
        String s0Prompt = settings.getString("S0");
        initViews();


        // N3 prompts once, and only after more than one day since install. If N3 is empty but the
        // inner test fails, nothing is shown and S0 is not checked in this run.
        if (settings.getString("N3").equals("") && daysSinceInstall > 1) {
            if (!adSettings.isTwoDays() || onlineSongCount >= EntityParser.batchSize) {
                String message = SystemUtils.getLocalizedString(R.string.searchAlert,this);
                // Replaces each "#" in the message with the app name.
                message = message.replace("#", SystemUtils.getLocalizedString(R.string.app_name,this));
                EntityParser.showTitledMessage(SystemUtils.getLocalizedString(R.string.NewFeature,this), message, PlayListActivity.this);
                settings.putString("N3", "showed");
                Bundle promptEvent = new Bundle();
                promptEvent.putString("App", appState.defaultSource);
                analytics.logEvent("TwoDaysShowSearch", promptEvent);
            }

        } else if (s0Prompt.isEmpty() && appState.downloadedSongs.size() > 8) {
            String alertMsg = SystemUtils.getLocalizedString(R.string.searchAlert0,this);
            // Packages whose name contains "haige" get a dialog whose OK button opens the store
            // page. Other packages get a plain titled message.
            if (getPackageName().contains("haige")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayListActivity.this);
                if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
                    builder = new AlertDialog.Builder(PlayListActivity.this, R.style.AlertTheme);
                }

                builder.setMessage(alertMsg);

                builder.setTitle(null);
                builder.setPositiveButton(getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMarketReview();
                    }
                });

                builder.setNegativeButton(getString(R.string.text_button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            } else {
                EntityParser.showTitledMessage(SystemUtils.getLocalizedString(R.string.NewFeature,this), alertMsg, PlayListActivity.this);
            }

            // The flag is stored right after the dialog is shown, whichever button is pressed
            // later.
            settings.putString("S0", "showed");

        }

        // A tap on a list row and the adapter's own song callback both go to openPlayer with the
        // same position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPlayer(position);
            }
        });

        songListAdapter.setOnSongClickListener(new PlaylistAdapter.OnSongClickListener() {
            @Override
            public void onSongClick(int position) {
                openPlayer(position);

            }
        });

        // Closes this activity from the interstitial callback, which returns the user to the
        // screen underneath.
        playerButton.setOnClickListener(view -> {
            InterstitialUtils.getInstance().show(() -> {
                finish();
            });
        });

        // Scrolls to the remembered row only if it exists. With 5 songs and playingIndex 5 nothing
        // is selected.
        if (songs.size() > appState.playingIndex) {
            listView.setSelection(appState.playingIndex);
        }

        playlistButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("function_name", "more playlist clicked");
                analytics.logEvent("more_playlist_button", bundle);
                toggleMoreList();
                // The menu toggle can bring back the system bars, so immersive mode is applied
                // again.
                applyImmersiveMode();
            }
        });

        ImageView watermark = (ImageView) findViewById(R.id.backgroundImageView);
        if (getPackageName().contains("com.minyue.haoge118")) {
            watermark.setAlpha(0.70f);
        }

        // Created only here, after initViews. startSyncFlow, onResume, onPause and onDestroy all
        // use this instance.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        // When the network is available, loadMenuOptions below replaces this row again. Offline,
        // it replaces the whole array.
        menuOptions[1] = new String[]{"全部", "网络歌曲", "笛子"};
        popupListView = (ListView) findViewById(R.id.pop_ListView_1);

        String[] functionMenuItems = getResources().getStringArray(R.array.moreList);

        // The network is checked again here, separately from the online field.
        if (!settings.isNetworkAvailable())
            functionMenuItems = getResources().getStringArray(R.array.moreList_offline);

        // The last function menu entry is kept only when scannedSongs is non-empty. Five entries
        // with no favorites leave four.
        List<String> functionList = new ArrayList<>();
        for(int j = 0;j < functionMenuItems.length; j++) {
            if(j ==  functionMenuItems.length - 1) {
                if(appState.scannedSongs.size() != 0) {
                    functionList.add(functionMenuItems[j]);
                }

            } else {
                functionList.add(functionMenuItems[j]);
            }
        }





        // Rows show the menu strings as-is. menuItemClickListener identifies an entry by comparing
        // the row text with localized strings.
        popupListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, functionList));
        popupListView.setOnItemClickListener(menuItemClickListener);

        // Offline and uncached, the queue is filtered and sorted once. With the network available,
        // isCached is cleared.
        if (!settings.isNetworkAvailable()) {
            if (!appState.isCached) {
                appState.queue = AppHelper.filterAndSortSongs(appState.queue);
                menuOptions[0] = appState.hotSearches.toArray(new String[appState.hotSearches.size()]);
            }
        } else {
            appState.isCached = false;
        }
        loadMenuOptions();

        // The Today entry opens the function list and taps a menu entry programmatically.
        if (showTodayMenu) {
            toggleMoreList();
            // Requires at least four function menu entries, since getView(3) is asked for a fourth
            // item. The click goes through the list, whose listener opens that item's sub-menu once
            // the list is in its window.
            popupListView.post(() -> popupListView.performItemClick(popupListView.getAdapter().getView(3,null,null), 3, 3));
        } else {
            // The function list opens by itself only while appState.isBusy is false. Setting the
            // flag keeps later visits from opening it, for as long as the shared state lives.
            if (!appState.isBusy) {
                toggleMoreList();
                appState.isBusy =  true;
            }


        }
    }

    /**
     * Must run before onCreate attaches listeners, because it creates songListAdapter, listView,
     * the buttons and the popup window.
     */
    private void initViews() {
        playerButton = findViewById(R.id.btnPlayer);
        playlistButton = findViewById(R.id.btnPlaylist);
        arrowImageView = (ImageView) findViewById(R.id.arrowImage);
        logoTextView = (TextView) findViewById(R.id.xueFengLogoTextView);
        logoTextView.setTypeface(PlayerState.loadTypeface(this));

        playerButton.setText(R.string.player);
        logoTextView.setText(R.string.xuefengmusic);
        playlistButton.setText(R.string.play_list);

        if (songs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.NoMusic), Toast.LENGTH_LONG).show();
        }

        songListAdapter = new PlaylistAdapter(songs, this, online);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(songListAdapter);
        searchView = (SearchView) findViewById(R.id.searchBox);

        // Reaches the search icon by child position inside the SearchView's own layout, so the
        // tint depends on that view order.
        LinearLayout searchPlate = (LinearLayout) searchView.getChildAt(0);

        ImageView searchIcon = (ImageView) searchPlate.getChildAt(1);
        searchIcon.setColorFilter(SystemUtils.getColorCompat(this,R.color.searchColor));

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMoreList();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Typing searches with appState.history as the second list. Submitting uses songs.
            // search scans songs first in both cases.
            public boolean onQueryTextChange(String newText) {
                runSearch(newText, appState.history);
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                runSearch(query, songs);
                return true;
            }

            public void runSearch(String newText, List<Song> songsToLook) {
                search(newText, songsToLook);
            }
        });

        initPopupWindow();
    }

    /**
     * Blank input restores the full list. Otherwise, matches from songs come first, then capped
     * matches from songsToLook when online. The two are merged without duplicates and shown with a
     * header.
     */
    void search(String text, List<Song> songsToLook) {

        // Input made only of spaces returns without changing the display. An empty string clears
        // the results and shows songs again.
        if (text.length() > 0) {
            text = text.trim();
            if (text.length() == 0) {
                return;
            }
        } else {
            searchResults.clear();
            songListAdapter.setSongs(songs);
            return;
        }

        searchResults.clear();

        List<Song> listOfSongs = new ArrayList<>();

        // The match text is the title plus the app name, compared in lower case. For example,
        // "moon" matches a title "Blue Moon".
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            String fullName = song.getTitle() + Song.withAppName(song).getAppName();

            if (fullName.toLowerCase().contains(text.toLowerCase())) {
                listOfSongs.add(song);
            }
        }

        List<Song> onlineSongs = new ArrayList<>();

        if (settings.isNetworkAvailable()) {
            int matchCount = 0;

            // Only runs with network. matchCount counts every name match, including songs then dropped by
            // the filter, and the scan stops after 30 matches.
            for (int i = 0; i < songsToLook.size(); i++) {
                Song song = songsToLook.get(i);

                // This empty branch skips a song when the mode is 1, "chinastore" is absent, the
                // type is 2 or more, and the account is still new (too few online songs, too short
                // a queue, or fewer than 2 days).
                if (adSettings.getMusicOrSong() == 1 && !appState.searchKeyword.contains("chinastore") && song.getType() >= 2 && (onlineSongCount < EntityParser.batchSize || appState.queue.size() < EntityParser.maxRetries || daysSinceInstall < 2)) {

                } else {
                    String t = song.getTitle().replace("－", "-");
                    String ff = t.split("-")[0].trim();

                    String[] nn = t.split("-");
                    String mm = "@";
                    if(nn.length > 1) {
                        mm = nn[1].trim();
                    }

                    String fullName = song.getTitle() + Song.withAppName(song).getAppName();
                    if (fullName.toLowerCase().contains(text.toLowerCase())) {
                        // This gate is stricter than the one in onCreate. It needs 3 or more days
                        // and every count threshold at once, and packages containing "wangye" or
                        // "chinastore" never filter.
                        boolean account  = (appState.versionInfo.getNotGoodStar().contains(ff) || appState.versionInfo.getNotGoodStar().contains(mm)) && !getPackageName().contains("wangye") && !getPackageName().contains("chinastore") && !(!appState.versionInfo.isCopyRight() && daysSinceInstall >= 3 && appState.downloadedSongs.size() >= EntityParser.pageSize && favoriteCount >= EntityParser.minVersion && onlineSongCount >= EntityParser.batchSize && appState.queue.size() >= EntityParser.maxRetries);
                        if (!account) {
                            onlineSongs.add(song);
                        }

                        matchCount++;
                        if (matchCount == 30) {
                            break;
                        }
                    }
                }
            }

        }

        // The set removes duplicates by Song equality and hashing. The display order then follows
        // the set's iteration order, not the order in which songs were found.
        Set set = new HashSet(listOfSongs);
        set.addAll(onlineSongs);
        searchResults = new ArrayList(set);

        // Results are shown with a header and the list jumps back to the top.
        songListAdapter.setSongsWithHeader(searchResults, true);
        listView.smoothScrollToPosition(0);

        // Logs the first query of at least 2 characters that finds nothing, such as "xy".
        if ((text.length() >= 2) && searchResults.size() == 0 && !searchLogged) {
            searchLogged = true;
            Bundle bundle = new Bundle();
            bundle.putString("search_keyword", text);
            analytics.logEvent("search_song", bundle);
        }
    }


    private void openPlayer(int position) {

        // With search results on screen, position refers to searchResults. It is mapped back to an
        // index in songs by file name, so the player receives a songs index. Songs without a file
        // name never match, and no match falls back to playingIndex.
        if (searchResults.size() != 0) {
            Song selectedSong = searchResults.get(position);
            int oidx = 0;
            int idx = -1;

            for (oidx = 0; oidx < songs.size(); oidx++) {
                Song song = songs.get(oidx);
                if (selectedSong.getFileName() != null && (song.getFileName() != null)) {
                    if (selectedSong.getFileName().equals(song.getFileName())) {
                        idx = oidx;
                        break;
                    }
                }

            }

            position = idx;
            if (position == -1) {
                position = appState.playingIndex;
            }

            // The tapped song becomes current even when the fallback playingIndex is sent instead
            // of a matching index.
            appState.currentSong = selectedSong;

        } else {
            // Guards the get below when the adapter has no songs.
            if (songListAdapter.getSongs().size() == 0) {
                Toast.makeText(PlayListActivity.this, "有点不对劲，退出重新打开试试", Toast.LENGTH_LONG).show();
                return;
            }
            appState.currentSong = songListAdapter.getSongs().get(position);
        }

        Intent intent = new Intent(getApplicationContext(),
                PlayerActivity.class);
        // The player reads the index from songIndex. The same intent is also set as this
        // activity's result with code 100.
        intent.putExtra("songIndex", position);
        setResult(100, intent);
        startActivity(intent);

        // The player starts first. This activity finishes from the interstitial callback.
        InterstitialUtils.getInstance().show(() -> {
            finish();
        });

        Bundle bundle = new Bundle();
        // On page 3, local songs are logged under the "Local_HotSongs" key. Other pages use the
        // song's app name as the key prefix.
        if (appState.currentPage == 3) {
            bundle.putString("Local" + "_HotSongs", appState.currentSong.getTitle());
        } else {
            bundle.putString(appState.currentSong.getApp() + "_HotSongs", appState.currentSong.getTitle());
        }

        analytics.logEvent("search_song", bundle);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
        if (newIntentReceived) {
            newIntentReceived = false;
        }
        // Paired with the decrement in onPause.
        AppExtend.incrementCounter();
        applyImmersiveMode();
    }

    @Override
    protected void onPause() {
        rewardedVideoAd.pause(this);
        super.onPause();
        AppExtend.decrementCounter();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the popup and the function list so neither is still open when the activity comes
        // back.
        hideMoreList();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("test", "onNewIntent is working");
        newIntentReceived = true;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the second-level popup once, sized to 30% of the screen width. For example, 1080 px
     * gives 324 px, with the height wrapping its rows.
     */
    private void initPopupWindow() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.popupwindow, null);
        popupItemListView = (ListView) layout.findViewById(R.id.popu_listView);
        popupItemListView.setOnItemClickListener(popupItemClickListener);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        popupWindow = new PopupWindow(layout,
                (int) (dm.widthPixels*0.3) , LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(00000000));
        popupWindow.setFocusable(false);

        popupWindow.setBackgroundDrawable(new ColorDrawable(00000000));
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // The popup takes focus only below Lollipop (API 21).
        if(currentApiVersion<Build.VERSION_CODES.LOLLIPOP){
            popupWindow.setFocusable(true);
        }else{

            popupWindow.setFocusable(false);
        }

    }
    /**
     * Does nothing before onCreate assigns popupListView. Hiding goes through hideMoreList, which
     * also dismisses the popup.
     */
    public void toggleMoreList() {

        if (popupListView == null) {
            return;
        }

        if (popupListView.getVisibility() == View.VISIBLE) {
            hideMoreList();
        } else {
            popupListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a tapped function-menu entry by matching its text. Online, Local and Recent News
     * replace songs and localSongs at once. Favorite, History and Today open a popup of options
     * instead, and Sync hands over to startSyncFlow.
     */
    private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            System.out.println(position);
            appState.isLogged = false;
            listView.dispatchSetSelected(false);
            Bundle bundle = new Bundle();
            CharSequence itemTitle = ((TextView) view).getText();
            selectedMenuText = itemTitle;
            if (itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_OnlineList, PlayListActivity.this))) {
                appState.currentPage = 0;
                // localSongs refers to recentSongs itself, while songs receives a copy of its
                // contents.
                appState.localSongs = appState.recentSongs;
                songs.clear();
                songs.addAll(appState.recentSongs);
                bundle.putString("function_name", getString(R.string.function_OnlineList));
                analytics.logEvent("more_list_online", bundle);

            } else if (itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_FavoriteList, PlayListActivity.this))) {

                bundle.putString("function_name", getString(R.string.function_FavoriteList));
                analytics.logEvent("more_list_favorite", bundle);
                // An empty queue shows a message and returns before the search is reset or a popup
                // opens.
                if (appState.queue.size() == 0) {
                    EntityParser.showIntMessage(R.string.text_favoriteisempty, PlayListActivity.this);
                    return;
                }

            } else if (itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_HistoryList, PlayListActivity.this))) {
                bundle.putString("function_name", getString(R.string.function_HistoryList));
                analytics.logEvent("more_list_history", bundle);
            } else if (itemTitle.equals(getString(R.string.function_Sync))) {

                    // Returns before the search state is reset, so the current list stays on
                    // screen during sync.
                    startSyncFlow();
                    return;


            } else if (itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_LocalList, PlayListActivity.this))) {

                appState.currentPage = 3;
                appState.localSongs = appState.scannedSongs;
                songs.clear();
                songs.addAll(appState.scannedSongs);
                appState.isLogged = true;

                bundle.putString("function_name", getString(R.string.function_LocalList));
                analytics.logEvent("more_list_local", bundle);

            } else if (itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_RecentNews, PlayListActivity.this))) {
                appState.currentPage = 4;
                appState.localSongs = appState.playHistory;
                songs.clear();
                songs.addAll(appState.playHistory);

                bundle.putString("function_name", getString(R.string.function_todaynews));
                analytics.logEvent("more_list_recentnews", bundle);

            }
            searchResults.clear();
            searchView.setQuery("", false);
            searchView.clearFocus();

            // Every non-returning entry resets searchResults and the query before the list is
            // refreshed.
            appState.songCount = 1000;
            selectedMenuIndex = position;
            if (itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_FavoriteList, PlayListActivity.this)) || itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_HistoryList, PlayListActivity.this)) || itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_TodayList, PlayListActivity.this))) {
                popupItemListView.setVisibility(View.GONE);
                // Rows come from menuOptions at the tapped position. That position must be within
                // the array, which has only two rows offline.
                popupItemListView.setAdapter(new ArrayAdapter<String>(PlayListActivity.this, android.R.layout.simple_list_item_1, menuOptions[position]));

                    // The popup sits beside the tapped row, raised by the list's measured height
                    // so it lines up with the top of the menu.
                    popupWindow.showAsDropDown(popupListView,view.getMeasuredWidth(),-popupListView.getMeasuredHeight());

                popupItemListView.setVisibility(View.VISIBLE);
                applyImmersiveMode();

            } else {
                hideMoreList();
            }

            if (itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_TodayList, PlayListActivity.this))) {
                bundle.putString("function_name", getString(R.string.function_TodayList));
                analytics.logEvent("more_list_todaylist", bundle);
            } else if (itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_OnlineList, PlayListActivity.this)) || itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_LocalList, PlayListActivity.this)) || itemTitle.equals(SystemUtils.getLocalizedString(R.string.function_RecentNews, PlayListActivity.this))) {


                // Only these three entries refresh the adapter here. Favorite and History keep the
                // old rows until an option is picked in the popup.
                songListAdapter.setSongs(songs);
            }
        }
    };

    /**
     * Applies a popup option. The "All" option becomes an empty string and shows the full list.
     * Any other option is used as a search text over that list.
     */
    private AdapterView.OnItemClickListener popupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            String menuOption = menuOptions[selectedMenuIndex][position];
            hideMoreList();
            popupListView.setVisibility(View.GONE);
            if (menuOption.equals(SystemUtils.getLocalizedString(R.string.text_all,PlayListActivity.this))) {
                menuOption = "";
            }

            // Favorite means page 1 from the queue, and History means page 2 from downloadedSongs.
            // Both lists are copied into songs.
            if (selectedMenuText.equals(SystemUtils.getLocalizedString(R.string.function_FavoriteList,PlayListActivity.this))) {
                appState.currentPage = 1;
                appState.localSongs = appState.queue;
                songs.clear();
                songs.addAll(appState.localSongs);
            } else if (selectedMenuText.equals(SystemUtils.getLocalizedString(R.string.function_HistoryList,PlayListActivity.this))) {

                appState.currentPage = 2;
                appState.localSongs = appState.downloadedSongs;
                songs.clear();
                songs.addAll(appState.downloadedSongs);
            }

            // Today shows recommendedSongs without changing currentPage.
            if (selectedMenuText.equals(SystemUtils.getLocalizedString(R.string.function_TodayList,PlayListActivity.this))) {
                songs.clear();
                songs.addAll(appState.recommendedSongs);
                if (menuOption.isEmpty()) {
                    songListAdapter.setSongsWithHeader(appState.recommendedSongs, true);
                } else {
                    search(menuOption, appState.recommendedSongs);
                }

            } else {
                if (menuOption.isEmpty()) {

                    songListAdapter.setSongsWithHeader(songs, true);
                } else {
                    search(menuOption, songs);
                }

            }

            // localSongs now refers to the adapter's displayed list, so player indices follow what
            // the user sees.
            appState.localSongs = songListAdapter.getSongs();

            bundle.putString("menu_option", menuOption);
            analytics.logEvent("Menu_Two", bundle);
        }
    };

    /**
     * With the network available, rows 1 to 3 become hot searches, keywords and artist category
     * names, and row 0 is left as it was. Offline, the array shrinks to two rows, and only row 0
     * is filled.
     */
    void loadMenuOptions() {
        SongRecommender.prepareAppFilters();
        if (settings.isNetworkAvailable()) {
            menuOptions[1] = appState.hotSearches.toArray(new String[appState.hotSearches.size()]);
            menuOptions[2] = appState.keywords.toArray(new String[appState.keywords.size()]);

            List<String> artistList = new ArrayList<>();
            for (int i = 0; i < appState.artistList.size(); i++) {
                Category artist = appState.artistList.get(i);
                artistList.add(artist.getCategory());
            }

            menuOptions[3] = artistList.toArray(new String[artistList.size()]);

        } else {
            menuOptions = new String[][]{{}, {}};
            menuOptions[0] = appState.hotSearches.toArray(new String[appState.hotSearches.size()]);
        }

    }

    /**
     * Called from onStop, toggleMoreList and menu handlers. popupListView is set in onCreate
     * before any of these can run.
     */
    private void hideMoreList() {

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupListView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK triggers an upload, including the return from LoginActivity.
        if (resultCode == Activity.RESULT_OK) {
            Log.i("Tag", "Going to sync");
            performSync();
        }
    }

    /**
     * API 12 to 18 hide the status and navigation bars until a touch. From API 19 on, sticky
     * immersive mode hides both the navigation bar and the status bar. It is reapplied in onResume
     * and after menu actions.
     */
    private void applyImmersiveMode () {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) // lower api
        {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Reuses a single dialog instance and updates its message on each call.
     */
    public void showProgress(String msg) {
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(PlayListActivity.this,R.style.ProgressDialogTheme);
        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // The ad is destroyed before super.onDestroy. The loader's songs are cleared after it.
        rewardedVideoAd.destroy(this);
        super.onDestroy();

        LocalSongLoader.getInstance(appContext).clearSongs();
    }

    @Override
    public void onSuccess(Object data) {
        hideProgress();
        // Prompts once, when more than 1 song is queued or more than 18 are downloaded. The page
        // address uses the part of the user's email before "@", so "name@host" gives "name".
        if (settings.getString("UserWebShow").isEmpty() && (appState.queue.size() > 1 || appState.downloadedSongs.size() > 18)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
                builder = new AlertDialog.Builder(this, R.style.AlertTheme);
            }

            builder.setMessage(getString(R.string.text_yourpersonalwebpage) + "\n" + "http://www.musicsite.example/?U=" + appState.user.getEmail().split("@")[0]);
            builder.setTitle(null);
            builder.setPositiveButton(getString(R.string.text_toseeinstore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openUserWebPage();
                    analytics.logEvent("Goto_UserWeb", null);
                }
            });

            builder.setNegativeButton(getString(R.string.text_button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();
            settings.putString("UserWebShow", "Showed");
        }

        // Menu rows are rebuilt so the second-level lists reflect the uploaded data. After that
        // the queue is displayed as page 1, and is the list that a tapped row indexes.
        loadMenuOptions();

        EntityParser.showIntMessage(R.string.syncsuccess, this);
        // localSongs becomes the queue object itself, and songs receives a copy of it.
        appState.localSongs = appState.queue;
        songs.clear();
        songs.addAll(appState.queue);
        searchResults.clear();
        songListAdapter.setSongs(appState.queue);;
        appState.currentPage = 1;
    }

    @Override
    public void onFailure(Object data) {
        hideProgress();

        // A non-null failure object is shown through its toString(). Otherwise a generic retry
        // message is shown.
        if  (data != null) {
            EntityParser.showMessage(data.toString(), this);
        } else {
            EntityParser.showMessage(getString(R.string.text_tryagainlater), this);
        }
    }

    void openUserWebPage() {
        // Builds the same address as the onSuccess prompt, from the text before "@" in the email.
        Uri uri = Uri.parse("http://www.musicsite.example/?U=" + appState.user.getEmail().split("@")[0]);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void loadRewardAd() {
        String unitId = adSettings.getAdmobReward();

        // With a debugger attached, a fixed unit id is used instead of the configured one.
        if (Debug.isDebuggerConnected()) {
            unitId = "ca-app-pub-3940256099942544/5224354917";
        }

        rewardedVideoAd.loadAd(unitId,
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Uploads whenever the ad closes, which is the only path from the Watch button to sync.
        performSync();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    public void applyLocale() {
        // With no stored value, the current configuration is kept. "zh_CN" and "zh_TW" select
        // Chinese, "en" selects the device default, and any other value falls back to simplified
        // Chinese.
        String curLocale = PreferenceManager.getDefaultSharedPreferences(this).getString("curLocal", null);
        if(curLocale == null) {
            return;
        }
        Locale locale = Locale.SIMPLIFIED_CHINESE;
        if(curLocale.equalsIgnoreCase("zh_CN")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if(curLocale.equalsIgnoreCase("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if(curLocale.equalsIgnoreCase("en")) {
            locale = Locale.getDefault();
        }


        Resources res = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        // Updates this activity's Resources in place, so later getString calls use the new locale.
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    void openMarketReview() {
        appState.isDownloading = false;
        // Stores the review flag, keyed by searchKeyword, before the store opens.
        settings.putInt("review" + appState.searchKeyword, 1);

        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // If nothing handles the market link, startActivity throws and the toast is shown.
            // isRunning is set only when the launch succeeds.
            startActivity(myAppLinkToMarket);
            appState.isRunning = true;
        } catch (Exception e) {
            Toast.makeText(this, "不可用 not available", Toast.LENGTH_LONG).show();
        }
    }
}
