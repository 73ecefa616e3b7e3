/*
 * Shows a list of themes. onCreate sets up a vertical RecyclerView with a ThemeAdapter and asks
 * ThemeRequest to fetch themes, with this activity receiving the result as ResultListener. On
 * success the list is shuffled in place before the adapter gets it, so the order changes on each
 * load; on failure a short toast is shown. The back view finishes the activity.
 */
package com.calnerel.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.calnerel.entity.AdConfig;
import com.calnerel.network.ThemeRequest;
import com.calnerel.network2.ResultListener;
import com.calnerel.theme.ThemeAdapter;
import com.minyue.chinapopsongs.R;

import java.util.Collections;
import java.util.List;

public class ChoiceThemeActivity extends Activity implements ResultListener {

       private RecyclerView themeList;
       private ThemeRequest themeLoader;
       private ThemeAdapter themeAdapter;
       private boolean loading = false;
       PlayerState appState = PlayerState.getInstance();
       AdConfig currentSettings = appState.settings;
       
       @Override
       protected void onCreate(Bundle savedInstanceState) {
               super.onCreate(savedInstanceState);
               setContentView(R.layout.activity_choice_theme);
               
               themeList = (RecyclerView) findViewById(R.id.rv_theme);

               findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                            ChoiceThemeActivity.this.finish();
                    }
               });

               LinearLayoutManager layoutManager = new LinearLayoutManager(this);
               themeList.setLayoutManager(layoutManager);
               
               themeAdapter = new ThemeAdapter(this);
               themeList.setAdapter(themeAdapter);
               themeLoader = new ThemeRequest(this, this);
               themeLoader.fetchTheme();
       }

       @Override
       public void onSuccess(java.lang.Object object) {
               // The result object must be a List, or the cast throws ClassCastException.
               List list = (List) object;
               Collections.shuffle(list);
               themeAdapter.setThemes(list);
       }
       
       @Override
       public void onFailure(java.lang.Object object) {
               Toast.makeText(this, "加载主题失败", Toast.LENGTH_SHORT).show();
       }
}
