/*
 * Supplies the rows of a song list, mixing two kinds: plain song rows and rows that also host a
 * banner ad. getItemViewType picks the kind for each position. getView then inflates or reuses the
 * matching layout and holder, and fills in the number, the title, an optional subtitle, a category
 * suffix and the highlight for the playing song. Ad settings, categories and the playing index
 * come from the shared PlayerState singleton. setSongs and setSongsWithHeader swap the list and
 * choose between the two ad placement rules.
 */
package com.calnerel.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calnerel.core.Song;
import com.calnerel.entity.AdConfig;
import com.calnerel.entity.Category;
import com.minyue.chinapopsongs.R;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter {

    /**
     * Captured once in the constructor from PlayerState's settings; if the singleton later points
     * settings at another object, this adapter keeps the old one.
     */
    AdConfig                        adConfig = null;
    PlayerState appState;
    private List<Song> songs;
    private Context     context;
    /**
     * Invoked only from ad rows' title views, so it must be set through setOnSongClickListener
     * before such a title is tapped.
     */
    private OnSongClickListener     clickListener;
    private boolean enabled = true;
    /**
     * When true, only position 0 is an ad row and titles gain a category suffix; setSongs clears
     * it and setSongsWithHeader sets it.
     */
    private boolean headerMode;
    private boolean showAds;

    /**
     * Receives the tapped row's position, which is also the song's index in the list.
     */
    public interface OnSongClickListener {
        public void onSongClick(int position);
    }

    public PlaylistAdapter(List<Song> songs, Context context, Boolean showAds) {
        this.songs = songs;
        this.context = context;
        this.appState =
                PlayerState.getInstance();
        this.adConfig = appState.settings;
        this.showAds=showAds;
    }

    @Override
    public int getCount() {
        // A null list yields an empty view, so getView is never asked for rows.
        return songs == null ? 0 : songs.size();
    }

    @Override
    public Object getItem(int position) {
        return getSong(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an ID stays tied to a song only while the list is unchanged.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a song row and type 1 an ad row; keeping them apart means a row is recycled
        // only into a view of its own kind, which the tag casts in getView rely on.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerMode) {
            // In header mode the first row alone carries the ad.
            return position == 0 ? 1 : 0;
        } else {
            // Ad rows: every 24th row, plus the last row when it falls late in a block or the list is short
            if (position != 0 && (position % 24 == 0
                    || ((position == (songs.size() - 1) && ((position % 24) > 15)))
                    || ( (position == (songs.size() - 1)) && ( songs.size() < 24 )))) {
                // With 42 songs, positions 24 and 41 return 1 (41 % 24 = 17 > 15); with 40 songs
                // only 24 does, since 39 % 24 = 15; with 10 songs the last position, 9, does.
                // Position 0 never does here.
                return 1;
            } else {
                return 0;
            }

        }
    }

    public Song getSong(int position) {
        // An empty list gets a blank Song, so callers never receive null.
        if (songs.size() == 0) {
            return new Song();
        }
        // Out-of-range positions fall back to the first song, e.g. position 7 of five songs
        // returns songs.get(0).
        if (position >= songs.size()) {
            position = 0;
        }

        return songs.get(position);
    }

    /**
     * Cached in a song row's tag so that reuse skips the findViewById lookups.
     */
    public static class SongHolder {
        public TextView numberView;
        public TextView titleView;
        public TextView subtitleView;
    }

    /**
     * Holder for ad rows, whose layout also shows the number and title of the song at that
     * position.
     */
    public static class AdHolder
    {
        public TextView numberView;
        public TextView titleView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // An ad row still shows the song at its position alongside the banner; the song is not
        // skipped.
        final Song song = getSong(position);
        final  int viewType = getItemViewType(position);
        final SongHolder holder;
        final AdHolder adHolder;
        // The banner is built only when a row is inflated; a recycled ad row keeps the AdView it
        // already has and is only rebound with new text.
        if (convertView == null) {
            if (viewType == 1) {
                LayoutInflater inflater = LayoutInflater.from(context);

                convertView = inflater.inflate(R.layout.playlist_item_ads, parent, false);

                adHolder = new AdHolder();
                LinearLayout adContainer = convertView.findViewById(R.id.llAds);
                final AdView adView = new AdView(context);

                // If either configured ID string is empty, the unit ID written here is used
                // instead of the banner ID from settings.
                if (adConfig.getAdmobId().equals("") || adConfig.getAdmobBannerList().equals("")) {
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                } else {
                    adView.setAdUnitId(adConfig.getAdmobBannerList());
                }

                Log.i("PlaylistAdapter", "Banner ID:" + adConfig.getAdmobBannerList());

                // Header mode uses a width-adapting banner; otherwise the row gets a 300 by 250
                // rectangle.
                if (headerMode) {
                    adView.setAdSize(AdSize.SMART_BANNER);
                } else {
                    if (adConfig.isHideBanner()){
                        adView.setAdSize(new AdSize(300, 250));
                    } else {
                        adView.setAdSize(new AdSize(300, 250));
                    }

                }

                // The ads SDK serves test ads to requests from the listed device IDs.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("EF22387FB9D903D3BF27BE6173E7A451")
                        .addTestDevice("DADE2D954E266F192376CDE7ECD52022")
                        .addTestDevice("121721F23389546799C7E4A8CA0BC4D9")
                        .addTestDevice("FE9EE2A41AE61328FB5ABDCFF0BD9713")
                        .addTestDevice("B2646A4F8A7EEE10D258CBC9A4F25A3B")
                        .addTestDevice("C35C28704A0AA0C703E0478FB225F0AA")
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice("3228DE8FA538AEDE776DA3F8356D328D")
                        .addTestDevice("91615B24266D12F7B476D2F7F9BE6F2B")
                        .build();
                // Emptying the container first leaves it holding only this new banner.
                adContainer.removeAllViews();
                adContainer.addView(adView);
                adView.loadAd(adRequest);
                // A failed load hides the banner, so the row collapses to the song text.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int error) {
                        adView.setVisibility(View.GONE);
                        Log.e("Native load error", String.valueOf(error));
                    }

                    @Override
                    public void onAdLoaded() {
                        if (adView != null && adView.getMediationAdapterClassName() != null) {
                            Log.i("Mediation Class", adView.getMediationAdapterClassName().toString());
                        }
                    }
                });
                adHolder.numberView = (TextView) convertView.findViewById(R.id.songNumTextView);
                adHolder.titleView = (TextView) convertView.findViewById(R.id.songTitle);
                convertView.setTag(adHolder);
                convertView.setTag(adHolder);
                // holder stays null on ad rows and adHolder on song rows; the binding below uses
                // only the one that matches viewType.
                holder = null;
            } else {


                LayoutInflater inflater = LayoutInflater.from(context);

                convertView = inflater.inflate(R.layout.playlist_item, parent, false);

                holder = new SongHolder();
                holder.numberView = (TextView) convertView.findViewById(R.id.songNumTextView);
                holder.titleView = (TextView) convertView.findViewById(R.id.songTitle);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.songSubTitle);

                convertView.setTag(holder);
                adHolder = null;
            }
        } else {
            // Separate recycle pools per view type mean a reused view's tag matches viewType, so
            // these casts hold.
            holder = viewType == 1 ? null : (SongHolder) convertView.getTag();
            adHolder = viewType == 1 ? (AdHolder) convertView.getTag() : null;
        }

        if (viewType == 1) {
            // Colour and typeface are reset on every bind, because a reused view may still carry
            // the red italic style of a row that was playing earlier.
            adHolder.titleView.setTextColor(SystemUtils.getColorCompat(context, R.color.itemTitle));
            adHolder.numberView.setText(String.valueOf(position + 1));
            // Only the text before the first pipe is shown, e.g. "Song A|Artist B" gives "Song A";
            // ad rows show no subtitle.
            String songTitleText  = song.getTitle().split("\\|")[0];
            adHolder.titleView.setText(songTitleText);
            adHolder.titleView.setTypeface(null, Typeface.NORMAL);

            if (headerMode) {
                // The first category whose app matches is written into the Song itself, so later
                // binds skip the loop; if none matches, the name stays empty and no suffix is
                // added.
                if (song.getAppName().isEmpty()) {
                    for (int ii = 0; ii< appState.categories.size(); ii++) {
                        Category category = appState.categories.get(ii);
                        if (song.getApp().equals(category.getApp())) {
                            song.setAppName(category.getCategory());
                            break;
                        }
                    }
                }

                // Show the song's category when it is known
                if (!song.getAppName().isEmpty()) {
                    // The suffix is appended after setText on each bind, so it never piles up on
                    // reused rows.
                    adHolder.titleView.append("  (" + song.getAppName() + ")");
                }
            }

            // The row whose position equals PlayerState's playingIndex is drawn red and italic.
            if (position == PlayerState.getInstance().playingIndex) {
                adHolder.titleView.setTextColor(Color.RED);
                adHolder.titleView.setTypeface(null, Typeface.ITALIC);
            }

            // Three-digit numbers, from the 100th row (position 99) on, use text size 15; a recycled
            // row below it gets the layout's 18 back.
            if (position >= 99) {
                adHolder.numberView.setTextSize(15);
            } else {
                adHolder.numberView.setTextSize(18);
            }

            // The position is captured from this bind, and the new listener replaces the old one
            // when the view is reused.
            adHolder.titleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickListener.onSongClick(position);
                }
            });
        } else {
            holder.titleView.setTextColor(SystemUtils.getColorCompat(context, R.color.itemTitle));
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            holder.numberView.setText(String.valueOf(position + 1));

            String songTitleText  = song.getTitle().split("\\|")[0];

            holder.titleView.setText(songTitleText);


            if (position == PlayerState.getInstance().playingIndex) {
                holder.titleView.setTextColor(Color.RED);
                holder.titleView.setTypeface(null, Typeface.ITALIC);
            }

            // The second pipe-separated segment becomes the subtitle, e.g. "A|B|C" shows "B"; a
            // title without a pipe hides the subtitle view so the row shrinks.
            if (song.getTitle().split("\\|").length > 1) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(song.getTitle().split("\\|")[1]);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            if (headerMode) {

                if (song.getAppName().isEmpty()) {
                    for (int ii = 0; ii< appState.categories.size(); ii++) {
                        Category category = appState.categories.get(ii);
                        if (song.getApp().equals(category.getApp())) {
                            song.setAppName(category.getCategory());
                            break;
                        }
                    }
                }

                // Show the song's category when it is known
                if (!song.getAppName().isEmpty()) {
                    holder.titleView.append("  (" + song.getAppName() + ")");
                }
            }

            if (showAds) {

            }

            if (position >= 99) {
                holder.numberView.setTextSize(15);
            } else {
                holder.numberView.setTextSize(18);
            }
        }

        return convertView;
    }

    public void setOnSongClickListener(OnSongClickListener listener) {
        clickListener = listener;
    }

    /**
     * Returns the adapter's own list; edits to it show only after notifyDataSetChanged.
     */
    public List<Song> getSongs() {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        // Plain mode puts ads on every 24th row and possibly on the last row.
        headerMode = false;
        this.songs = songs;
        notifyDataSetChanged();
    }

    /**
     * Swaps the list and sets header mode from advHeader; in header mode only position 0 is an ad
     * row.
     */
    public void setSongsWithHeader(List<Song> songs, boolean advHeader) {
        this.songs = songs;
        notifyDataSetChanged();
        headerMode = advHeader;
    }
}
