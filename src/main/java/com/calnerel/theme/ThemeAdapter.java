/*
 * Shows theme entries in a RecyclerView, where each row displays its name and its first image,
 * loaded through Picasso. Tapping a row opens a confirm dialog. On OK, the tapped theme is
 * returned to the hosting ChoiceThemeActivity as its result, and the activity finishes. The theme
 * passes from binding to clicking as the row view's tag, and the adapter itself is the one click
 * listener for every row.
 */
package com.calnerel.theme;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnerel.entity.ThemeEntity;
import com.calnerel.main.ChoiceThemeActivity;
import com.minyue.chinapopsongs.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private List<ThemeEntity> themes;
    private ChoiceThemeActivity activity;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns a ThemeViewHolder on every call.
        bindItem((ThemeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createThemeViewHolder(parent, viewType);
    }

    public ThemeAdapter(ChoiceThemeActivity act) {
        activity = act;
    }

    /**
     * Stores the given list reference itself and redraws all rows; null is allowed and shows no
     * rows.
     */
    public void setThemes(List<ThemeEntity> themes) {
        this.themes = themes;
        notifyDataSetChanged();
    }

    public ThemeViewHolder createThemeViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row layout params from the parent
        // without adding it yet.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false);
        return new ThemeViewHolder(view);
    }

    public void bindItem(ThemeViewHolder holder, int position) {
        ThemeEntity theme = themes.get(position);
        holder.nameView.setText(theme.name);
        // Recycled views are rebound with their new position's theme, so the tag always matches
        // what the row shows when onClick reads it.
        holder.itemView.setTag(theme);
        holder.itemView.setOnClickListener(this);
        Picasso.with(activity).load(theme.getFirstImage()).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return themes == null ? 0 : themes.size();
    }

    @Override
    public void onClick(View v) {
        final ThemeEntity theme = (ThemeEntity) v.getTag();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity, R.style.AlertTheme);
        alertDialogBuilder.setTitle(R.string.text_hint);
        // The message's # placeholder is replaced by theme.Size(), so a theme whose Size() is 5
        // shows 5 there.
        alertDialogBuilder
                .setMessage(activity.getString(R.string.msg_confirmusetheme).replace("#", String.valueOf(theme.Size())))
                .setCancelable(true)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Intent data = new Intent();
                        // putExtra with a ThemeEntity compiles only if it is Parcelable or
                        // Serializable; the caller reads it back under the key "data".
                        data.putExtra("data", theme);
                        // setResult must come before finish so the calling activity receives
                        // RESULT_OK with the chosen theme.
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                        dialog.dismiss();
                    }
                  });
        alertDialogBuilder.setNegativeButton(R.string.text_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Looks up the name and image views once per inflated row, so binding doesn't repeat
     * findViewById.
     */
    public static class ThemeViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView imageView;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_theme_name);
            imageView = (ImageView) itemView.findViewById(R.id.iv_theme);
        }
    }
}
