/*
 * Starts the app: it loads the package's ad and app config, resolves a language code, and then
 * either goes straight on with local songs or picks a server and fetches the playlist. The
 * playlist answer returns through onSuccess or onFailure. Success waits two seconds, shows an
 * interstitial and then leaves. Failure moves down serverList and retries until a limit, then
 * leaves anyway. launchNextScreen opens the welcome screen when no language has been saved and the
 * locale is not Chinese, otherwise the player. It reads localeCode, which onResume sets.
 */
package com.calnerel.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.calnerel.core.ConfigLoader;
import com.calnerel.core.Song;
import com.calnerel.entity.AdConfig;
import com.calnerel.entity.RequestType;
import com.calnerel.entity.ServerEntity;
import com.calnerel.network.PlaylistRequest;
import com.calnerel.network2.ResultListener;
import com.minyue.chinapopsongs.R;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class SplashActivity extends Activity implements  ResultListener {

  List<ServerEntity> serverList;
  private TextView infoText;
  String countryCode = "";
  /**
   * Position in serverList of the server tried last; onFailure advances it.
   */
  int serverIndex = 0;
  /**
   * Seconds left on the post-load timer, updated on each tick and zeroed at the end.
   */
  double countdownSeconds = 2;
  private PlayerState appState = PlayerState.getInstance();
  private AdConfig config = null;
  private boolean initialized = true;
  /**
   * Set in onResume and read by launchNextScreen, so a launch relies on onResume having run first.
   */
  String localeCode = null;
  private boolean navigating = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash);
    infoText = (TextView) findViewById(R.id.tvInfo);
    LinearLayout appLogo = (LinearLayout) findViewById(R.id.lllogo);
    // The logo block stays visible only for package names containing one of these three
    // substrings.
    if (!getPackageName().contains("maoying") && !getPackageName().contains("molin") && !getPackageName().contains("xfenglish")) {
      appLogo.setVisibility(View.GONE);
    }

    applyLocale();

    ConfigLoader loader = new ConfigLoader(this, EntityParser.interstitialFlag);
    loader.selectPackage(getPackageName());

    // Read from the shared state after selectPackage has run for this package name.
    config = appState.settings;

    // The ads SDK is initialized only when the config supplies an app id.
    if (config.getAdmobAppId() != null) {
      MobileAds.initialize(this, config.getAdmobAppId());
    }

    InterstitialUtils.getInstance().init(this);
    appState.searchKeyword = getPackageName();
    // infoText stays hidden, so the connecting text set in onResume is not shown.
    infoText.setVisibility(View.GONE);
    hideSystemUi();
  }

  @Override
  protected void onResume() {
    super.onResume();

    SharedPreferences localePrefs = PreferenceManager.getDefaultSharedPreferences(this);
    String curLocale = localePrefs.getString("curLocal", null);
    localeCode = Locale.getDefault().toString();
    // Examples: zh_CN_#Hans becomes zh, zh_HK becomes zh_TR, and a non-Chinese default such as
    // en_US is replaced by the saved curLocal choice when one exists.
    if (localeCode.equals("zh") || localeCode.contains("Hans")) {
      localeCode = "zh";
    } else if (localeCode.contains("Hant")) { // zh_Hant_MO default to traditional Chinese
      localeCode = "zh_TR";
    } else if (localeCode.contains("zh_TW") || localeCode.contains("zh_HK") || localeCode.contains("zh_MO")) {
      localeCode = "zh_TR";
    } else {
      // if not Chinese, always take the user selected locale language
      if (curLocale != null)
        localeCode = curLocale;
    }
    countryCode = Locale.getDefault().getCountry();
    appState.countryCode = countryCode;
    serverList = ServerEntity.getServerList(this);
    // With shuffle on and local songs present, the server choice and playlist fetch are skipped
    // and the next screen opens at once.
    if (appState.isShuffle && appState.localSongs.size() != 0) {
      launchNextScreen();
    } else {
      appState.defaultSource = config.getApp();
      PlaylistRequest.playlistFileName = "Playlist_" + appState.settings.getApp();
      String timeZoneId = TimeZone.getDefault().getID();
      appState.timeZoneId = timeZoneId;
      // statusText becomes en when both the locale and the config languages contain en. It is then
      // cleared for plain zh, or set to the locale code when the config lists that code. Otherwise
      // it keeps its earlier value.
      if (localeCode.contains("en") && config.getLangs().contains("en")) {
        appState.statusText = "en";
      }

      if (localeCode.equals("zh")) {
        appState.statusText = "";
      } else if (config.getLangs().contains(localeCode)) {
        appState.statusText = localeCode;
      }

      // With more than seven servers, an index is picked by time zone and that server is swapped
      // into slot 0; shorter lists keep their order.
      if (serverList.size() > 7) {
        int index = 7;
        if (timeZoneId.equals(("Asia/Kuala_Lumpur"))) {
          index = 7;
        }

        else if (timeZoneId.equals(("Asia/Shanghai"))) {
          // nextInt(5): 0 or 1 picks index 2, 2 picks index 3, and 3 or 4 picks index 0, which
          // leaves the list as it is.
          int num = (new Random()).nextInt(5);
          if (num < 2) {
            index = 2;
          } else if (num == 2){
            index = 3;
          } else {
            index = 0;
          }
        }

        else if (timeZoneId.equals(("Asia/Hong_Kong"))) {
          // nextInt(6): 4 or 5, one chance in three, picks index 0; 0 to 3 picks index 7.
          int num = (new Random()).nextInt(6);
          if (num >= 4) {
            index = 0;
          } else {
            index = 7;
          }
        }

        else if (timeZoneId.equals(("America/Montevideo"))) {
          index = 8;
        }

        else if (timeZoneId.contains(("Toronto")) || timeZoneId.contains("Europe")) {
          index = 5;
        }
        else if (timeZoneId.contains("America")) {
          index = 6;
        }
        else {
          // nextInt(3): 0 or 1 picks index 4, and 2 picks index 1.
          int num = (new Random()).nextInt(3);
          index = num < 2 ? 4 : 1;
        }

        // A swap rather than an overwrite keeps every server in the list, so onFailure's failover
        // can still reach the old first entry.
        ServerEntity firstServer = serverList.get(0);
        ServerEntity chosenServer = serverList.get(index);
        serverList.set(0, chosenServer);
        serverList.set(index, firstServer);
      }

      appState.server = serverList.get(0);
      String connectingText = localeCode + " Connecting to " + appState.server.getServerURL();
      infoText.setText(connectingText);
      Log.d("SplashActivity", localeCode);

      new PlaylistRequest(this, this).fetchPlaylist();
    }
  }

  void launchNextScreen() {
    // This guard stops a second launch if the timer and the failure path both arrive, or the two
    // timers of a screen resumed twice. onStop clears it only while the screen is not finishing.
    if(navigating) return;
    navigating = true;
    AppHelper helper = new AppHelper(SplashActivity.this, SplashActivity.this);
    // recentSongs takes the local list before it may be replaced below.
    appState.recentSongs = appState.localSongs;
    // Offline, AppHelper filters and sorts the queue, and that one list becomes both queue and
    // localSongs, starting from page 1.
    if (!helper.isNetworkAvailable()) {
      appState.currentPage = 1;
      List<Song> filteredList = AppHelper.filterAndSortSongs(appState.queue);
      appState.queue = filteredList;
      appState.localSongs = filteredList;
    }

    // The welcome screen opens only when no language was ever saved and the resolved locale is not
    // Chinese; otherwise the player opens with model=splash. finish then removes the splash from
    // the back stack.
    if (PreferenceManager.getDefaultSharedPreferences(this).getString("curLocal", null) == null && !localeCode.contains("zh")) {
      startActivity(new Intent(this, WelcomeActivity.class));
    } else {
      Intent playerIntent = new Intent(this, PlayerActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("model", "splash");
      playerIntent.putExtras(bundle);
      startActivity(playerIntent);
    }
    finish();

    Log.d("SplashActivity", "Go to player");
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (!isFinishing()) navigating = false;
  }

  /**
   * Uses only the saved curLocal value: zh_TW maps to traditional Chinese, en to the device
   * default, and zh_CN or any other saved value to simplified Chinese. With nothing saved it
   * returns at once.
   */
  public void applyLocale() {
    SharedPreferences localePrefs = PreferenceManager.getDefaultSharedPreferences(this);
    String curLocale = localePrefs.getString("curLocal", null);
    if (curLocale == null) return;

    Locale locale = Locale.SIMPLIFIED_CHINESE;
    if (curLocale.equalsIgnoreCase("zh_CN")) {
      locale = Locale.SIMPLIFIED_CHINESE;
    } else if (curLocale.equalsIgnoreCase("zh_TW")) {
      locale = Locale.TRADITIONAL_CHINESE;
    } else if (curLocale.equalsIgnoreCase("en")) {
      locale = Locale.getDefault();
    }
    Resources resources = getResources();
    Configuration config = resources.getConfiguration();
    DisplayMetrics dm = resources.getDisplayMetrics();
    config.locale = locale;
    resources.updateConfiguration(config, dm);
  }

  @Override
  public void onSuccess(Object results) {
    Log.i("Splash Actvity","Splash List success");
    // Only a Playlist result starts the timer, which runs 2000 ms with a tick each 1000 ms. It
    // then shows the interstitial with launchNextScreen as the callback.
    if (results.equals(RequestType.Playlist)) {
      new CountDownTimer(2000, 1000) { // adjust the milli seconds here

        public void onTick(long millisUntilFinished) {
          countdownSeconds = millisUntilFinished * 0.001;
        }

        public void onFinish() {
          countdownSeconds = 0;
            InterstitialUtils.getInstance().show(() -> {
                launchNextScreen();
            });
        }
      }.start();
    }
  }

  @Override
  public void onFailure(Object failure) {
    // Each Playlist failure moves to the next server and retries. With 10 servers, indices 0 to 7
    // are tried; at 7 the check 7 < 7 fails, and the next screen opens.
    if (failure.equals(RequestType.Playlist)) {
      if (serverIndex < serverList.size() - 3) {
        serverIndex ++;
        appState.server = serverList.get(serverIndex);
        new PlaylistRequest(this, this).fetchPlaylist();
      } else
        launchNextScreen();
    }
  }

  private void hideSystemUi() {
    // API 12–18 hide the bars until a touch. From API 19 on, immersive sticky mode keeps the
    // bars hidden after a swipe.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      View v = this.getWindow().getDecorView();
      v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      //for new api versions.
      View decorView = getWindow().getDecorView();
      int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      decorView.setSystemUiVisibility(uiOptions);
    }
  }
}
