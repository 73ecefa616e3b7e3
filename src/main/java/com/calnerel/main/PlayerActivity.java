/*
 * Drives the main playback screen. It picks a song from the shared PlayerState playlist, gets
 * audio focus and gives a local file or server URL to a single MediaPlayer that prepares
 * asynchronously. onPrepared then starts playback, records play history and starts the lyric
 * search, whose result arrives on lyricResultHandler. A one-second Timer posts statusRunnable to
 * the UI thread while playing, and its tick count schedules banner loads and background rotation,
 * while progressRunnable reposts itself every 10 ms to move the seek bar and lyric view.
 * Completion, player errors and the next and previous buttons choose a new songIndex and usually
 * call playSongAt again; ads, menus, review prompts, remote config and a connectivity receiver
 * share the same state object.
 */
package com.calnerel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crypto.util.AESCrypt;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.inmobi.ads.InMobiBanner;
import com.calnerel.animation.AnimationUtils2;
import com.calnerel.core.ConfigLoader;
import com.calnerel.core.LocalSongLoader;
import com.calnerel.core.Song;
import com.calnerel.entity.AdConfig;
import com.calnerel.entity.Category;
import com.calnerel.entity.LyricInfo;
import com.calnerel.entity.TimeSegment;
import com.calnerel.entity.MusicInfo;
import com.calnerel.entity.PermissionCodes;
import com.calnerel.entity.RequestType;
import com.calnerel.entity.ServerEntity;
import com.calnerel.entity.SettingKeys;
import com.calnerel.entity.SongRecommender;
import com.calnerel.entity.ThemeEntity;
import com.calnerel.entity.User;
import com.calnerel.lyric.LyricOkView;
import com.calnerel.network.PlaylistRequest;
import com.calnerel.network.VersionRequest;
import com.calnerel.network2.ResultListener;
import com.calnerel.util.ServiceBinder;
import com.minyue.chinapopsongs.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is itself the completion, buffering, prepared and seek-bar listener, the
 * rewarded-video listener and the ResultListener for VersionRequest, so those callbacks are
 * reached through registrations of `this` in bindViews and onCreate.
 */
public class PlayerActivity extends Activity implements ComponentCallbacks,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener,
		RewardedVideoAdListener, ResultListener {
	private final String TAG = "PlayerActivity";
	private final int INTERVAL = 60;
	/**
	 * Process-wide PlayerState singleton holding the playlist (localSongs), favourites (queue),
	 * history, the current server, the tick counter and several cross-screen flags; other screens
	 * and the receiver below read and write the same object.
	 */
	PlayerState dataStore = PlayerState.getInstance();
	private ImageView btnFavorite;
	/**
	 * Number of status ticks between background changes. 90 is the default and what a screen touch
	 * restores; opening the lyric sets 360, a lyric shown by default sets 180, and the diagnostics
	 * button can set 10 or 30.
	 */
	int tickInterval = 90;
	/**
	 * Created on the UI thread with the activity, so progressRunnable posted here runs on the main
	 * thread.
	 */
	private Handler handler = new Handler();
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	com.facebook.ads.AdView facebookAdView;
	AppHelper preferenceHelper;
	/**
	 * The only player instance: bindViews releases any earlier one and creates it, playSong resets
	 * it before each new data source, and onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer;
	private ImageView playButton;
	private ImageView nextButton;
	private ImageView previousButton;
	private ImageView playlistButton;
	private ImageView repeatButton;
	public TextView statusText;
	private TextView statusText2;
	private TextView lyricText;
	/**
	 * Describes the current track for the ringtone editor and sendPlayerBroadcast: playSong fills
	 * name, path and LRC, and onPrepared fills the duration.
	 */
	private MusicInfo musicInfo;
	/**
	 * Theme image names split from the "|"-separated theme string; dataStore.position indexes into
	 * it and showBackgroundImage keeps that index in 0 to length-1.
	 */
	String backgroundNames[];
	private Map<String, LyricInfo> lrcMap;
	private List<LyricInfo> lrcList;
	private LyricInfo currentLrc;
	Song currentSong;
	private LyricFetchTask lyricTask;
	private SeekBar progressBar;
	private Visualizer visualizer;
	/**
	 * Both counters are read from preferences in onCreate; the repeat button and onActivityResult
	 * refresh them, and the diagnostics dialog and menu rules read them.
	 */
	int ringtoneCount = 0;
	int loopCount = 0;
	/**
	 * Whole days since the first run. It widens the random start and shuffle ranges after day 1
	 * and gates extra menu rows and the support link after day 0.
	 */
	int installDays;
	/**
	 * True only while loopMode is 1; onCompletion then replays the same index instead of
	 * advancing.
	 */
	private boolean singleLoop = false;
	Integer versionCode;
	Integer versionCodeBoxed = 0;
	AudioManager audioManager;
	/**
	 * PREPARING is set before prepareAsync, PLAYING in onPrepared and STOPPED in onError.
	 * onCompletion ignores callbacks while PREPARING, and pausePlayback calls pause only when
	 * PLAYING.
	 */
	PlayerState.PlayStatus playerState;
	/**
	 * In-flight flag for the background song download; see startSongDownload. onPrepared also
	 * clears it.
	 */
	boolean downloadingSong;
	private String updateUrl;
	/**
	 * True from onPause until onResume; postStatusUpdate and the background rotation skip their
	 * work while it is set.
	 */
	boolean paused = false;
	/**
	 * Taken from the shared settings when the activity is constructed, and read again in onCreate
	 * after ConfigLoader may have replaced them.
	 */
	AdConfig appConfig = dataStore.settings;
	private TextView songTitleText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SystemUtils timeFormatter;
	LinearLayout lrcLayout = null;
	/**
	 * Track length in milliseconds, set in onPrepared and used for the time labels, the lyric
	 * search length and the review window.
	 */
	long duration = 0;
	private long downloadOffset;
	private long downloadLength;
	private View loadingView;
	SharedPreferences preferences;
	/**
	 * Starts from isReviewed(); progressRunnable sets it after showing the review prompt, so the
	 * end-of-song prompt appears at most once per activity instance.
	 */
	boolean reviewPrompted = false;
	String baseUrl = "";
	WifiManager wifiManager;
	/**
	 * Time picked by dragging the lyric view; ACTION_MOVE updates it and ACTION_UP seeks to it.
	 */
	private long seekTarget;
	/**
	 * Partial download named from the URL; renamed to the song file when complete and deleted
	 * after an IOException.
	 */
	private File tempFile;
	private TextView supportText;
	LinearLayout bannerContainer;
	private AdView adBanner;
	private NetworkChangeReceiver networkReceiver;
	int alertTheme = 0;
	private RewardedVideoAd rewardedAd;
	/**
	 * Names of background images that failed to load, appended one after another and shown in the
	 * diagnostics dialog.
	 */
	String failedImages = "";
	/**
	 * Counts failures of the fallback banner. At 1 or more onPrepared checks Play services outside
	 * the Asia/Shanghai timezone; at 5 loadAdBanner switches to the Facebook banner, whose
	 * callbacks reset it to 0.
	 */
	int adFailCount = 0;
	public InterstitialAd interstitialAd;
	InMobiBanner inMobiBanner = null;
	private ListView moreListView;
	private PopupWindow morePopup;
	private ListView popupListView;
	ImageView lyricButton = null;
	/**
	 * Playback error retries for the current song; the error listener in bindViews raises it and
	 * onCompletion resets it.
	 */
	int errorCount = 0;
	private ImageView backgroundImage;
	RelativeLayout mainLayout;
	ServiceBinder mediaHelper;
	/**
	 * Every PermissionHelper created here stays in this list, and each one receives every
	 * permission result.
	 */
	protected List<PermissionHelper> permissionCallbacks = new ArrayList<PermissionHelper>();
	/**
	 * Days of ad-free time offered for a rewarded video: the base EntityParser.rewardDays plus
	 * days already earned, recomputed just before the offer and stored by onRewarded.
	 */
	int rewardPoints = EntityParser.rewardDays;
	private ImageView moreButton;
	private String versionName = "";
	private boolean newsLoaded = false;
	/**
	 * Text of the last main-menu row tapped; subMenuClickListener chooses its branch by comparing
	 * it with localized titles.
	 */
	private CharSequence lastMenuTitle = "";
	int repeatCount = 0;
	String downloadIdKey = "DOWNLOAD_ID";
	String logTag = "PlayerActivity";
	boolean fullScreenFlag = false;
	String playUrlPrefixUnused;
	/**
	 * URL last played or built by playSong; startSongDownload downloads from it, so it follows the
	 * latest playSong call.
	 */
	private String playUrl = "";
	boolean configLoaded = false;
	private boolean activityAlive = true;
	/**
	 * songIndex indexes dataStore.localSongs; playPosition is the last player position in
	 * milliseconds, refreshed by sendPlayerBroadcast.
	 */
	private int songIndex = 0, playPosition = 0;
	/**
	 * preparedFromLocal records whether the current source is a file; seekPending is set when the
	 * seek bar is released and cleared by onSeekComplete, which uses both to decide whether to
	 * restart lyric scrolling.
	 */
	private boolean preparedFromLocal = false, shuffleMode = false,
			userSkipped = false, seekPending = false;
	/**
	 * Repeat button cycle: 0 loops the list, 1 repeats one song, 2 shuffles.
	 */
	private int loopMode = 0;
	/**
	 * Overlay used by animateLyricToFavorite to fly a copy of the lyric text to the lyric button;
	 * onLowMemory empties it.
	 */
	private FrameLayout flyOverlay;
	private boolean inLowMemory = false;
	private int downloadedKilobytes = 0;
	private boolean lrcTaskStarted = false;
	/**
	 * Holds the remote-config interstitial value when it contains a "/".
	 */
	private String lastTitleUrl = "";
	/**
	 * Submenu rows, indexed by the main-menu row that opened the popup. Row 2 is filled by
	 * loadTodayMusicList, row 3 and row 4 or 5 by refreshMoreMenuItems, which may also replace the
	 * whole array.
	 */
	private String[][] menuItems = { new String[0], { "\u9999\u6e2f", "\u6fb3\u95e8" },
			{ "\u54c8\u5c14\u6ee8", "\u9f50\u9f50\u54c8\u5c14", "\u7261\u4e39\u6c5f", "\u5927\u5e86", "\u4f0a\u6625",
					"\u53cc\u9e2d\u5c71", "\u9e64\u5c97", "\u9e21\u897f", "\u4f73\u6728\u65af", "\u4e03\u53f0\u6cb3",
					"\u9ed1\u6cb3", "\u7ee5\u5316", "\u5927\u5174\u5b89\u5cad" },
			new String[0], new String[0] };
	/**
	 * Ringtone taps made while the song is still downloading: below 2 a toast is shown, from 2 on
	 * a dialog. startSongDownload resets it.
	 */
	private int downloadAttempts = 0;
	private boolean fullScreenShown = false;
	private boolean singleLoop2 = false;
	private int lastMenuIndex = 0;
	private float touchStartY;
	private LyricOkView lyricView;
	private FirebaseAnalytics analytics;
	/**
	 * The 1 s status timer; startProgressTimer creates it once and onDestroy cancels it.
	 */
	Timer playbackTimer;

	/**
	 * Request code of the theme chooser; onActivityResult treats every other successful result as
	 * coming from the ringtone editor.
	 */
	static final int REQUEST_CODE = 0x210;

	/**
	 * Transient loss and can-duck both pause instead of lowering the volume. Permanent loss pauses
	 * only when playing and also gives up focus. After that, no focus callbacks arrive until
	 * togglePlayback or playSong requests focus again.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				pausePlayback();
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// After a transient loss pausePlayback has cleared playing, so togglePlayback
				// takes its resume path and requests focus again; with playing still set it would
				// pause instead.
				togglePlayback();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				pausePlayback();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS && playing) {
				pausePlayback();
				audioManager.abandonAudioFocus(PlayerActivity.this.afChangeListener);
			}
		}
	};

	/**
	 * Screen-level playing flag. onPrepared, togglePlayback and the lyric result set it;
	 * pausePlayback, playNextSong and the end-of-list path in onCompletion clear it.
	 * postStatusUpdate and the play button read it.
	 */
	boolean playing = false;

	/**
	 * Handles any message by redrawing the lyric view at the seek bar position with animation off,
	 * sleeping 50 ms on the main thread, then turning animation back on.
	 */
	private Handler lyricHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			lyricView.setAnim(false);
			lyricView.seekToTime(progressBar.getProgress());
			lyricView.invalidate();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lyricView.setAnim(true);
		}
	};

	/**
	 * Self-reposting progress loop, 10 ms apart after the first run that scheduleProgressUpdate
	 * delays by 1 s. It stops once the player exists and is not playing, or when an
	 * IllegalStateException is thrown before the repost, and only scheduleProgressUpdate starts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
					return;
				}
				long currentPosition = mediaPlayer.getCurrentPosition();
				int position = (int) currentPosition;
				playPosition = position;
				if (lyricView.getLrcHeight() == 0) {
					lyricView.measureHeight();
				}
				totalTimeText.setText("" + timeFormatter.formatTime(duration));
				currentTimeText.setText("" + timeFormatter.formatTime(currentPosition));
				progressBar.setProgress(position);
				// This call is what moves the lyric view and the seek bar to the player's position
				// on every tick.
				sendPlayerBroadcast("com.replayer.action.MUSIC_DESKTOP_CURRENT", songIndex);
				handler.postDelayed(this, 10);
				// near the end of a long song, occasionally ask for a review
				if (dataStore.tickCount > 80 && currentPosition >= duration - 12000
						&& currentPosition < duration - 11000 && duration > 188888
						&& !dataStore.isLoading) {
					// The window is one second wide: for a 200000 ms song it covers positions
					// 188000 up to 189000. At a 10 ms rate this runs many times inside it, so
					// reviewPrompted and the isRunning guard in showReviewDialog keep it to one
					// dialog.
					int chance = new Random().nextInt(30);
					if (dataStore.tickCount > 300 && !reviewPrompted
							&& !dataStore.searchKeyword.contains("chinastore")) {
						showReviewDialog(SystemUtils.getLocalizedString(R.string.title_review, PlayerActivity.this),
								SystemUtils.getLocalizedString(R.string.text_gotoreview, PlayerActivity.this));
						reviewPrompted = true;
					} else if (chance < 25 && !dataStore.isRunning) {
						lyricText.getVisibility();
					}
				}
				// A lyric view that still has no measured height is synced and measured again on
				// each tick.
				if (lyricView.getLrcHeight() <= 0) {
					lyricView.seekToTime(mediaPlayer.getCurrentPosition());
					lyricView.measureHeight();
				}
			} catch (IllegalStateException ex) {
			}
		}
	};

	/**
	 * Receives the LyricFetchTask result. A null result, a player in an illegal state or a paused
	 * player drops it, so lyrics only appear while audio plays; otherwise it also marks playback
	 * as running, broadcasts the update and restarts the progress loop.
	 */
	private Handler lyricResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Log.e("Player Activity", "match LRC failed");
				return;
			}
			boolean isPlaying;
			try {
				isPlaying = mediaPlayer.isPlaying();
			} catch (IllegalStateException ex) {
				return;
			}
			if (!isPlaying) {
				return;
			}
			playing = true;
			playButton.setImageResource(R.drawable.ic_pause_black_36dp);
			sendPlayerBroadcast("com.replayer.action.MUSIC_DESKTOP_UPDATE", songIndex);
			sendPlayerBroadcast("com.replayer.action.MUSIC_RESUME", songIndex);
			// Keeps songIndex inside the list before the empty check; with 0 songs it becomes 0
			// and the handler returns.
			if (songIndex > dataStore.localSongs.size() - 1) {
				songIndex = 0;
			}
			if (dataStore.localSongs.size() == 0) {
				return;
			}
			if (playing) {
				progressBar.setMax((int) duration);
			}
			// Cleared here and set again by the LrcSearchRunnable constructor on the next line.
			lrcTaskStarted = false;
			new Thread(new LrcSearchRunnable()).start();
			scheduleProgressUpdate();
			currentLrc = (LyricInfo) msg.obj;
			// Fewer than three lines counts as no lyric and falls through to the default lyric.
			if (currentLrc.getLines() != null && currentLrc.getLines().size() >= 3) {
				Log.i("searchLrcHandler", "GotLRC");
				String lyric = "";
				// Lines containing "*" are dropped. A line with the marker character tested below
				// becomes an empty line among indexes 0 to 4 and is dropped after that, so index 2
				// yields a blank line and index 7 nothing. From index 6 on, a line with either
				// bracket character gets a blank line before it. "|" becomes a line break, and
				// English sources are double-spaced.
				for (int i = 0; i < currentLrc.getLines().size(); i++) {
					TimeSegment line = currentLrc.getLines().get(i);
					String text = line.getTitle().replace("|", "\n");
					if (!line.getTitle().contains("*")) {
						if (line.getTitle().contains("\u25cf") && i < 5) {
							text = "";
						} else if (line.getTitle().contains("\u25cf")) {
							continue;
						}
						if (text.contains("\u3010") && i > 5 || text.contains("\u300a") && i > 5) {
							text = "\n" + text;
						}
						if (currentSong.getApp().contains("English")) {
							lyric = lyric + text + "\n\n";
						} else {
							lyric = lyric + text + "\n";
						}
					}
				}
				lyricText.setText(lyric);
				lyricButton.setVisibility(View.VISIBLE);
				lrcLayout.setVisibility(View.VISIBLE);
			} else {
				// A default lyric under 10 characters counts as none: the text view and lyric
				// button are hidden.
				String defaultLyric = dataStore.defaultLyric;
				if (defaultLyric.length() < 10) {
					Log.i("searchLrcHandler", "Entities = null");
					lyricText.setVisibility(View.GONE);
					lyricText.setText("");
					lyricButton.setVisibility(View.GONE);
				} else {
					lyricText.setText(defaultLyric);
					lyricButton.setVisibility(View.VISIBLE);
				}
				lrcLayout.setVisibility(View.GONE);
			}
			// The scrolling lyric view is fed only when neither the language nor the default
			// source is English; otherwise the LRC layout is hidden and only the plain text view
			// carries the lyric.
			if (!dataStore.language.equals("en") && !dataStore.defaultSource.contains("English")) {
				currentLrc.setDuration(duration);
				lyricView.setLyric(currentLrc, Long.valueOf(0L));
				lyricView.invalidate();
				lyricView.startScrolling();
				return;
			}
			lrcLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Dispatches on the row text rather than its position, because refreshMoreMenuItems drops rows
	 * depending on network and usage; the position still selects the submenu row of menuItems.
	 */
	private AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			System.out.println(position);
			Bundle bundle = new Bundle();
			lastMenuIndex = position;
			CharSequence text = ((TextView) view).getText();
			lastMenuTitle = text;
			if (text.equals(SystemUtils.getLocalizedString(R.string.function_choose_theme, PlayerActivity.this))) {
				// The theme chooser opens only when InterstitialUtils runs the callback, which may
				// follow an interstitial.
				InterstitialUtils.getInstance().show(() -> openThemeChooser());
			} else if (text.equals(SystemUtils.getLocalizedString(R.string.function_createRingtone,
					PlayerActivity.this))) {
				dismissMorePopup();
				bundle.putString("function_name",
						SystemUtils.getLocalizedString(R.string.function_createRingtone, PlayerActivity.this));
				Intent intent = new Intent();
				// The ringtone editor needs the song file at musicInfo's path; any exception while
				// checking, such as a null path, counts as missing.
				boolean fileExists = false;
				try {
					fileExists = new File(musicInfo.getMusicPath()).exists();
				} catch (Exception ex) {
				}
				// In offline mode the tap asks for storage permission; granting it leaves offline
				// mode and reloads history, favourites and scanned local songs on a new thread.
				if (dataStore.isOffline) {
					PermissionHelper permissionHelper = PermissionHelper.create(
							PermissionCodes.WRITE_EXTERNAL_STORAGE, PlayerActivity.this,
							new PermissionHelper.PermissionCallback() {
								@Override
								public void onGranted() {
									dataStore.isOffline = false;
									Runnable localSongTask = new Runnable() {
										@Override
										public void run() {
											dataStore.downloadedSongs = new Song().getHistoryList();
											dataStore.queue = new Song().getFavoriteList();
											LocalSongLoader loader = new LocalSongLoader(PlayerActivity.this);
											dataStore.scannedSongs = loader.scanLocalSongs();
										}
									};
									new Thread(localSongTask).start();
								}

								@Override
								public void onDenied() {
									dataStore.isOffline = true;
								}
							});
					permissionCallbacks.add(permissionHelper);
				} else if (fileExists) {
					InterstitialUtils.getInstance().show(() -> openRingtoneEditor(intent));
				} else if (currentSong.getFavType() != 2) {
					// A song that is not a favourite (type 2) is downloaded anyway and the user is
					// told to favourite it first.
					startSongDownload();
					EntityParser.showTitledMessage(
							SystemUtils.getLocalizedString(R.string.text_hint, PlayerActivity.this),
							SystemUtils.getLocalizedString(R.string.text_favoritefirst, PlayerActivity.this),
							PlayerActivity.this);
				} else {
					// A favourite whose file is still missing: the download starts unless one is
					// running. Taps 1 and 2 show a toast, and from the third tap (downloadAttempts
					// 2) a dialog asks the user to wait.
					if (!downloadingSong) {
						startSongDownload();
					}
					if (downloadAttempts < 2) {
						Toast.makeText(PlayerActivity.this, R.string.pleasewaitforfewseconds,
								Toast.LENGTH_LONG).show();
					} else {
						EntityParser.showTitledIntMessage(null, R.string.pleasewaitforfewsecondsOr,
								PlayerActivity.this);
					}
					downloadAttempts++;
				}
				analytics.logEvent("more_functions_ringtone", bundle);
			} else if (!text.equals(SystemUtils.getLocalizedString(R.string.function_todaymusic, PlayerActivity.this))
					&& !text.equals(SystemUtils.getLocalizedString(R.string.function_other, PlayerActivity.this))
					&& !text.equals(SystemUtils.getLocalizedString(R.string.function_todaynews, PlayerActivity.this))) {
				// Rows other than the three submenu titles are handled directly in this block;
				// those three go to the popup branch at the end.
				if (text.equals(SystemUtils.getLocalizedString(R.string.function_removeAds, PlayerActivity.this))) {
					analytics.logEvent("more_functions_removepop", null);
					// Earned days come from preferences, so with a base of 3 and 2 earned days the
					// offer text shows 5 in place of "#".
					int rewardedDays = preferenceHelper.getInt2(EntityParser.dayNoKeyDisableInter);
					rewardPoints = EntityParser.rewardDays + rewardedDays;
					// Without a loaded video the user sees the days already earned, or a try-later
					// toast when none are.
					if (rewardedAd.isLoaded()) {
						String msg = SystemUtils.getLocalizedString(R.string.text_msgforremovepop, PlayerActivity.this)
								.replace("#", "" + rewardPoints);
						AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
						if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
							builder = new AlertDialog.Builder(PlayerActivity.this, R.style.AlertTheme);
						}
						builder.setTitle(null).setMessage(msg)
								.setPositiveButton(SystemUtils.getLocalizedString(R.string.watch, PlayerActivity.this),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// This path only shows the video; the date and days
												// are stored by onRewarded when the reward arrives.
												rewardedAd.show();
											}
										});
						builder.setNegativeButton(
								SystemUtils.getLocalizedString(R.string.text_button_cancel, PlayerActivity.this),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					} else {
						String msg = SystemUtils.getLocalizedString(R.string.msg_rewardedfordays, PlayerActivity.this)
								.replace("#", "" + rewardedDays);
						if (rewardedDays >= 1) {
							EntityParser.showMessage(msg, PlayerActivity.this);
						} else {
							Toast.makeText(PlayerActivity.this,
									SystemUtils.getLocalizedString(R.string.text_tryagainlater, PlayerActivity.this),
									Toast.LENGTH_LONG).show();
						}
					}
				} else if (text.equals(SystemUtils.getLocalizedString(R.string.function_zan, PlayerActivity.this))) {
					rateApp();
				} else if (text.equals(SystemUtils.getLocalizedString(R.string.function_savePhoto,
						PlayerActivity.this))) {
					// Saves the image now on screen; the position check below only guards the name
					// sent to analytics.
					saveCurrentPhoto();
					// Same range rule as showBackgroundImage: 0 to length-1.
					if (dataStore.position >= backgroundNames.length || dataStore.position < 0) {
						dataStore.position = 0;
					}
					bundle.putString("function_name", backgroundNames[dataStore.position]);
					analytics.logEvent("more_functions_savephoto", bundle);
					dismissMorePopup();
				} else {
					analytics.logEvent("more_functions_error", null);
				}
			} else {
				// The popup lists menuItems at the tapped row's position, so menuItems rows must
				// line up with the main list rows. The offsets shift it right by the row width and
				// up by the list height, beside the list and level with its top.
				popupListView.setAdapter(new ArrayAdapter<String>(PlayerActivity.this,
						android.R.layout.simple_list_item_1, menuItems[position]));
				morePopup.showAsDropDown(moreListView, view.getMeasuredWidth(),
						-moreListView.getMeasuredHeight());
				hideSystemUi();
				bundle.putString("function_name",
						SystemUtils.getLocalizedString(R.string.function_todaymusic, PlayerActivity.this));
				analytics.logEvent("more_functions_todaymusic", bundle);
			}
		}
	};

	/**
	 * Interprets a submenu tap using lastMenuTitle, set by menuClickListener when the popup
	 * opened.
	 */
	private AdapterView.OnItemClickListener subMenuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle bundle = new Bundle();
			if (lastMenuTitle.equals(SystemUtils.getLocalizedString(R.string.function_todaynews,
					PlayerActivity.this))) {
				String functionName = "More";
				if (((TextView) view).getText().toString()
						.equals(SystemUtils.getLocalizedString(R.string.text_more, PlayerActivity.this))) {
					Intent intent = new Intent(getApplicationContext(), PlayListActivity.class);
					intent.putExtra("ShowTodayNews", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					// Other rows index dataStore.playHistory directly, matching the first history
					// titles placed by refreshMoreMenuItems.
					currentSong = dataStore.playHistory.get(position);
					String url = "http://cdn.player-files.example/Product/app/" + currentSong.getApp() + "/mp3/"
							+ currentSong.getFileName();
					// currentSong is set first because playSong with a URL does not pick a song
					// itself.
					playSong(songIndex, url);
					functionName = currentSong.getTitle();
				}
				bundle.putString("function_name", functionName);
				analytics.logEvent("more_functions_todaynews", bundle);
			} else if (lastMenuTitle.equals(SystemUtils.getLocalizedString(R.string.function_todaymusic,
					PlayerActivity.this))) {
				// The last row, which loadTodayMusicList fills with the "more" entry, opens the
				// list screen's today menu instead of playing.
				if (position == menuItems[2].length - 1) {
					Intent intent = new Intent(getApplicationContext(), PlayListActivity.class);
					intent.putExtra("ShowTodayMenu", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					// isLogged is cleared so playSong treats the pick as a remote file rather than
					// a local path.
					dataStore.isLogged = false;
					// With no recommendations loaded, four fixed entries are added so the default
					// titles set by refreshMoreMenuItems have songs behind them.
					if (dataStore.recommendedSongs.size() == 0) {
						Song song = new Song();
						song.setTitle("Wind Oath");
						song.setFileName("jfdVcmwQvpz2vGJmEafmiPAcYutObCU67zFulrDIiy0=.mp3");
						song.setApp("DiXiaoQu");
						dataStore.recommendedSongs.add(song);
						Song song1 = new Song();
						song1.setTitle("Romance in the Rain");
						song1.setFileName("fabNG5exA_SQmUZWYVltDovKcVyUhLgPSIrjrZIZ2hQ=.mp3");
						song1.setApp("DiXiaoQu");
						dataStore.recommendedSongs.add(song1);
						Song song2 = new Song();
						song2.setTitle("The dawn of the hero");
						song2.setFileName("bwBbX2rZgTlkN7MKY6D7tA==.mp3");
						song2.setApp("DiZiQuJingHua");
						dataStore.recommendedSongs.add(song2);
						Song song3 = new Song();
						song3.setTitle("More");
						song3.setFileName("bwBbX2rZgTlkN7MKY6D7tA==.mp3");
						song3.setApp("DiZiQuJingHua");
						dataStore.recommendedSongs.add(song3);
					}
					currentSong = dataStore.recommendedSongs.get(position);
					// Hidden titles have no row: the song is the first from here on with the row's title.
					for (int i = position; i < dataStore.recommendedSongs.size(); i++) {
						if (dataStore.recommendedSongs.get(i).getTitle().split("\\|")[0]
								.equals(((TextView) view).getText().toString())) {
							currentSong = dataStore.recommendedSongs.get(i);
							break;
						}
					}
					// Recommended songs stream from the current server rather than the fixed host
					// used for history rows.
					String url = dataStore.server.getServerURL() + "Product/app/"
							+ currentSong.getApp() + "/mp3/" + currentSong.getFileName();
					playSong(songIndex, url);
					Toast.makeText(PlayerActivity.this,
							SystemUtils.getLocalizedString(R.string.text_todaymusic_hint, PlayerActivity.this),
							Toast.LENGTH_LONG).show();
				}
			} else if (lastMenuTitle.equals(SystemUtils.getLocalizedString(R.string.function_other,
					PlayerActivity.this))) {
				// Rows of the others submenu by position: 0 related apps, 1 website, 2 recommended
				// app, the last only when the recommend flag is on.
				if (position == 0) {
					openRelatedApps();
					bundle.putString("function_name", getString(R.string.relatedApp));
					analytics.logEvent("more_functions_related", bundle);
				} else if (position == 1) {
					openWebsite();
					bundle.putString("function_name", getString(R.string.function_website));
					analytics.logEvent("more_functions_website", bundle);
				} else if (position == 2 && dataStore.versionInfo.isShowRecommand()) {
					openRecommendedApp();
					bundle.putString("function_name", "Recommanded_Apps");
					analytics.logEvent("more_functions_recommand", bundle);
				}
			} else if (lastMenuTitle.equals(SystemUtils.getLocalizedString(R.string.function_removeAds,
					PlayerActivity.this)) && position == 0) {
				// Remove-ads submenu, first row. Here the reward date and days are saved as soon
				// as the user taps watch, and onRewarded saves them again after the video.
				if (rewardedAd.isLoaded()) {
					String msg = SystemUtils.getLocalizedString(R.string.text_msgforremovepop, PlayerActivity.this);
					int rewardedDays = preferenceHelper.getInt2(EntityParser.dayNoKeyDisableInter);
					rewardPoints = rewardedDays + EntityParser.rewardDays;
					String message = msg.replace("#", "" + rewardPoints);
					AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
					if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
						builder = new AlertDialog.Builder(PlayerActivity.this, R.style.AlertTheme);
					}
					builder.setTitle(null).setMessage(message)
							.setPositiveButton(SystemUtils.getLocalizedString(R.string.watch, PlayerActivity.this),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											rewardedAd.show();
											preferenceHelper.saveCurrentTime(EntityParser.dateKeyDisableInter);
											preferenceHelper.putInt(EntityParser.dayNoKeyDisableInter, rewardPoints);
										}
									});
					builder.setNegativeButton(
							SystemUtils.getLocalizedString(R.string.text_button_cancel, PlayerActivity.this),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					Toast.makeText(PlayerActivity.this,
							SystemUtils.getLocalizedString(R.string.text_tryagainlater, PlayerActivity.this),
							Toast.LENGTH_LONG).show();
				}
			}
			// Dismisses the popup after every branch, including the ones that open another screen.
			dismissMorePopup();
		}
	};

	/**
	 * One status tick. The 1 s timer posts it only while playing and not paused, and an offline
	 * tick returns before the counter moves. Every schedule below is a multiple of
	 * dataStore.tickCount: ticks 90, 180 and so on load a banner when none exists, every
	 * tickInterval ticks shows the next background, and every 1800 ticks clears isShuffle.
	 */
	private Runnable statusRunnable = new Runnable() {
		@Override
		public void run() {
			if (!preferenceHelper.isNetworkAvailable()) {
				statusText.setText(R.string.offlinemode);
				return;
			}

			dataStore.tickCount = dataStore.tickCount + 1;
			// During the first 14 counted ticks the support link is hidden while the list is still
			// loading.
			if (dataStore.tickCount < 15) {
				if (dataStore.isLoading) {
					supportText.setVisibility(View.GONE);
				}
			}
			// Parses the version date as day-month-year; text that fails to parse leaves
			// versionDay at the current time.
			Date now = new Date();
			String versionTime = dataStore.versionDate;
			Date versionDay = new Date();
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

			try {
				versionDay = format.parse(versionTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long diff = AppHelper.diffMillis(now, versionDay);
			if (dataStore.tickCount % 8 == 0) {
				if (fullScreenFlag) {
				}
			}
			// After tick 20, every timeoutSeconds ticks clears isRunning unless fullScreenShown is
			// set, which lets showReviewDialog open again; for a value of 60 that is ticks 60, 120
			// and so on.
			if (dataStore.tickCount > 20
					&& dataStore.tickCount % EntityParser.timeoutSeconds.intValue() == 0) {
				if (!fullScreenShown) {
					dataStore.isRunning = false;
				}
				Log.i(TAG, "myGlobal.isFullScreenDisplayed = false");
			}
			// adBanner is set to null when a banner fails, so this retries failed banners at ticks
			// 90, 180 and so on; loadAdBanner returns at once while one exists.
			if (dataStore.tickCount != 0 && dataStore.tickCount % 90 == 0 && adBanner == null) {
				readAdFlag();
				loadAdBanner();
			}
			if (dataStore.tickCount != 0 && dataStore.tickCount % 518 == 0) {
			}
			if (dataStore.tickCount != 0 && dataStore.tickCount % 358 == 0) {
				boolean isLogged = dataStore.isLogged;
			}
			if (dataStore.tickCount != 0 && dataStore.tickCount % 1800 == 0) {
				PlayerState.getInstance().isShuffle = false;
			}
			// Rotation also needs playing and not paused; a theme that has not been split yet
			// makes the tick return.
			if (dataStore.tickCount != 0
					&& dataStore.tickCount % tickInterval == 0 && playing && !paused) {
				if (backgroundNames == null) {
					return;
				}
				showBackgroundImage();
			}
		}
	};

	/**
	 * Pauses the player only in the PLAYING state but always resets the screen: lyric scrolling,
	 * the keep-screen-on flag and the play icon. It neither changes playerState nor gives up audio
	 * focus; callers do that.
	 */
	public void pausePlayback() {
		if (mediaPlayer != null && playerState == PlayerState.PlayStatus.PLAYING) {
			try {
				mediaPlayer.pause();
			} catch (IllegalStateException ex) {
			}
		}

		this.playing = false;
		lyricView.stopScrolling();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
		onPlaybackStopped();
	}

	private void onPlaybackStopped() {
	}

	/**
	 * CLEAR_TOP brings back an existing list screen instead of stacking another; ShowTodayMenu
	 * false opens it on its normal list.
	 */
	public void openPlayList() {
		userSkipped = false;
		Intent myIntent = new Intent(getApplicationContext(),
				PlayListActivity.class);
		myIntent.putExtra("ShowTodayMenu", false);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
	}

	public void openThemeChooser() {
		Intent intent = new Intent();
		intent.setClass(this, ChoiceThemeActivity.class);
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Passes the track and whether it was playing, then pauses; onActivityResult resumes when the
	 * editor hands isPlaying back. A non-favourite song is favourited by clicking btnFavorite with
	 * tag 100, which also starts its download.
	 */
	public void openRingtoneEditor(Intent intent) {
		dismissMorePopup();
		intent.putExtra("musicInfo", musicInfo);
		intent.putExtra("isPlaying", playing);
		intent.setClass(this, FileCutActivity.class);
		startActivityForResult(intent, 0);
		pausePlayback();
		if (currentSong.getFavType() != 2) {
			btnFavorite.setTag(100);
			btnFavorite.callOnClick();
		}
	}

	/**
	 * The list only grows, so helpers created by earlier taps keep receiving later results.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		for (PermissionHelper callback : permissionCallbacks) {
			callback.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Order matters here: the shared state and server are set up before any URL is built,
	 * bindViews creates the MediaPlayer before playSongAt runs, and the image loader is
	 * initialised before the remote-config callback can call showBackgroundImage.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		// Themed dialogs are used only above KITKAT_WATCH; older versions keep the default theme.
		if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
			alertTheme = R.style.AlertTheme;
		}
		applyLocale();
		analytics = FirebaseAnalytics.getInstance(this);

		// A null server means PlayerState has not been filled in this process, so config, server
		// entry 1, history, favourites, playlists and categories are loaded only on the first
		// creation.
		if (dataStore.server == null) {
			new ConfigLoader(this, EntityParser.interstitialFlag).selectPackage(getPackageName());
			appConfig = dataStore.settings;
			dataStore.defaultSource = appConfig.getApp();
			PlaylistRequest.playlistFileName = "Playlist_" + dataStore.defaultSource;
			dataStore.server = ServerEntity.getServerList(this).get(1);
			dataStore.downloadedSongs = new Song().getHistoryList();
			dataStore.queue = new Song().getFavoriteList();
			dataStore.history = new PlaylistRequest().readAllPlaylists(this);
			dataStore.categories = new Category().loadCategories(this);
		}

		// A user ID of 0 means no signed-in user; a stored user is loaded, its password blanked in
		// memory, and its page address built from the part of the email before "@".
		if (dataStore.user.getID() == 0) {
			dataStore.user = new User().getUser();
			if (dataStore.user.getID() != 0) {
				dataStore.user.setPassword("");
				dataStore.serverUrl = "http://www.player-users.example/?U="
						+ dataStore.user.getEmail().split("@")[0];
			}
		}

		baseUrl = "http://www.player-home.example";

		// Asks for storage access. On grant a pending playlist longer than 20 characters is
		// written if its file is missing, then history, favourites (unless cached) and a local
		// song scan load on a new thread; on denial the app runs offline.
		PermissionHelper helper = PermissionHelper.create(
				PermissionCodes.WRITE_EXTERNAL_STORAGE, this,
				new PermissionHelper.PermissionCallback() {
					@Override
					public void onGranted() {
						if (!AppHelper
								.fileExists(PlaylistRequest.playlistFileName)
								&& dataStore.unsavedPlaylist.length() > 20) {
							AppHelper.writeFileToAppDir(dataStore.unsavedPlaylist, PlaylistRequest.playlistFileName);
						}

						Runnable localSongTask = new Runnable() {
							@Override
							public void run() {
								dataStore.downloadedSongs = new Song()
										.getHistoryList();
								if (!dataStore.isCached) {
									dataStore.queue = new Song()
											.getFavoriteList();
								}
								LocalSongLoader loader = new LocalSongLoader(PlayerActivity.this);
								dataStore.scannedSongs = loader.scanLocalSongs();
							}
						};

						new Thread(localSongTask).start();
					}

					@Override
					public void onDenied() {
						dataStore.isOffline = true;
					}
				});
		permissionCallbacks.add(helper);

		musicInfo = new MusicInfo();
		preferenceHelper = new AppHelper(this, this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ringtoneCount = preferenceHelper.getInt2(SettingKeys.ringToneCountKey);
		loopCount = preferenceHelper.getInt2(SettingKeys.loopButtonKey);

		flyOverlay = AnimationUtils2.createOverlay(this);
		if (dataStore.isShuffle && dataStore.localSongs.size() != 0) {
			List<Song> shuffledList = dataStore.localSongs;
			if (shuffledList.size() == 0) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.NoMusic), Toast.LENGTH_LONG).show();
			}
		}

		lyricView = (LyricOkView) findViewById(R.id.play_small_lyric);
		// Dragging the lyric view seeks by whole lines: the drag distance is divided by the view
		// height and rounded, so 300 px up in a 600 px view gives round(0.5) = 1 line. Release
		// seeks only after a drag of more than 100 px, and every event is consumed.
		lyricView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				default:
					break;
				case MotionEvent.ACTION_DOWN:
					touchStartY = event.getY();
					lyricView.setTouch(true);

					break;
				case MotionEvent.ACTION_MOVE:
					int linesToSkip = Math.round(((touchStartY - event
							.getY()) / lyricView.getHeight()));
					seekTarget = lyricView.skipLines(linesToSkip);

					break;
				case MotionEvent.ACTION_UP:
					lyricView.setTouch(false);

					if (Math.abs(event.getY() - touchStartY) > 100F) {
						touchStartY = event.getY();
						lyricView.seekToTime(seekTarget);
						try {
							mediaPlayer.seekTo((int) seekTarget);
						} catch (IllegalStateException ex) {
						}
					}
					break;
				}

				return true;
			}

		});

		mainLayout = ((RelativeLayout) findViewById(R.id.MainLayout));
		backgroundImage = (ImageView) findViewById(R.id.backgroundImageView);
		statusText = (TextView) findViewById(R.id.statusText);
		statusText2 = (TextView) findViewById(R.id.statusText2);
		lyricText = (TextView) findViewById(R.id.tvReadme);
		lyricText.setMovementMethod(ScrollingMovementMethod.getInstance());
		bannerContainer = (LinearLayout) findViewById(R.id.banner);
		btnFavorite = (ImageView) findViewById(R.id.btnFavorite);

		Button removePopup = (Button) findViewById(R.id.btnRemoveAds);
		// Clears any banner and shows a diagnostics summary of server, version, theme, timezone
		// and counters; it also switches tickInterval and, while updating, toggles the header and
		// footer.
		removePopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				supportText.setVisibility(View.GONE);
				if (adBanner != null) {
					bannerContainer.removeAllViews();
					adBanner = null;
				}
				int pos = shownImagePosition();

				// diagnostic summary shown to the user
				String status = dataStore.server.getServerURL() + "\n版本号:"
						+ versionCode + "(" + versionName + ")" + "\n背景:"
						+ backgroundNames[pos] + "\n时区:" + dataStore.timeZoneId
						+ "\n中国市场：" + dataStore.searchKeyword.contains("chinastore")
						+ "\n包名：" + dataStore.searchKeyword + "\nLoop Count:"
						+ loopCount + "\nRingtone Count:" + ringtoneCount
						+ "\nFavorite Count:" + dataStore.queue.size()
						+ "\nPlay History Count:"
						+ dataStore.downloadedSongs.size() + "\nInstall Days:"
						+ installDays;
				if (failedImages != "")
					status = status + "\n图片加载失败:" + failedImages;
				if (!configLoaded) {
					status += "\n从服务器获取版本配置失败";
				}
				// In this timezone an interval of 90, 180 or 360 drops to 10 ticks; any other case
				// resets it to 90, so a second press restores 90.
				if (dataStore.timeZoneId.equals("America/Montevideo")
						&& (tickInterval == 90 || tickInterval == 360 || tickInterval == 180)) {
					tickInterval = 10;
				} else {
					tickInterval = 90;
				}
				// While updating, the interval becomes 30 and each press toggles the header and
				// footer; hiding the header also zeroes the seek bar.
				if (dataStore.isUpdating) {
					LinearLayout footer = (LinearLayout) findViewById(R.id.player_footer_bg);
					tickInterval = 30;
					if (footer.getVisibility() == View.INVISIBLE) {
						footer.setVisibility(View.VISIBLE);
					} else {
						footer.setVisibility(View.INVISIBLE);
					}

					RelativeLayout header = (RelativeLayout) findViewById(R.id.player_header_bg);
					if (header.getVisibility() == View.INVISIBLE) {
						header.setVisibility(View.VISIBLE);
					} else {
						header.setVisibility(View.INVISIBLE);
						progressBar.setProgress(0);
					}
				}
				EntityParser.showMessage(status, PlayerActivity.this);
			}
		});

		supportText = (TextView) findViewById(R.id.txtViewSupport);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Tag 100 means not favourite and 101 favourite; setFavoriteState keeps the tag and the
		// tint in step.
		btnFavorite.setTag(100);
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!preferenceHelper.isNetworkAvailable()) {
					EntityParser.showIntMessage(R.string.offlinecannotunfavorite, PlayerActivity.this);
					return;
				}

				// Favourites are reloaded from storage before being changed, so the save below
				// writes the stored list plus this change.
				dataStore.queue = new Song().getFavoriteList();

				if (btnFavorite.getTag().equals(100)) {
					setFavoriteState(true);
					// A logged (local) song keeps its file location as its name; a remote one is
					// downloaded so it can play offline.
					if (dataStore.isLogged) {
						currentSong.setFileName(currentSong.getFileLocation());
					} else {
						if (!downloadingSong) {
							startSongDownload();
						}
					}

					currentSong.setFavType(2);
					dataStore.queue.add(Song.withAppName(currentSong));

					// Size exactly 5 or any multiple of 10 shows the cloud suggestion, so sizes 5,
					// 10 and 20 show it and 6 shows the toast.
					if (dataStore.queue.size() == 5
							|| (dataStore.queue.size() > 0 && dataStore.queue
									.size() % 10 == 0)) {
						EntityParser.showMessageWithButton(SystemUtils.getLocalizedString(R.string.suggest_usecloud, PlayerActivity.this), PlayerActivity.this, SystemUtils.getLocalizedString(R.string.isee, PlayerActivity.this));
					} else {
						Toast.makeText(PlayerActivity.this,
								R.string.text_FavoriteSaved, Toast.LENGTH_LONG)
								.show();
					}

					Bundle params = new Bundle();
					params.putString("Music_Title", currentSong.getTitle());
					analytics.logEvent("Favorite_Music", params);
				} else {
					dataStore.queue.remove(currentSong);
					setFavoriteState(false);
					Toast.makeText(PlayerActivity.this,
							R.string.text_FavoriteCancelled, Toast.LENGTH_LONG)
							.show();
				}
				AppHelper.saveFavorites();

			}
		});

		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		FirebaseApp.initializeApp(this);
		Date now = new Date();
		// Counted from the stored first-run date to now.
		installDays = AppHelper.diffDays(preferenceHelper.getFirstRunDate(), now);

		// Interstitials are hidden while fewer days have passed since the reward date than were
		// earned: rewarded 2 days ago with 3 days earned gives 2 < 3.
		Date disableInterEndDate = preferenceHelper.getDateOrInit(EntityParser.dateKeyDisableInter);
		int rewardDays = preferenceHelper.getInt2(EntityParser.dayNoKeyDisableInter);
		int disableDays = AppHelper.diffDays(disableInterEndDate, new Date());
		if (disableDays < rewardDays) {
			appConfig.setHideInterstitial(true);
		}

		final com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

		// Developer mode follows an attached debugger; fetched values are cached 43200 s (12
		// hours), or not at all in developer mode.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(Debug.isDebuggerConnected()).build();
		long cacheExpiration = 43200;
		if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
			cacheExpiration = 0;
		}
		remoteConfig.setConfigSettings(configSettings);
		remoteConfig
				.fetch(cacheExpiration)
				.addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							remoteConfig.activateFetched();
						} else {
							Toast.makeText(PlayerActivity.this, "Fetch Failed",
									Toast.LENGTH_SHORT).show();
						}

						// A value containing "/" is kept, and its second part becomes an analytics
						// user property.
						String title = remoteConfig.getString(appConfig.getFirebaseInterConfig());
						remoteConfig.getBoolean("DisableLaunchAds");
						String[] titles = title.split("/");
						if (titles.length > 1) {
							lastTitleUrl = title;
							FirebaseAnalytics.getInstance(PlayerActivity.this)
									.setUserProperty(appConfig.getFirebaseInterUser(), titles[1]);
						}
						// A theme longer than 10 characters without "|" is decrypted after turning
						// "_" back into "/"; the result is used only if still longer than 10, and
						// its first 8 characters become a user property.
						String config = remoteConfig.getString(appConfig.getFirebaseThemeConfig());
						if (config.length() > 10) {
							if (!config.contains("|")) {
								config = AESCrypt.decrypt(
										config.replace("_", "/"),
										EntityParser.actionNameB);
							}
							if (config.length() > 10) {
								appConfig.setTheme(config);
								FirebaseAnalytics.getInstance(PlayerActivity.this)
										.setUserProperty(appConfig.getFirebaseThemeUser(),
												config.substring(0, 8));
							}
						}

						// Names are split again, and once the first run is at least a minute old a
						// random start from 0 to length-6 is shown; nextInt needs a positive
						// bound, so this expects at least six names. With 12 names the start is 0
						// to 6.
						backgroundNames = appConfig.getTheme().split("\\|");
						Date inappUpgradeDate = preferenceHelper
								.getFirstRunDate();
						long diffMinutes = AppHelper.diffMinutes(
								inappUpgradeDate, new Date());
						if (diffMinutes > 0) {
							dataStore.position = new Random().nextInt(backgroundNames.length - 5);
							showBackgroundImage();
						}

						appConfig.setReduceInterAds(remoteConfig.getBoolean("ReduceInterAds"));
						appConfig.setListBanner(remoteConfig.getBoolean("List_Banner325_250"));
						FirebaseAnalytics.getInstance(PlayerActivity.this)
								.setUserProperty("LessAds_User",
										String.valueOf(appConfig.isReduceInterAds()));
						FirebaseAnalytics.getInstance(PlayerActivity.this)
								.setUserProperty("User_List_Banner325_250",
										String.valueOf(appConfig.isListBanner()));
					}
				});

		// totalPages mirrors installDays.
		int pageNum = installDays;
		dataStore.totalPages = pageNum;

		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));
		imageLoader = ImageLoader.getInstance();
		int defaultImage = R.drawable.player_bg_ver;
		// Missing, empty or failed loads show the default background; images are cached on disk
		// only and sampled down by a whole factor.
		displayOptions = new DisplayImageOptions.Builder()
				.showStubImage(defaultImage)
				.showImageForEmptyUri(defaultImage).showImageOnFail(defaultImage)
				.cacheInMemory(false).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// The stored theme is used until the remote config arrives; position restarts at 0.
		backgroundNames = appConfig.getTheme().split("\\|");
		dataStore.position = 0;
		moreButton = (ImageView) findViewById(R.id.btnShowMoreSpinner);
		moreButton.setColorFilter(SystemUtils.getColorCompat(this, R.color.moreFunctionColor));
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("function_name", "more button clicked");
				analytics.logEvent("more_functions_button", bundle);
				toggleMoreMenu();
			}
		});

		readAdFlag();
		// bindViews must run before playSongAt below, since it creates the MediaPlayer and finds
		// the buttons and labels that playback updates.
		bindViews();

		lrcLayout = (LinearLayout) findViewById(R.id.main_LrcLayout);
		Bundle bundle = new Bundle();
		bundle.putString("item_name", getString(R.string.player));
		analytics.logEvent("app_open", bundle);

		this.startProgressTimer();
		loadAdBanner();

		supportText.setText("");
		supportText.setMovementMethod(LinkMovementMethod.getInstance());
		supportText.setLinkTextColor(Color.parseColor("#ffffff"));
		Log.d("Website Url:", dataStore.server.getServerURL());
		supportText.setVisibility(View.VISIBLE);

		// VersionRequest reports back through onSuccess and onFailure with this activity as the
		// listener.
		new VersionRequest(this, this).fetchVersion();

		// Registered here and unregistered in onDestroy.
		networkReceiver = new NetworkChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, filter);

		// Starting index. When installDays is above 1 it is 0 to size-10, so 100 songs give 0 to
		// 90. Otherwise it is 0 to min(50, size), and for the one source or package tested here it
		// is always 0. An index equal to the list size is wrapped to 0 by playSong.
		int startI = 0;
		int toSample;
		if (installDays > 1) {
			toSample = dataStore.localSongs.size() - 10;
		} else {
			toSample = 50;
			if (toSample >= dataStore.localSongs.size()) {
				toSample = dataStore.localSongs.size();
			}
			if (dataStore.defaultSource.equals("XuefengDiZi")
					|| getPackageName().contains("xfenglish")) {
				toSample = 0;
			}
		}
		if (toSample < 0) {
			toSample = 0;
		}
		// The +1 makes the bound inclusive: toSample 90 gives nextInt(91), so 0 to 90.
		int totalItems = toSample - startI + 1;
		if (totalItems < 1) {
			totalItems = 1;
		}
		songIndex = startI + new Random().nextInt(totalItems);
		Log.d("PlayerActivity", " playSong" + songIndex);
		playSongAt(songIndex);

		// Reward events reach the RewardedVideoAdListener methods of this activity.
		rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
		rewardedAd.setRewardedVideoAdListener(this);
		reviewPrompted = isReviewed();

		// Runs off the main thread and writes shared state: playlists, categories, recommendations
		// and the today-music row of the menu.
		Runnable loadListsTask = new Runnable() {
			@Override
			public void run() {
				dataStore.history = new PlaylistRequest()
						.readAllPlaylists(PlayerActivity.this);
				dataStore.categories = new Category()
						.loadCategories(PlayerActivity.this);
				SongRecommender.buildRecommendations(ringtoneCount, installDays);
				SongRecommender.prepareAppFilters();
				loadTodayMusicList();
				preferenceHelper.putString("UserWebShow", "");
			}
		};
		new Thread(loadListsTask).start();

		lyricButton = (ImageView) findViewById(R.id.btnGeCi);
		// A hidden lyric is shown, the button tinted, first use logged once through the "geci"
		// preference, and backgrounds slowed to every 360 ticks; a visible lyric flies to the
		// button and is hidden.
		lyricButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (lyricText.getVisibility() == View.GONE) {
					lyricText.setVisibility(View.VISIBLE);
					lyricButton.setColorFilter(SystemUtils
							.getColorCompat(PlayerActivity.this, R.color.colorAccent));
					String used = preferenceHelper.getString("geci");
					if (used.equals("")) {
						analytics.logEvent("btn_geci", null);
						preferenceHelper.putString("geci", "geci");
					}
					tickInterval = 360;
				} else {
					showLyricHint();
				}
			}
		});

		initPopupMenu();

		// A lyric shown by default sets backgrounds to every 180 ticks.
		if (appConfig.isDefaultShowLrc()) {
			lyricText.setVisibility(View.VISIBLE);
			lyricButton.setColorFilter(SystemUtils.getColorCompat(this, R.color.colorPrimary));
			tickInterval = 180;
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "On New Intent");
		setIntent(intent);
		String data = intent.getDataString();
		if (data != null) {
			Uri myUri = Uri.parse(data);
			String fileName = myUri.getQueryParameter("F");
			String app = myUri.getQueryParameter("A");
			if (dataStore.localSongs.size() == 0) {
				dataStore.localSongs = new PlaylistRequest()
						.readLocalPlaylist(this);
			}
			int counter = 0;
			for (Song track : dataStore.localSongs) {
				if (track.getFileName().equals(fileName)) {
					songIndex = counter;
					currentSong = track;
					break;
				}
				counter++;
			}

			String mediaUrl = dataStore.server.getServerURL() + "Product/app/"
					+ Uri.encode(app) + "/mp3/" + Uri.encode(fileName);

			playSong(songIndex, mediaUrl);
		}
		statusText.setVisibility(View.VISIBLE);

		Log.i("test", "onNewIntent data is ok");

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// densityDpi is divided by 160 in integer maths: 480 dpi gives 3 and 240 dpi gives 1, so
		// the sizes below are whole multiples.
		int density = getResources().getDisplayMetrics().densityDpi;
		density /= DisplayMetrics.DENSITY_DEFAULT;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lyricText
				.getLayoutParams();
		// Portrait sizes the lyric box 300 wide by 320 high with a 50 bottom margin; landscape 500
		// by 160 with 25, all times the density factor.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(logTag, "Changed to portrait");
			layoutParams.height = 320 * density;
			layoutParams.width = 300 * density;
			layoutParams.setMargins(0, 0, 0, 50 * density);
			lyricText.setLayoutParams(layoutParams);
		} else {
			Log.d(logTag, "Changed to landscape");
			if (getResources().getBoolean(R.bool.isTab)) {
				System.out.println("tablet");
			}
			layoutParams.height = 160 * density;
			layoutParams.width = 500 * density;
			layoutParams.setMargins(0, 0, 0, 25 * density);
			lyricText.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Logs the current song's LRC field, wrapping songIndex to 0 first when it is past the end.
	 */
	private void logCurrentLyric() {
		if (songIndex >= dataStore.localSongs.size()) {
			songIndex = 0;
		}
		Song realSong = dataStore.localSongs.get(songIndex);
		Log.d("internetsongs", realSong.getLRC());
	}

	/**
	 * Starts a background LyricFetchTask whose result lands in lyricResultHandler; any earlier
	 * task is cancelled first so only the latest song's result is requested.
	 */
	private void startLyricSearch(MusicInfo info) {
		if (songIndex > dataStore.localSongs.size()) {
			songIndex = 0;
		}

		if (lrcMap == null && lrcList == null) {
			logCurrentLyric();
		}

		currentLrc = null;
		if (lyricTask != null) {
			lyricTask.cancel();
			lyricTask = null;
		}
		// Duration in whole seconds, e.g. 245000 ms gives 245; a 0 or negative duration falls back
		// to 228.
		int durationSeconds = (int) (duration * 0.001);
		if (durationSeconds <= 0) {
			durationSeconds = 228;
		}
		String appName = "";
		if (currentSong.getApp() != null) {
			appName = currentSong.getApp();
		}
		// An empty LRC value, or the one fixed value compared here, triggers a search by duration
		// plus dataStore.displayedLrcs, the displayedLRCs list read in onResume. Any other value is
		// fetched directly.
		if (currentSong.getLRC().isEmpty()
				|| currentSong.getLRC().equals("lw6i2fhFc1+IfqeNGlpFdw==")) {
			lyricTask = new LyricFetchTask(lyricResultHandler,
					Integer.toString(durationSeconds), dataStore.displayedLrcs, appName);
		} else {
			lyricTask = new LyricFetchTask(lyricResultHandler,
					currentSong.getLRC(), appName);
		}
		new Thread(lyricTask).start();
	}

	/**
	 * Only the constructor has an effect: creating one sets lrcTaskStarted.
	 */
	private class LrcSearchRunnable implements Runnable {
		public LrcSearchRunnable() {
			lrcTaskStarted = true;
		}

		@Override
		public void run() {
		}
	}

	/**
	 * For UPDATE the seek bar is reset to the track length. For CURRENT, called on every progress
	 * tick, the lyric view moves to the position stored on the previous tick, then playPosition
	 * and the seek bar take the player's new position.
	 */
	private void sendPlayerBroadcast(String type, int pos) {
		if (songIndex >= dataStore.localSongs.size()
				&& dataStore.localSongs.size() > 0) {
			songIndex = 0;
		}
		if (musicInfo == null) {
			return;
		}
		MusicInfo info = musicInfo;
		Intent intent = new Intent();
		intent.setAction(type);
		if (type.equals("com.replayer.action.MUSIC_DESKTOP_UPDATE")) {
			progressBar.setMax(info.getDuration());
			progressBar.setProgress(0);
			intent.putExtra("countTime", info.getDuration());
			intent.putExtra("musicName", info.getMusicName());
			intent.putExtra("musicLrc", currentLrc);
		} else if (type.equals("com.replayer.action.MUSIC_DESKTOP_CURRENT")) {
			lyricView.seekToTime(playPosition);
			playPosition = mediaPlayer.getCurrentPosition();
			progressBar.setProgress(playPosition);
			intent.putExtra("currentTime", playPosition);
			intent.putExtra("musicName", info.getMusicName());
			intent.putExtra("musicLrc", currentLrc);
			intent.putExtra("countTime", duration);
		} else if (type.equals("com.replayer.action.MUSIC_DESKTOP_FORWARD")) {

		}

	}

	/**
	 * Called from the timer thread. Ticks reach the UI thread only during foreground playback, so
	 * dataStore.tickCount counts only those seconds.
	 */
	private void postStatusUpdate() {
		if (playing && !paused) {
			runOnUiThread(statusRunnable);
		}
	}

	/**
	 * Loads backgroundNames[position] from the current server, then advances position. Valid
	 * positions are 0 to length-1; anything above is reset to 0 first. With 5 names the loads go
	 * 0, 1, 2, 3, 4, 0, and so on.
	 */
	void showBackgroundImage() {
		// isMenuBannerDisabled returns false, so only low memory blocks loading;
		// AppExtend.lowMemory is set by an out-of-memory failure below and stays set, stopping all
		// later loads.
		if (isMenuBannerDisabled() || AppExtend.lowMemory) {
			return;
		}
		String bgImageUrl = "";
		if (dataStore.position >= backgroundNames.length
				|| dataStore.position < 0) {
			dataStore.position = 0;
		}
		final String imageName = backgroundNames[dataStore.position];
		bgImageUrl = dataStore.server.getServerURL() + "playerbgimages/"
				+ imageName.trim() + ".jpg";
		Log.i("playerbgimage", bgImageUrl);
		ImageLoader.getInstance().loadImage(bgImageUrl, displayOptions,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						loadingView = view;
					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
						if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
							AppExtend.lowMemory = true;
							Crashlytics.log(getPackageName() + " onLowMemory");
						}
						// Names are appended without a separator, so two failures read
						// "a.jpgb.jpg".
						failedImages = failedImages + imageName + ".jpg";
					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						BitmapDrawable bitmapDrawable = new BitmapDrawable(
								getResources(), loadedImage);
						fadeInBackground(bitmapDrawable);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.e("tag", "onLoadingCancelled");
					}
				});
		// The index advances right after the load starts, whatever its outcome, which is why
		// shownImagePosition looks one back.
		if (dataStore.position >= backgroundNames.length - 1) {
			dataStore.position = 0;
		} else {
			dataStore.position = dataStore.position + 1;
		}
	}

	/**
	 * Fades the current image out, swaps in the new drawable when that ends, then fades in;
	 * fill-after keeps the faded-in state.
	 */
	private void fadeInBackground(final Drawable drawable) {
		final Animation animationFadeOut = AnimationUtils.loadAnimation(this,
				R.anim.fadeout);
		final Animation animationFadeIn = AnimationUtils.loadAnimation(this,
				R.anim.fadein);
		animationFadeIn.setFillEnabled(true);
		animationFadeIn.setFillAfter(true);
		animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				backgroundImage.setImageDrawable(drawable);
				backgroundImage.startAnimation(animationFadeIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		backgroundImage.startAnimation(animationFadeOut);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media
	 * .MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts at once; with an empty playlist the audio plays but none of the state below is
		// updated.
		mp.start();
		if (dataStore.localSongs.size() == 0) {
			return;
		}
		if (songIndex >= dataStore.localSongs.size()) {
			songIndex = 0;
		}
		statusText.setText("");
		playerState = PlayerState.PlayStatus.PLAYING;
		duration = mp.getDuration();
		musicInfo.setDuration((int) duration);

		// Runs after duration is set because the duration-based lyric search sends the length in
		// seconds.
		startLyricSearch(musicInfo);
		if (lyricView != null && mp != null) {
			try {
				lyricView.seekToTime(mp.getCurrentPosition());
			} catch (Exception ex) {
			}
		}

		if (mp != null && !mp.isPlaying()) {
			playButton.setImageResource(R.drawable.ic_pause_black_36dp);
			this.playing = false;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The timer is created only if none exists yet.
		if (playbackTimer == null) {
			this.startProgressTimer();
		}
		this.playing = true;
		downloadingSong = false;

		// Reset first; the thread below turns it back on if the song is among the favourites.
		setFavoriteState(false);

		if (currentSong != null && currentSong.getFileName() != "") {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Off the main thread, a remote song's play count is raised and history gains
					// it once, matched by file name, so a song already there goes from 3 plays to
					// 4 instead of being added again. A favourite is then marked and downloaded if
					// its file is missing.
					dataStore.downloadedSongs = new Song().getHistoryList();

					if (!dataStore.isLogged && currentSong != null) {
						currentSong.setPlayCount(currentSong.getPlayCount() + 1);
						// save play history
						boolean exists = false;
						for (int i = 0; i < dataStore.downloadedSongs.size(); i++) {
							Song historySong = dataStore.downloadedSongs.get(i);
							if (historySong.getFileName() == null || currentSong.getFileName() == null) {
								continue;
							}
							if (historySong.getFileName().equals(currentSong.getFileName())) {
								historySong.setPlayCount(historySong.getPlayCount() + 1);
								exists = true;
								break;
							}
						}
						if (!exists) {
							dataStore.downloadedSongs.add(Song.withAppName(currentSong));
						}
						AppHelper.savePlayHistory();
					}

					for (int i = 0; i < dataStore.queue.size(); i++) {
						Song favoriteSong = dataStore.queue.get(i);
						if (currentSong.getFileName().equals(
								favoriteSong.getFileName())) {
							setFavoriteState(true);
							currentSong.setFavType(2);
							if (!AppHelper.fileExists(favoriteSong.getFileName())) {
								startSongDownload();
							}
							break;
						}
					}
				}
			};
			new Thread(runnable).start();
			// Play services are checked only when all three hold: the package is not chinastore,
			// the China banner has failed at least once, and dataStore.timeZoneId is not
			// "Asia/Shanghai".
			if (!getPackageName().contains("chinastore")) {
				if ((adFailCount >= 1 && !dataStore.timeZoneId
						.equals("Asia/Shanghai"))) {
					checkPlayServices();
				}
			}

			// News sources always show the lyric text view.
			String app = currentSong.getApp();
			if (app.toLowerCase().contains("news")) {
				if (lyricText.getVisibility() == View.GONE) {
					lyricText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * downloadingSong serves as the in-flight flag for song downloads, so a second call returns while
	 * one is running. downloadSongFile clears it after a finished download or an exception.
	 * onSuccess and onFailure also clear it for other request types. Offline mode never downloads.
	 */
	private void startSongDownload() {
		if (dataStore.isOffline) {
			return;
		}

		if (downloadingSong) {
			return;
		}
		downloadingSong = true;
		downloadAttempts = 0;
		// downloadAndPlay stores these two values in downloadOffset and downloadLength; the
		// download itself fetches the whole resource at playUrl.
		downloadAndPlay(playUrl, 5208, 216);
	}

	/**
	 * Runs downloadSongFile on a new thread; nothing here touches playback.
	 */
	public void downloadAndPlay(final String url, final long offset,
			final long length) {
		this.downloadOffset = offset;
		this.downloadLength = length;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				downloadSongFile(url);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Downloads to a temp file named from the URL's Base64 form plus ".dat", then renames it to
	 * the song's name in the app data folder. Nothing is fetched when either file already exists.
	 */
	public void downloadSongFile(String songUrl) {
		try {

			String songPath = AppHelper.getAppDataDir()
					+ currentSong.getFileName();
			File songFile = new File(songPath);

			String tempName = Base64.encodeToString(songUrl.getBytes(), Base64.DEFAULT).replaceAll("\n", "");
			tempFile = new File(AppHelper.getAppDataDir(), tempName + ".dat");
			if (!tempFile.exists() && !songFile.exists()) {

				URL url = new URL(songUrl);
				URLConnection connection = url.openConnection();
				connection.connect();

				InputStream input = connection.getInputStream();
				// A null stream is only logged. The read below then throws, and the generic catch
				// clears downloadingSong.
				if (input == null) {
					Log.e(getClass().getName(),
							"Unable to create InputStream for mediaUrl:" + songUrl);
				}
				FileOutputStream out = new FileOutputStream(tempFile);
				// Copies in 16 KB reads; downloadedKilobytes counts thousands of bytes, so 2500000
				// bytes read give 2500.
				byte[] buf = new byte[16384];
				int total = 0;
				while (true) {
					int numread = input.read(buf);
					if (numread <= 0)
						break;
					out.write(buf, 0, numread);
					total += numread;
					downloadedKilobytes = (total / 1000);
				}

				input.close();
				out.close();
				tempFile.renameTo(songFile);
				downloadingSong = false;
			}
		} catch (IOException e) {
			// a part left behind would stop every later download of this song
			tempFile.delete();
			downloadingSong = false;
		} catch (Exception e) {
			downloadingSong = false;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(
	 * android.media.MediaPlayer, int)
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Shows the buffered percent; at 100 the text is cleared.
		statusText.setText(String.valueOf(percent) + "%");
		if (percent == 100) {
			statusText.setText("");
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.
	 * MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// bindViews sets its own anonymous error listener on the player, so that listener, not
		// this method, handles errors of the player it creates.
		mp.reset();
		playerState = PlayerState.PlayStatus.STOPPED;
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Method is used to call all user interface variable
	 */
	private void bindViews() {
		playButton = (ImageView) findViewById(R.id.btnPlay);
		nextButton = (ImageView) findViewById(R.id.btnNext);
		previousButton = (ImageView) findViewById(R.id.btnPrevious);
		playlistButton = (ImageView) findViewById(R.id.btnPlaylist);
		repeatButton = (ImageView) findViewById(R.id.btnRepeat);
		progressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songTitleText = (TextView) findViewById(R.id.songTitle);
		currentTimeText = (TextView) findViewById(R.id.songCurrentDurationLabel);
		totalTimeText = (TextView) findViewById(R.id.songTotalDurationLabel);

		// Mediaplayer
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(false);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		// Skips to the next song on page 3. Otherwise it switches to a random server among entries
		// 0 to 7, rolling once more if it matches the current one, and retries: with errorCount 0
		// or 1 the same song plays again and the count rises; at 2 each further error skips to the
		// next song until onCompletion resets the count.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp,
								   int what, int extra) {
				Log.i("Failed to Play", playUrl);
				if (dataStore.currentPage == 3) {
					playNextSong();
					return false;
				}

				if (currentSong == null || currentSong.getFileName() == null) {
					Log.i(TAG, "setOnErrorListener null error");
					return false;
				}

				final Bundle bundle = new Bundle();
				String serverUrl = dataStore.server.getServerURL();
				serverUrl = serverUrl.replace("http://", "")
						.replace("www.", "").replace("/", "");
				String msg = currentSong.getFileName() + "-"
						+ currentSong.getApp() + "-" + dataStore.timeZoneId + "-"
						+ serverUrl;
				bundle.putString("Info", msg);
				statusText.setText(R.string.buffering);

				Random r = new Random();
				int index = r.nextInt(8);
				ServerEntity pickedServer = ServerEntity
						.getServerList(PlayerActivity.this).get(index);
				// use next server
				if (pickedServer.getServerURL().equals(
						dataStore.server.getServerURL())) {
					index = r.nextInt(8);
					pickedServer = ServerEntity
							.getServerList(PlayerActivity.this).get(index);
				}
				dataStore.server = pickedServer;
				if (errorCount == 2) {
					playNextSong();
				} else {
					if (errorCount < 5) {
						Log.e("Error_Normal", msg);
						analytics.logEvent("Error_Normal", bundle);
						playSongAt(songIndex);
						errorCount++;
					} else {
						Log.e("Error_Serious", msg);
						analytics.logEvent("Error_Serious", bundle);
						statusText.setText(R.string.text_reopenOrFeedback);
						errorCount = 0;
						playNextSong();
					}
				}
				return false;
			}
		});
		timeFormatter = new SystemUtils();
		progressBar.setOnSeekBarChangeListener(this);

		mediaPlayer
				.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Works with onStopTrackingTouch, which sets seekPending and stops
						// scrolling: after a user seek or on a local file, scrolling resumes here
						// once the seek lands; otherwise the lyric view is only moved to the new
						// position.
						if (!preparedFromLocal && !seekPending) { // loading from server
							lyricView.seekToTime(mp.getCurrentPosition());
						} else {
							seekPending = false;
							lyricView.startScrolling();
							lyricView.seekToTime(mp.getCurrentPosition());
							sendPlayerBroadcast("com.replayer.action.MUSIC_RESUME", songIndex);
						}
					}
				});

		// Starting may show an interstitial first; pausing happens immediately.
		playButton.setOnClickListener((view) -> {
			if (!playing) {
				InterstitialUtils.getInstance().show(() -> togglePlayback());
			} else {
				togglePlayback();
			}
		});

		nextButton.setOnClickListener((view) -> InterstitialUtils.getInstance().show(() -> playNextSong()));

		// Steps back one song and wraps from the first to the last: at index 0 with 40 songs it
		// plays 39.
		previousButton.setOnClickListener((view) -> {
			statusText.setText("");
			userSkipped = true;
			repeatCount = 0;
			if (songIndex > 0) {
				songIndex = songIndex - 1;
			} else {
				songIndex = dataStore.localSongs.size() - 1;
			}
			playSongAt(songIndex);
		});

		// The press count is saved to preferences, with loopCount holding the value before this
		// press. Each press moves loopMode 0 to 1 to 2 and back to 0, and sets singleLoop and
		// shuffleMode to match.
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				AppHelper helper = new AppHelper(PlayerActivity.this, PlayerActivity.this);
				int loopTimes = helper.getInt2(SettingKeys.loopButtonKey);
				loopCount = loopTimes;
				helper.putInt(SettingKeys.loopButtonKey, loopTimes + 1);
				if (loopMode == 0) {
					loopMode = 1;
					singleLoop = true;
					Toast.makeText(
							getApplicationContext(),
							SystemUtils.getLocalizedString(R.string.text_singleloopisturnedon,
									PlayerActivity.this), Toast.LENGTH_SHORT).show();
					shuffleMode = false;
					repeatButton.setImageResource(R.drawable.ic_repeat_one_black_36dp);
					bundle.putString("Mode", "Single Loop");

				} else if (loopMode == 1) {
					loopMode = 2;
					singleLoop = false;
					Toast.makeText(
							getApplicationContext(),
							SystemUtils.getLocalizedString(R.string.text_shuttleturnedon,
									PlayerActivity.this), Toast.LENGTH_SHORT).show();
					repeatButton.setImageResource(R.drawable.ic_shuffle_black_36dp);
					shuffleMode = true;
					bundle.putString("Mode", "Shuttle Loop");
				} else {
					loopMode = 0;
					Toast.makeText(
							getApplicationContext(),
							SystemUtils.getLocalizedString(R.string.text_loopisturnedon,
									PlayerActivity.this), Toast.LENGTH_SHORT).show();
					repeatButton.setImageResource(R.drawable.ic_loop_black_36dp);
					shuffleMode = false;
					bundle.putString("Mode", "Loop All");
				}
				analytics.logEvent("Loop_Mode", bundle);
			}

		});

		playlistButton.setOnClickListener((view) -> {
			InterstitialUtils.getInstance().show(() -> openPlayList());
		});
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Pauses and gives up focus when playing. Otherwise it needs a player, re-requests focus
	 * (abandoning first) and only when granted starts the player, syncs the lyric view, keeps the
	 * screen on and restarts the timer and progress loop. An exception during start is only
	 * logged.
	 */
	void togglePlayback() {
		Date now = new Date();
		long minuteDiff = AppHelper.diffMinutes(preferenceHelper.getFirstRunDate(),
				now);

		if (playing) {
			audioManager.abandonAudioFocus(afChangeListener);
			pausePlayback();
		} else {
			if (mediaPlayer == null) {
				return;
			}
			audioManager.abandonAudioFocus(afChangeListener);
			int result = audioManager.requestAudioFocus(
					afChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				// could not get audio focus.
				return;
			} else {
				if (!this.playing) {
					try {
						mediaPlayer.start();
						getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						lyricView.seekToTime(mediaPlayer
								.getCurrentPosition());
						lyricView.startScrolling();
						sendPlayerBroadcast("com.replayer.action.MUSIC_RESUME", songIndex);

						this.playing = true;
						playButton.setImageResource(R.drawable.ic_pause_black_36dp);
						startProgressTimer();
						statusText.setText("");
						statusText2.setText("");
						scheduleProgressUpdate();
					} catch (Exception ex) {
						Log.i(logTag, ex.toString());
					}

				}
				Random random = new Random();
				int offset = 0;
				int fly = random.nextInt(9) + offset;
			}
		}
	}

	/**
	 * Advances while the list is loading and the index is short of the last song, or while
	 * songIndex is below songCount; loopMode 2 picks a random index instead. An index equal to the
	 * size is wrapped to 0 by playSong, so with 40 songs index 39 moves to 40 and plays 0.
	 */
	void playNextSong() {
		this.playing = false;
		repeatCount = 0;
		userSkipped = true;
		statusText.setText("");
		if ((dataStore.isLoading && songIndex < (dataStore.localSongs.size() - 1))
				|| songIndex < dataStore.songCount) {
			songIndex++;
			if (loopMode == 2) {
				Random rand = new Random();
				songIndex = rand.nextInt(dataStore.localSongs.size());
			}
		} else if (songIndex >= dataStore.songCount - 1) {
			// At the end of the list the player pauses and the index goes back to 0, yet
			// playSongAt(0) below still runs and prepares the first song.
			mediaPlayer.pause();
			playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
			float listPageCount = dataStore.listPageCount;
			songIndex = 0;
			onPlaybackStopped();
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			songIndex = 0;
		}
		playSongAt(songIndex);

	}

	/**
	 * Starts a track, and only after audio focus is granted. A non-null url is the URL to play;
	 * otherwise the song comes from songIndex and its URL is built. Every exception is logged to
	 * Crashlytics and may leave the player reset.
	 */
	public void playSong(int songIndex, String url) {
		// Focus is abandoned before being requested, so the request registers afChangeListener
		// afresh.
		this.audioManager.abandonAudioFocus(afChangeListener);
		int result = this.audioManager.requestAudioFocus(this.afChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			return;
		}
		try {
			// An empty playlist is read from the local playlist file; still empty means nothing to
			// play.
			if (dataStore.localSongs.size() == 0) {
				dataStore.localSongs = new PlaylistRequest().readLocalPlaylist(this);
				if (dataStore.localSongs.size() == 0) {
					return;
				}
			}
			// A URL shorter than 3 characters counts as none. If dataStore.currentSong names the
			// song already loaded the call returns; otherwise the song comes from
			// dataStore.currentSong, else from songIndex: 0 or below picks a random start after
			// day 0 (0 to size-11 on page 0), and an index past the end wraps to 0.
			if (url == null || url.length() < 3) {
				if ((currentSong != null) && (dataStore.currentSong != null)
						&& dataStore.currentSong.getFileName().equals(currentSong.getFileName())) {
					return;
				}
				if (dataStore.currentSong != null) {
					currentSong = dataStore.currentSong;
				} else if (songIndex <= 0) {
					int startIndex = 0;
					if (installDays != 0) {
						Random random = new Random();
						if (dataStore.currentPage == 0) {
							startIndex = random.nextInt(dataStore.localSongs.size() - 10);
						} else {
							startIndex = random.nextInt(dataStore.localSongs
									.size());
						}
					}
					if (startIndex < 0) {
						startIndex = 0;
					}
					currentSong = dataStore.localSongs.get(startIndex);
					songIndex = startIndex;
				} else if (songIndex < dataStore.localSongs.size()) {
					currentSong = this.dataStore.localSongs.get(songIndex);
				} else if (songIndex >= dataStore.localSongs.size()) {
					songIndex = 0;
					currentSong = dataStore.localSongs.get(songIndex);
				}
				dataStore.playingIndex = songIndex;
				this.songIndex = songIndex;
			}
			if (dataStore.localSongs.size() == 0) {
				playing = false;
				return;
			}
			// PREPARING is set before the reset so the completion callback ignores this switch.
			playerState = PlayerState.PlayStatus.PREPARING;
			mediaPlayer.reset();
			String fileName = currentSong.getFileName();
			String appName = currentSong.getApp();
			if (appName == null || appName.equals("")) {
				appName = dataStore.defaultSource;
			}
			// A given URL is used as is; otherwise news sources come from a fixed host and
			// everything else from the current server.
			if (url != null) {
				playUrl = url;
			} else {
				if (appName.toLowerCase().contains("news")) {
					playUrl = "http://cdn.player-files.example/Product/app/" + appName + "/mp3/" + fileName;
				} else {
					playUrl = dataStore.server.getServerURL() + "Product/app/" + appName + "/mp3/" + fileName;
				}
			}
			Log.i(TAG, playUrl);
			// A logged song or a path containing "storage/" plays from that path; a downloaded
			// file plays from the app data folder, falling back to the URL if that fails. Only
			// when no file exists and the network is up is the URL streamed; offline without a
			// file nothing is prepared, though the title below still changes.
			if (dataStore.isLogged || fileName.contains("storage/")) {
				try {
					mediaPlayer.setDataSource(fileName);
					preparedFromLocal = true;
					mediaPlayer.prepareAsync();
				} catch (Exception ex) {
					statusText.setText(SystemUtils.getLocalizedString(
							R.string.InvalidMusicFile, PlayerActivity.this));
					Bundle bundle = new Bundle();
					analytics.logEvent("error_playLocal", bundle);
					return;
				}
			} else {
				if (AppHelper.fileExists(fileName)) {
					preparedFromLocal = true;
					try {
						mediaPlayer.setDataSource(AppHelper.getAppDataDir() + fileName);
					} catch (Exception ex) {
						mediaPlayer.setDataSource(playUrl);
						statusText.setText(getString(R.string.buffering) + "...");
					}
					mediaPlayer.prepareAsync();
				} else if (preferenceHelper.isNetworkAvailable()) {
					preparedFromLocal = false;
					try {
						statusText.setText(getString(R.string.buffering) + "...");
						mediaPlayer.setDataSource(playUrl);
						mediaPlayer.prepareAsync();
					} catch (Exception ex) {
						Bundle bundle = new Bundle();
						bundle.putString("mp3_url", fileName);
						analytics.logEvent("error_playOnline", bundle);
					}
				}
			}

			// Titles may carry extra parts after "|"; only the first is shown.
			String title = currentSong.getTitle().split("\\|")[0];
			songTitleText.setText(title);
			currentLrc = null;

			musicInfo.setMusicName(currentSong.getTitle());
			// The path given to the ringtone editor matches the source chosen above.
			if (dataStore.isLogged || fileName.contains("storage/")) {
				musicInfo.setMusicPath(currentSong.getFileName());
			} else {
				musicInfo.setMusicPath(AppHelper.getAppDataDir() + currentSong.getFileName());
			}
			musicInfo.setLrc(currentSong.getLRC());
		} catch (IllegalArgumentException e) {
			Crashlytics.log(Log.ERROR, "playSong(int songIndex)", e.getMessage());
		} catch (IllegalStateException e) {
			Crashlytics.log(Log.ERROR, "playSong(int songIndex)", e.getMessage());
		} catch (IOException e) {
			Crashlytics.log(Log.ERROR, "playSong(int songIndex)", e.getMessage());
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "playSong(int songIndex)", e.getMessage());
		}
	}

	/**
	 * Plays by index; the null URL makes playSong look up the song.
	 */
	public void playSongAt(int songIndex) {
		playSong(songIndex, null);
	}

	/**
	 * The first run comes 1 s later, then progressRunnable reposts itself; the seek bar callbacks
	 * remove pending runs while the user drags.
	 */
	public void scheduleProgressUpdate() {
		handler.postDelayed(progressRunnable, 1000);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		handler.removeCallbacks(progressRunnable);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		handler.removeCallbacks(progressRunnable);
		int seekTarget = seekBar.getProgress();
		try {
			mediaPlayer.seekTo(seekTarget);
		} catch (IllegalStateException ex) {
		}
		// seekPending is set after seekTo, so the branch below always stops scrolling and
		// broadcasts a pause until onSeekComplete restarts scrolling.
		seekPending = true;
		if (!preparedFromLocal && !seekPending) { // loading from server
		} else {
			lyricView.stopScrolling();
			sendPlayerBroadcast("com.replayer.action.MUSIC_PAUSE", songIndex);
		}

		scheduleProgressUpdate();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Ignored between playSong's reset and onPrepared, while playerState is PREPARING.
		if (playerState == PlayerState.PlayStatus.PREPARING) {
			return;
		}

		errorCount = 0;
		// Each finished track resets the error count and retries a missing banner.
		loadAdBanner();
		// At the last index the index drops to -1 unless repeating one song, so the increment
		// branch continues at 0: with 40 songs, index 39 becomes -1 and then 0.
		if (!singleLoop && songIndex >= dataStore.localSongs.size() - 1) {
			songIndex = -1;
		}
		if (singleLoop) {
			playSongAt(songIndex);
		} else if (shuffleMode) {
			int max = 50;
			Random random = new Random();
			if (installDays > 1) {
				max = dataStore.localSongs.size();
			}
			if (max < 1) {
				max = 1;
			}
			// nextInt(max + 1) gives 0 to max inclusive. On the first days that is 0 to 50, and
			// later 0 to size. An index equal to size is wrapped to 0 by playSong.
			songIndex = random.nextInt(max + 1 - 0) + 0;
			playSongAt(songIndex);
		} else if (playing && songIndex < dataStore.songCount - 1) {
			// Reached only while playing with the index below songCount-1. Otherwise an index at
			// or past songCount-1 stops the player, and anything else jumps to a random index from
			// 1 to 50, which playSong wraps to 0 when past the end.
			songIndex++;
			playSongAt(songIndex);
		} else if (songIndex >= dataStore.songCount - 1) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
			playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
			float listPageCount = dataStore.listPageCount;
			playing = false;
		} else {
			Random random = new Random();
			songIndex = random.nextInt(50) + 1;
			playSongAt(songIndex);
		}
	}

	/**
	 * Releases the player, stops the status timer, and tears down ads, the media helper, the
	 * visualizer and the connectivity receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.activityAlive = false;
		mediaPlayer.release();
		if (playbackTimer != null) {
			playbackTimer.cancel();
		}

		if (adBanner != null) {
			adBanner.destroy();
		}
		adBanner = null;

		if (mediaHelper != null) {
			mediaHelper.dispose();
		}
		mediaHelper = null;
		if (visualizer != null) {
			visualizer.setEnabled(false);
		}

		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}

		if (rewardedAd != null) {
			rewardedAd.destroy(this);
		}

	}

	/**
	 * Opens at most one dialog at a time through dataStore.isRunning, which stays set until the
	 * cancel button or a later timeout tick in statusRunnable clears it. Buttons are added only
	 * for the review message.
	 */
	void showReviewDialog(String title, String content) {
		if (dataStore.isRunning) {
			return;
		}
		dataStore.isRunning = true;
		dataStore.isDownloading = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
			builder = new AlertDialog.Builder(this, R.style.AlertTheme);
		}

		builder.setTitle(title);
		builder.setMessage(content);
		builder.setCancelable(true);
		if (content.equals(SystemUtils.getLocalizedString(R.string.text_gotoreview, this))) {
			builder.setNegativeButton(
					SystemUtils.getLocalizedString(R.string.text_button_cancel, this),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dataStore.isDownloading = false;
							dataStore.isRunning = false;
						}
					});
			builder.setNeutralButton(SystemUtils.getLocalizedString(R.string.five_star, this),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							rateApp();
							analytics.logEvent("FiveStar", null);
						}
					});
			builder.setPositiveButton(
					SystemUtils.getLocalizedString(R.string.text_rate, this),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							rateApp();
						}
					});
		}

		if (!isFinishing()) {
			builder.create().show();
		}
	}

	public void readAdFlag() {
		boolean result = dataStore.isLoading;
	}

	/**
	 * Builds a banner only when none exists; outside the chinastore package, five failed rounds
	 * switch to the Facebook banner. A failure here nulls adBanner and tries loadChinaBanner at
	 * once, whose own failure raises adFailCount.
	 */
	void loadAdBanner() {
		if (adBanner != null) {
			return;
		}

		if (!getPackageName().contains("chinastore") && adFailCount >= 5) {
			loadFacebookBanner();
			analytics.logEvent("FB_Banner_Request", null);
			return;
		}

		adBanner = new AdView(this);
		adBanner.setAdSize(AdSize.SMART_BANNER);
		if (appConfig.getAdmobId().equals("")
				|| appConfig.getAdmobId().equals("")) {
			// An empty configured ID falls back to a fixed unit ID.
			adBanner.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		} else {
			adBanner.setAdUnitId(appConfig.getAdmobId());
		}
		Log.i(logTag, "Admob ID:" + appConfig.getAdmobId());
		bannerContainer.removeAllViews();
		// Clearing this lets loadFacebookBanner create a new banner later.
		facebookAdView = null;
		if (adBanner != null) {
			bannerContainer.addView(adBanner);
		}

		AdRequest request = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("EF22387FB9D903D3BF27BE6173E7A451")
				.addTestDevice("DADE2D954E266F192376CDE7ECD52022")
				.addTestDevice("121721F23389546799C7E4A8CA0BC4D9")
				.addTestDevice("FE9EE2A41AE61328FB5ABDCFF0BD9713")
				.addTestDevice("B2646A4F8A7EEE10D258CBC9A4F25A3B")
				.addTestDevice("C35C28704A0AA0C703E0478FB225F0AA")
				.addTestDevice("3228DE8FA538AEDE776DA3F8356D328D")
				.addTestDevice("91615B24266D12F7B476D2F7F9BE6F2B").build();

		adBanner.loadAd(request);
		adBanner.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.i(logTag, "on Banner AdLoaded");
				bannerContainer.setVisibility(View.VISIBLE);
				bannerContainer.bringToFront();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				String message = String.format("onAdFailedToLoad (%s)",
						getErrorReason(errorCode));
				Log.i(logTag, message);
				adBanner = null;
				loadChinaBanner();
			}
		});
	}

	/**
	 * Second banner with a fixed unit ID, tried after the first fails. Its failure hides the
	 * container and raises adFailCount; the next try comes from a later tick, a completion or the
	 * receiver.
	 */
	void loadChinaBanner() {
		if (adBanner != null) {
			return;
		}

		adBanner = new AdView(this);
		adBanner.setAdSize(AdSize.SMART_BANNER);
		adBanner.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
		bannerContainer.removeAllViews();
		facebookAdView = null;
		if (adBanner != null) {
			bannerContainer.addView(adBanner);
		}

		AdRequest request = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("EF22387FB9D903D3BF27BE6173E7A451")
				.addTestDevice("DADE2D954E266F192376CDE7ECD52022")
				.addTestDevice("121721F23389546799C7E4A8CA0BC4D9")
				.addTestDevice("FE9EE2A41AE61328FB5ABDCFF0BD9713")
				.addTestDevice("B2646A4F8A7EEE10D258CBC9A4F25A3B")
				.addTestDevice("C35C28704A0AA0C703E0478FB225F0AA")
				.addTestDevice("91615B24266D12F7B476D2F7F9BE6F2B").build();

		adBanner.loadAd(request);
		adBanner.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.i(logTag, "on China Banner AdLoaded");
				bannerContainer.setVisibility(View.VISIBLE);
				bannerContainer.bringToFront();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				String message = String.format("onAdFailedToLoad (%s)",
						getErrorReason(errorCode));
				Log.i(logTag, message);
				adBanner = null;
				bannerContainer.setVisibility(View.GONE);
				adFailCount++;
			}
		});
	}


	/**
	 * Created once until it fails. An error or a load both reset adFailCount, so the next
	 * loadAdBanner goes back to the first banner.
	 */
	public void loadFacebookBanner() {
		if (facebookAdView != null) {
			return;
		}

		facebookAdView = new com.facebook.ads.AdView(this,
				appConfig.getFbBannerId(), com.facebook.ads.AdSize.BANNER_HEIGHT_50);

		bannerContainer.removeAllViews();
		if (facebookAdView != null) {
			bannerContainer.addView(facebookAdView);
		}
		facebookAdView.setAdListener(new com.facebook.ads.AdListener() {
			@Override
			public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
				if (Debug.isDebuggerConnected()) {
					Toast.makeText(PlayerActivity.this, "Error: " + adError.getErrorMessage(),
							Toast.LENGTH_LONG).show();
				}
				facebookAdView = null;
				bannerContainer.setVisibility(View.GONE);
				adFailCount = 0;
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				if (Debug.isDebuggerConnected()) {
					Toast.makeText(PlayerActivity.this, "Ad loaded!",
							Toast.LENGTH_LONG).show();
				}
				bannerContainer.setVisibility(View.VISIBLE);
				bannerContainer.bringToFront();
				Bundle params = new Bundle();
				analytics.logEvent("FB_Banner_Showed", params);
				adFailCount = 0;
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {

			}

			@Override
			public void onLoggingImpression(com.facebook.ads.Ad ad) {
				if (Debug.isDebuggerConnected()) {
					Toast.makeText(PlayerActivity.this, "Impression logged!",
							Toast.LENGTH_LONG).show();
				}
			}

		});
		facebookAdView.loadAd();
	}

	/**
	 * Volume keys go to the default handling; every other key is consumed. Back opens the exit
	 * dialog through InterstitialUtils: choice 0 or 1 (2 in 3) uses one message, 2 the other, and
	 * the choice also picks the neutral button's target.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Random r = new Random();
				int choice = r.nextInt(3);
				if (choice < 2) {
					InterstitialUtils.getInstance().show(() -> showExitDialog(SystemUtils.getLocalizedString(R.string.exitmsg_molintube, PlayerActivity.this), choice));
				} else {
					InterstitialUtils.getInstance().show(() -> showExitDialog(SystemUtils.getLocalizedString(R.string.text_exitmessage, PlayerActivity.this), choice));
				}
			}
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Confirming kills the process. The neutral store button appears only with the exit-recommend
	 * flag and a network, and opens the recommended app for choice 0 or 1, related apps for 2.
	 */
	void showExitDialog(String message, int choice) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
			builder = new AlertDialog.Builder(this,	R.style.AlertTheme);
		}

		builder.setMessage(message);
		builder.setTitle(SystemUtils.getLocalizedString(R.string.text_confirmexit, PlayerActivity.this)
				+ getString(R.string.text_questionmark));
		builder.setPositiveButton(
				SystemUtils.getLocalizedString(
						R.string.text_confirmexit,
						PlayerActivity.this),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activityAlive = false;
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});

		if (dataStore.versionInfo.isExitRecommand() && preferenceHelper.isNetworkAvailable()) {
			builder.setNeutralButton(SystemUtils.getLocalizedString(R.string.text_toseeinstore, PlayerActivity.this),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							if (choice < 2) {
								openRecommendedApp();
							} else {
								openRelatedApps();
							}
							analytics.logEvent("Exit_GoToSee", null);
						}
					});
		}
		builder.setNegativeButton(SystemUtils.getLocalizedString(R.string.text_button_cancel, PlayerActivity.this),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * An empty playlist is reloaded here, and songCount is set to its size. playNextSong and
	 * onCompletion use songCount as the list length.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(logTag, "onResume");
		if (dataStore == null) {
			Log.i(logTag, "onResume 1");
		}
		if (dataStore.localSongs == null || dataStore.localSongs.size() == 0) {
			Log.i(logTag, "onResume 2");
			dataStore.localSongs = new PlaylistRequest()
					.readLocalPlaylist(this);
			dataStore.songCount = (dataStore.localSongs.size());
		}
		paused = false;
		Log.i(logTag, "onResume 3");
		// The displayed-lyric list is read on each resume and emptied once it holds more than 300
		// comma-separated entries, so 301 entries become "".
		dataStore.displayedLrcs = AppHelper.readAppFile("displayedLRCs");
		String[] displayLyric = dataStore.displayedLrcs.split(",");
		if (displayLyric.length > 300) {
			dataStore.displayedLrcs = "";
		}
		Log.i(logTag, "onResume 4");

		if (adBanner != null) {
			adBanner.resume();
		}

		Log.i(logTag, "endResume");
		// Pairs with decrementCounter in onPause.
		AppExtend.incrementCounter();

		wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		int updateBackgroundImageInterval = 1500;
		if (dataStore.tickCount > 30) {
			updateBackgroundImageInterval = 50;
		}
		if (wifiManager.isWifiEnabled()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, updateBackgroundImageInterval);
		}

		Intent intent = getIntent();
		// A songIndex extra from the starting intent plays once: it is then set to -1 so a later
		// resume does not replay it, and dataStore.currentSong is cleared after playSong has used
		// it.
		int position = intent.getIntExtra("songIndex", -1);
		if (position != -1) {
			playSongAt(position);
			intent.putExtra("songIndex", -1);
			dataStore.currentSong = null;
		}
		// The support link appears after day 0 once there are more than 3 favourites or 18 history
		// songs; a signed-in user gets a personal link.
		if (installDays > 0) {
			if (dataStore.queue.size() > 3
					|| dataStore.downloadedSongs.size() > 18) {
				baseUrl = "http://www.player-home.example";
				String url = baseUrl;
				if (dataStore.user.getID() != 0) {
					url = "http://www.player-users.example/?U="
							+ dataStore.user.getEmail().split("@")[0];
				}
				supportText.setText(Html.fromHtml("<a href='" + url
						+ "'>" + baseUrl + "</a>"));
			}
		}
		// While the today row holds fewer than 5 titles the menu is rebuilt; in the first 15
		// minutes after the first run the recommend entry is also switched off.
		if (menuItems.length > 2 && menuItems[2].length < 5) {
			Date now = new Date();
			Date inappUpgradeDate = preferenceHelper.getFirstRunDate();
			long diffMinutes = AppHelper
					.diffMinutes(inappUpgradeDate, now);
			if (diffMinutes < 15) {
				dataStore.versionInfo.setShowRecommand(false);
			}
			refreshMoreMenuItems();
		}
		hideSystemUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissMorePopup();
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissMorePopup();
		// The plain lyric text is hidden on leaving unless shown by default; paused stops status
		// ticks and background rotation.
		if (!appConfig.isDefaultShowLrc()) {
			lyricText.setVisibility(View.GONE);
		}

		AppExtend.decrementCounter();
		paused = true;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * "forceupdate" shows a dialog that cannot be cancelled: updating opens updateUrl, stops
	 * BackgroundService and kills the process. "newversion" offers the store page and can be
	 * declined; other types show nothing.
	 */
	void showUpdateDialog(String updateType) {
		if (updateType == "forceupdate") {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Uri uri = Uri.parse(updateUrl);
							Intent updateIntent = new Intent(Intent.ACTION_VIEW,
									uri);
							startActivity(updateIntent);
							stopService(new Intent(PlayerActivity.this,
									BackgroundService.class));
							android.os.Process
									.killProcess(android.os.Process.myPid());
							break;

						default:
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.AlertTheme);
			if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
				builder = new AlertDialog.Builder(this,
						R.style.CustomDialog);
			}

			builder.setCancelable(false);
			builder.setMessage(R.string.datedversion)
					.setPositiveButton(R.string.update, dialogClickListener)
					.show();
		} else {
			if (updateType.equals("newversion")) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Uri uri = Uri.parse("market://details?id="
										+ getPackageName());
								Intent updateIntent = new Intent(
										Intent.ACTION_VIEW, uri);
								startActivity(updateIntent);
								break;
							default:
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
					builder = new AlertDialog.Builder(this,
							R.style.CustomDialog);
				}

				builder.setCancelable(true);
				builder.setMessage(R.string.newversionfound)
						.setPositiveButton(R.string.update,
								dialogClickListener).setNegativeButton("No", null)
						.show();
			}
		}
	}

	/**
	 * Starts immediately and ticks every second on the timer thread; a second call only resets
	 * versionCodeBoxed.
	 */
	private void startProgressTimer() {
		versionCodeBoxed = 0;
		if (playbackTimer != null)
			return;
		playbackTimer = new Timer();
		playbackTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Run on UI thread.
				PlayerActivity.this.postStatusUpdate();
			}
		}, 0, 1000);
	}

	/**
	 * The submenu popup is a third of the screen width, 356 px on a 1080 px screen, and is
	 * focusable only below Lollipop.
	 */
	private void initPopupMenu() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.popupwindow, null);
		popupListView = (ListView) view.findViewById(R.id.popu_listView);
		popupListView.setOnItemClickListener(subMenuClickListener);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int popWidth = (int) (width * 0.33);
		morePopup = new PopupWindow(view, popWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			morePopup.setFocusable(true); // make it focusable only on less
											// and
			// equal to KITKAT
		} else {
			morePopup.setFocusable(false);
		}

	}

	/**
	 * moreListView is found by refreshMoreMenuItems, so the menu does nothing until that has run
	 * once.
	 */
	public void toggleMoreMenu() {
		if (moreListView == null) {
			return;
		}
		if (moreListView.getVisibility() == View.VISIBLE) {
			dismissMorePopup();
		} else {
			moreListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens a store search for the related-app term; a missing store app shows a toast instead.
	 */
	void openRelatedApps() {
		Uri uri;
		uri = Uri.parse("market://search?q=" + dataStore.versionInfo.getRelatedApp());
		Intent intent;
		try {
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "不可用 not available", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A theme result replaces the names, dropping ".jpg", and shows the first one.
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			ThemeEntity theme = (ThemeEntity) data
					.getSerializableExtra("data");
			backgroundNames = theme.images.replace(".jpg", "").split("\\|");

			dataStore.position = 0;
			showBackgroundImage();
		} else {
			// Any other successful result is treated as the ringtone editor: playback resumes if
			// it was playing, and the first saved ringtone rebuilds the menu.
			if (resultCode == Activity.RESULT_OK) {
				Log.i("BackFromRingtome", "Continue playing");
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					boolean isPlaying = bundle.getBoolean("isPlaying");
					if (isPlaying) {
						togglePlayback();
					}

					ringtoneCount = preferenceHelper
							.getInt2(SettingKeys.ringToneCountKey);
					if (ringtoneCount == 1) {
						refreshMoreMenuItems();
					}

				}
			}

		}
	}

	void openWebsite() {
		Uri uri = Uri.parse(baseUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	void openRecommendedApp() {
		Uri uri = Uri.parse("market://search?q=" + dataStore.versionInfo.getRecommandTo());
		Intent intent;
		try {
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "不可用 not available", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * showBackgroundImage advances dataStore.position after starting a load, so the image on
	 * screen is at the previous index. Position 4 gives 3, and position 0 gives the last index.
	 */
	int shownImagePosition() {
		return dataStore.position > 0 ? dataStore.position - 1 : backgroundNames.length - 1;
	}

	/**
	 * The background must hold a BitmapDrawable; with no bitmap nothing is saved.
	 */
	void saveCurrentPhoto() {
		Toast.makeText(
				getApplicationContext(),
				SystemUtils.getLocalizedString(R.string.text_SavingPhoto,
						PlayerActivity.this), Toast.LENGTH_SHORT).show();

		Bitmap bitmapOrg = ((BitmapDrawable) backgroundImage.getDrawable())
				.getBitmap();
		if (bitmapOrg == null) {
			return;
		}
		// Saved as a quality 100 JPEG into the public Downloads folder, named after the image
		// shown.
		File file = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				backgroundNames[shownImagePosition()].trim() + ".jpg");

		try {
			boolean created = file.createNewFile();
			FileOutputStream ostream = new FileOutputStream(file);
			bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
			ostream.close();
			// The media scan makes the saved file visible to other apps.
			MediaScannerConnection
					.scanFile(getApplicationContext(),
							new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									Log.i("ExternalStorage", "Scanned " + path + ":");
									Log.i("ExternalStorage", "-> uri=" + uri);
								}
							});

			Random r = new Random();
			// randomNumber 0 (1 in 5) shows the review prompt after 8 s when not yet prompted
			// outside the chinastore package; otherwise a saved message follows after 1.5 s,
			// possibly behind an interstitial.
			int randomNumber = r.nextInt(5);
			if (randomNumber < 1 && !reviewPrompted
					&& !dataStore.searchKeyword.contains("chinastore")) {
				Handler reviewHandler = new Handler();
				reviewHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showReviewDialog(SystemUtils.getLocalizedString(R.string.title_review, PlayerActivity.this),
								SystemUtils.getLocalizedString(R.string.text_gotoreview, PlayerActivity.this));
					}
				}, 8000);
			} else if (randomNumber < 5) {
				Handler msgHandler = new Handler();
				msgHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						InterstitialUtils.getInstance().show(() -> EntityParser.showTitledIntMessage(null, R.string.SavedPhotoSuccessfully, PlayerActivity.this));
					}
				}, 1500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the review flag that isReviewed reads, then opens the store page; isRunning is set so
	 * no review dialog reopens until statusRunnable clears it.
	 */
	void rateApp() {
		Uri uri;
		dataStore.isDownloading = false;
		preferenceHelper.putInt("review" + dataStore.searchKeyword, 1);
		try {
			Intent intent;
			uri = Uri.parse("market://details?id=" + getPackageName());
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			dataStore.isRunning = true;
		} catch (Exception e) {
			Toast.makeText(this, "不可用 not available", Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onRewardedVideoAdOpened() {
	}

	@Override
	public void onRewardedVideoStarted() {
	}

	@Override
	public void onRewardedVideoAdClosed() {
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
	}

	@Override
	public void onRewardedVideoCompleted() {
	}

	/**
	 * The start date and rewardPoints days go to preferences, which onCreate compares on each
	 * later creation to hide interstitials.
	 */
	@Override
	public void onRewarded(RewardItem reward) {
		preferenceHelper.saveCurrentTime(EntityParser.dateKeyDisableInter);
		preferenceHelper.putInt(EntityParser.dayNoKeyDisableInter, rewardPoints);
		Log.i(TAG, "onRewarded");
		String msg = SystemUtils.getLocalizedString(R.string.text_rewardedmsg, PlayerActivity.this).replace("#", "" + rewardPoints);
		EntityParser.showTitledMessage(SystemUtils.getLocalizedString(R.string.text_Congrat, PlayerActivity.this), msg, PlayerActivity.this);
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		Log.i(TAG, "onRewardedVideoAdFailedToLoad " + errorCode);
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		Log.i(TAG, "onRewardedVideoAdLoaded");
	}

	@Override
	public void onSuccess(Object objectType) {
		// Any result other than a Version result clears downloadingSong.
		if (objectType.equals(RequestType.Version)) {
			checkAppVersion();
			// configLoaded feeds the diagnostics dialog, which reports a failed version fetch
			// while it is false.
			configLoaded = true;
		} else {
			downloadingSong = false;
		}
	}

	@Override
	public void onFailure(Object objectType) {
		// On a failed version fetch the installed version code and name are read so the
		// diagnostics dialog can show them. A News failure clears newsLoaded and rebuilds the
		// menu.
		if (objectType.equals(getString(R.string.failedtogetversion))) {
			PackageInfo info = null;
			try {
				info = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (info != null && info.versionCode != 0) {
				versionCode = info.versionCode;
				versionName = info.versionName;
			}
		} else if (objectType.equals(RequestType.News)) {
			newsLoaded = false;
			refreshMoreMenuItems();
		} else {
			downloadingSong = false;
		}
	}

	/**
	 * Stores the installed version code, then compares it with the server's version for this app
	 * ID: with installed 12 and server "13" an update dialog appears, forced when the server gives
	 * a new URL longer than 5 characters.
	 */
	void checkAppVersion() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		versionCode = preferenceHelper.getInt2("VersionCode");

		if (info == null || info.versionCode == 0) {
			preferenceHelper.putInt("VersionCode", info.versionCode);
		} else {
			versionName = info.versionName;
			if (info.versionCode != versionCode) {
				versionCode = info.versionCode;
				preferenceHelper.putInt("VersionCode", info.versionCode);
			}
		}

		if (dataStore.versionInfo.getAppID().equals(dataStore.searchKeyword)
				&& Integer.parseInt(dataStore.versionInfo.getVersion()) > versionCode) {
			if (dataStore.versionInfo.getNewURL() != null
					&& dataStore.versionInfo.getNewURL().length() > 5) {
				updateUrl = dataStore.versionInfo.getNewURL();
				showUpdateDialog("forceupdate");
			} else {
				showUpdateDialog("newversion");
			}
		}
	}


	/**
	 * inLowMemory is true only while the overlay is being cleared.
	 */
	@Override
	public void onLowMemory() {
		inLowMemory = true;
		try {
			flyOverlay.removeAllViews();
		} catch (Exception er) {
			er.printStackTrace();
		}
		inLowMemory = false;
		super.onLowMemory();
	}

	/**
	 * True once rateApp has stored 1 under "review" plus the search keyword.
	 */
	boolean isReviewed() {
		int review = preferenceHelper
				.getInt2("review" + dataStore.searchKeyword);
		return (review == 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gets touches no child view consumed: a visible lyric flies to its button, backgrounds go
		// back to every 90 ticks, and an open menu closes.
		int action = event.getAction();
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();
		// Masking with ACTION_MASK drops the pointer index bits, so only the action is compared.
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			System.out.println("Action down" + eventX + "::" + eventY);
			if (lyricText.getVisibility() == View.VISIBLE) {
				showLyricHint();
			}

			tickInterval = 90;

			if (moreListView != null
					&& moreListView.getVisibility() == View.VISIBLE) {
				toggleMoreMenu();
			}
		}
		return true;
	}

	/**
	 * The tint runs on the UI thread because onPrepared's background thread calls this; the tag is
	 * set directly, 101 for favourite and 100 for not.
	 */
	void setFavoriteState(boolean isFavorite) {
		if (isFavorite) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnFavorite.setColorFilter(SystemUtils
							.getColorCompat(PlayerActivity.this, R.color.red));
				}
			});

			btnFavorite.setTag(101);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnFavorite.setColorFilter(SystemUtils.getColorCompat(PlayerActivity.this,
							R.color.colorFavorite));
				}
			});

			btnFavorite.setTag(100);
		}
	}

	/**
	 * API 12 to 18 hide both bars with plain flags; API 19 and later add sticky immersive mode so
	 * they hide again after a swipe shows them.
	 */
	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower
			// api
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// for new api versions.
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * Fills menu row 2 with up to 7 recommended titles, skipping artists or songs on the not-good
	 * list, plus a "more" row. It does nothing without artists, with more than 20 recommended
	 * songs or with fewer than 3 rows, and expects at least 7 songs from collectRecommendedSongs.
	 */
	private void loadTodayMusicList() {
		List<String> list = new ArrayList<>();
		if (dataStore.artistList.size() == 0) {
			return;
		}
		if (dataStore.recommendedSongs.size() > 20 || menuItems.length < 3) {
			return;
		}

		List<Song> randomedSongs = SongRecommender.collectRecommendedSongs();
		for (int i = 0; i < 7; i++) {
			// Titles read "artist-song" once the full-width hyphen is replaced; "A - B" gives
			// artist "A" and song "B", and a title with no hyphen uses "@" as the song.
			String dateTitle = randomedSongs.get(i).getTitle()
					.replace("\uff0d", "-");
			String[] partials = dateTitle.split("-");
			String artist = partials[0].trim();
			String songName = "@";
			if (partials.length > 1) {
				songName = partials[1].trim();
			}

			boolean notGoodAudio = (dataStore.versionInfo.getNotGoodStar()
					.contains(artist)) || (dataStore.versionInfo.getNotGoodStar().contains(songName));
			if (!notGoodAudio) {
				list.add(randomedSongs.get(i).getTitle().split("\\|")[0]);
			}
		}

		String more = SystemUtils.getLocalizedString(R.string.text_more,
				PlayerActivity.this);
		list.add(more);

		menuItems[2] = list.toArray(new String[list.size()]);
	}

	/**
	 * Rebuilds the main menu and submenu rows from network state and usage. Main titles come from
	 * the default, chinastore or offline array; all but the last are listed, and the last only for
	 * the chinastore or xfenglish keyword, or after day 0 with more than 3 favourites.
	 */
	void refreshMoreMenuItems() {
		// Fewer than 4 today titles reset the rows to six empty ones with three default titles.
		if (menuItems.length < 3 || menuItems[2].length <= 3) {
			menuItems = new String[][]{{}, {}, {}, {}, {}, {}};
			menuItems[2] = new String[]{"Wind Oath",
					"Romance in the Rain", "The dawn of the hero"};
		}

		moreListView = (ListView) findViewById(R.id.pop_ListView_1);
		String[] titles = SystemUtils.getLocalizedStringArray(
				R.array.morefunctions, PlayerActivity.this);
		if (getPackageName().contains("chinastore")) {
			titles = SystemUtils.getLocalizedStringArray(
					R.array.morefunctions_china, PlayerActivity.this);
		}

		if (!preferenceHelper.isNetworkAvailable()) {
			newsLoaded = false;
			titles = SystemUtils.getLocalizedStringArray(
					R.array.morefunctions_offline, PlayerActivity.this);
		} else if (menuItems.length < 6) {
			menuItems = new String[][]{{}, {}, {}, {}, {}, {}};
		}

		List<String> list = new ArrayList<>();
		for (int i = 0; i < titles.length; i++) {
			if (i == titles.length - 2 && newsLoaded) {
				list.add(titles[i]);
			} else if (i <= titles.length - 2
					|| dataStore.searchKeyword.contains("chinastore")
					|| dataStore.searchKeyword.contains("xfenglish")) {
				list.add(titles[i]);
			} else {
				if (i == titles.length - 1 && installDays > 0
						&& dataStore.queue.size() > 3) {
					list.add(titles[i]);
					continue;
				}
			}
		}

		moreListView
				.setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, list));
		moreListView.setOnItemClickListener(menuClickListener);

		// Online, the others row lists all but its last title, which is added only with the
		// recommend flag and either more than 2 ringtones or more than 3 favourites after day 0.
		// With more than 3 history songs the first 3 plus "more" go to row 4 in the chinastore
		// package, else row 5.
		if (preferenceHelper.isNetworkAvailable()) {
			String[] othersTitles = SystemUtils.getLocalizedStringArray(
					R.array.others, PlayerActivity.this);
			List<String> othersList = new ArrayList<>();
			for (int i = 0; i < othersTitles.length; i++) {
				if ((i == othersTitles.length - 1)
						&& (ringtoneCount > 2 || (installDays > 0 && dataStore.queue
						.size() > 3))) {
					if (dataStore.versionInfo.isShowRecommand()) {
						othersList.add(othersTitles[i]);
					}
				} else {
					if (i < othersTitles.length - 1) {
						othersList.add(othersTitles[i]);
					}
				}
			}

			menuItems[3] = othersList
					.toArray(new String[othersList.size()]);
			loadTodayMusicList();

			if (dataStore.playHistory.size() > 3) {
				List<String> historyList = new ArrayList<>();
				List<Song> subList = dataStore.playHistory.subList(0, 3);
				for (int i = 0; i < subList.size(); i++) {
					historyList.add(subList.get(i).getTitle()
							.split("\\|")[0]);
				}
				String more = SystemUtils.getLocalizedString(
						R.string.text_more, PlayerActivity.this);
				historyList.add(more);
				if (getPackageName().contains("chinastore")) {
					menuItems[4] = historyList.toArray(new String[historyList
							.size()]);
				} else {
					menuItems[5] = historyList.toArray(new String[historyList
							.size()]);
				}
			}
		} else {
			// Offline keeps just three empty rows.
			menuItems = new String[][]{{}, {}, {}};
		}
	}

	/**
	 * Copies the lyric text into a new view with the same layout and flies it from the lyric's
	 * window position to the lyric button.
	 */
	void showLyricHint() {
		int[] loc = new int[2];
		lyricText.getLocationInWindow(loc);

		TextView textView = new TextView(this);
		textView.setText(lyricText.getText());
		textView.setTextColor(SystemUtils.getColorCompat(this,	R.color.colorPrimary));
		ViewGroup.LayoutParams params = lyricText.getLayoutParams();
		textView.setLayoutParams(params);
		animateLyricToFavorite(textView, loc);
	}

	/**
	 * When the flight ends the lyric text is hidden and the button tinted green. In low memory the
	 * overlay is cleared before animating, and inLowMemory is set back to true afterwards.
	 */
	private void animateLyricToFavorite(TextView textView, int[] loc) {
		int[] lyricLocation = new int[2];
		lyricButton.getLocationInWindow(lyricLocation);
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				lyricText.setVisibility(View.GONE);
				lyricButton.setColorFilter(SystemUtils.getColorCompat(PlayerActivity.this,	R.color.green));

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		};

		if (!inLowMemory) {
			AnimationUtils2.animateFlyTo(this, flyOverlay, textView, loc,
					lyricLocation, listener);
		} else {
			try {
				flyOverlay.removeAllViews();
				inLowMemory = false;
				AnimationUtils2.animateFlyTo(this, flyOverlay, textView, loc,
						lyricLocation, listener);
			}  catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				inLowMemory = true;
			}
		}
	}

	/**
	 * Swaps the playlist with connectivity. Online, recent songs are reread when fewer than 60 and
	 * become the playlist on page 0, and a banner loads after 118 ticks. Offline, favourites,
	 * filtered and sorted while not cached, become the playlist on page 1, ads are dropped and
	 * server entry 0 is used. The menu is rebuilt in both cases.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver {
		private ConnectivityManager connectivityManager;
		private NetworkInfo networkInfo;
		/**
		 * The same singleton as the activity's dataStore.
		 */
		PlayerState dataStore = PlayerState.getInstance();

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				Log.i("mark", "网络状态已经改变");
				connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager == null) {
					return;
				}
				networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isAvailable()) {
					Log.i("mark", "当前网络名称：" + networkInfo.getTypeName());
					if (dataStore.recentSongs.size() < 60) {
						dataStore.recentSongs = new PlaylistRequest().readLocalPlaylist(context);
					}
					dataStore.localSongs = dataStore.recentSongs;
					dataStore.currentPage = 0;
					Log.i("Network Available ", "Flag No 1");
					dataStore.songCount = (dataStore.localSongs.size());
					statusText.setText("");
					if (dataStore.tickCount > 118) {
						loadAdBanner();
					}
					dataStore.isCached = false;
				} else {
					Log.i("mark", "没有可用网络");

					if (!dataStore.isCached) {
						List<Song> cachedQueue = AppHelper
								.filterAndSortSongs(dataStore.queue);
						dataStore.localSongs = cachedQueue;
						dataStore.queue = cachedQueue;
					}
					dataStore.localSongs = dataStore.queue;
					dataStore.currentPage = 1;
					interstitialAd = null;
					bannerContainer.removeAllViews();
					adBanner = null;
					dataStore.server = ServerEntity.getServerList(
							PlayerActivity.this).get(0);
					statusText.setText(R.string.offlinemode);
					if (dataStore.localSongs.size() == 0) {
						EntityParser.showMessage(SystemUtils.getLocalizedString(R.string.msg_cannotplayoffline, PlayerActivity.this),
								PlayerActivity.this);
					}
				}
				refreshMoreMenuItems();
			}
		}
	}

	/**
	 * Applies the saved "curLocal" choice; none leaves resources untouched. "zh_CN" and any
	 * unknown value give Simplified Chinese, "zh_TW" Traditional Chinese, and "en" the device
	 * default.
	 */
	public void applyLocale() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String locale = pref.getString("curLocal", null);
		if (locale == null) {
			return;
		}
		Locale currentLocale = Locale.SIMPLIFIED_CHINESE;
		if (locale.equalsIgnoreCase("zh_CN")) {
			currentLocale = Locale.SIMPLIFIED_CHINESE;
		} else if (locale.equalsIgnoreCase("zh_TW")) {
			currentLocale = Locale.TRADITIONAL_CHINESE;
		} else if (locale.equalsIgnoreCase("en")) {
			currentLocale = Locale.getDefault();
		}
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		configuration.locale = currentLocale;
		resources.updateConfiguration(configuration, dm);
	}

	/**
	 * The only button opens a web page and kills the process.
	 */
	void showNoPlayServicesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (SystemUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
			builder = new AlertDialog.Builder(this,
					R.style.AlertTheme);
		}
		builder.setMessage(R.string.msg_noplayservicesexit);
		builder.setTitle(null);
		builder.setPositiveButton(SystemUtils.getLocalizedString(R.string.text_confirmexit, PlayerActivity.this), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("http://www.player-users.example");
						Intent intent = new Intent("android.intent.action.VIEW", uri);
						startActivity(intent);
						dialog.dismiss();
						activityAlive = false;
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		builder.create().show();
	}

	/**
	 * Any non-success result is logged and returns false: the invalid-services code exits through
	 * a dialog, other codes fall back to the Facebook banner, and the library's own error dialog
	 * is shown when it offers one.
	 */
	private boolean checkPlayServices() {
		final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		Integer result = googleAPI.isGooglePlayServicesAvailable(this);
		// 0 means success, 9 means the installed services are invalid
		if (result.intValue() != 0) {
			Bundle params = new Bundle();
			params.putInt("resultCode", result);
			if (result.intValue() == 9) {
				showNoPlayServicesDialog();
			} else {
				loadFacebookBanner();
			}
			Dialog dialog = googleAPI.getErrorDialog(this, result.intValue(),
					0);
			if (dialog != null) {
				dialog.show();
			}

			analytics.logEvent("GooglePlayServicesNotAvailable", params);
			return false;
		}
		return true;
	}

	/**
	 * Closes both the submenu popup and the main menu list; either may still be null.
	 */
	private void dismissMorePopup() {
		if (morePopup != null) {
			morePopup.dismiss();
		}
		if (moreListView != null) {
			moreListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Always false, so showBackgroundImage is gated only by low memory.
	 */
	private boolean isMenuBannerDisabled() {
		return false;
	}

	/**
	 * Maps a banner ad error code to a readable reason, or an empty string
	 * for unknown codes.
	 */
	private String getErrorReason(int errorCode) {
		String reason = "";
		switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				reason = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				reason = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				reason = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				reason = "No fill";
				break;
			default:
				break;
		}
		return reason;
	}
}
