/*
 * Asks a first-time user for the app language. The tag of the checked radio button selects
 * simplified Chinese, traditional Chinese or English, and English needs a confirmation first. A
 * choice sets the shared statusText, switches the resource locale and fetches the playlist behind
 * a progress dialog. Success or failure alike records the choice, saves it under "curLocal" and
 * opens the player.
 */
package com.calnerel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnerel.network.PlaylistRequest;
import com.calnerel.network2.ResultListener;
import com.minyue.chinapopsongs.R;

import java.util.Locale;

public class WelcomeActivity extends Activity implements  ResultListener {

  PlayerState appState = PlayerState.getInstance();
  FirebaseAnalytics analytics;
  ProgressDialog progressDialog;
  private String selectedLanguage;
  private RadioGroup languageGroup;
  private Button startButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);

    languageGroup = (RadioGroup) findViewById(R.id.welcomeSelLanguage);
    startButton = (Button) findViewById(R.id.startBtn);

    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The language comes from the checked button's tag; tags other than zh_CN, zh_TW and en do
        // nothing.
        int checkedId = languageGroup.getCheckedRadioButtonId();
        RadioButton checkedButton = findViewById(checkedId);
        selectedLanguage = checkedButton.getTag().toString();
        if (selectedLanguage.equalsIgnoreCase("zh_CN")) {
          // These statusText values match those SplashActivity derives: empty for simplified,
          // zh_TR for traditional and en for English.
          appState.statusText  = "";
          selectedLanguage = "zh_CN";
          setLocale(Locale.SIMPLIFIED_CHINESE);
          fetchData();
        } else if (selectedLanguage.equalsIgnoreCase("zh_TW")) {
          appState.statusText  = "zh_TR";
          selectedLanguage = "zh_TW";
          setLocale(Locale.TRADITIONAL_CHINESE);
          fetchData();
        } else if (selectedLanguage.equalsIgnoreCase("en")) {
          // Cancel closes the dialog and leaves the choice open; Confirm applies English the same
          // way as the other branches.
          AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
          if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
            builder = new AlertDialog.Builder(WelcomeActivity.this,R.style.AlertTheme);
          }
          builder.setTitle(null);

          builder.setMessage(R.string.text_youarechoseEn);

          builder.setCancelable(true);

          builder.setNegativeButton(
                  R.string.text_button_cancel,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                  });

          builder.setPositiveButton(
                  R.string.text_button_confirm,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      appState.statusText  = "en";
                      selectedLanguage = "en";
                      setLocale(Locale.ENGLISH);
                      fetchData();
                    }
                  });

          builder.create().show();
        }
      }
    });
  }

  void fetchData() {
    // fetch data
    showProgress("Loading...");
    new PlaylistRequest(this, this).fetchPlaylist();
  }

  public void showProgress(String content) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
    }
    progressDialog.setCancelable(false);
    progressDialog.setMessage(content);
    progressDialog.show();
  }

  public void hideProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  /**
   * Changes the locale on this app's Resources, so later string lookups use it; the current screen
   * is not recreated.
   */
  public void setLocale(Locale locale){
    Resources resources = getResources();
    Configuration config = resources.getConfiguration();
    DisplayMetrics dm = resources.getDisplayMetrics();
    config.locale = locale;
    resources.updateConfiguration(config, dm);
  }

  @Override
  public void onSuccess(Object results) {
    hideProgress();
    finishWelcome();
  }

  @Override
  public void onFailure(Object failure) {
    // A failed fetch still ends the welcome step after the message, so the player opens either
    // way.
    hideProgress();
    EntityParser.showMessage(failure.toString(), this);
    finishWelcome();
  }

  /**
   * Logs the choice to analytics and saves it under curLocal, the key SplashActivity checks to
   * skip this screen next time. It then opens the player and closes itself.
   */
  void finishWelcome() {
    AppHelper helper = new AppHelper(this, this);
    analytics = FirebaseAnalytics.getInstance(this);
    Bundle bundle = new Bundle();
    bundle.putString("YuYan",selectedLanguage);
    analytics.logEvent("Lang_Choice", bundle);

    helper.putString("curLocal", selectedLanguage);
    startActivity(new Intent(this, PlayerActivity.class));
    finish();
  }
}
