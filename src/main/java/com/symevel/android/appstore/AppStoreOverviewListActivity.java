/*
 * Lists the store catalogue under a localized header and opens AppStoreDetailActivity for the
 * tapped row. It builds a new adapter on every resume, so state labels are re-read after returning
 * from the detail screen.
 */
package com.symevel.android.appstore;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.symevel.android.catan.CatanMain;
import com.symevel.android.catan.R;

import opengl.scenes.NativeInterface;

public class AppStoreOverviewListActivity extends ListActivity {

    public static final String TAG = "Catan-Appstore";

    /**
     * Intent extra key read by AppStoreDetailActivity; its value is the list position, which
     * equals the catalogue index.
     */
    public static final String FLAG_APP_ITEM = "com.symevel.android.catan.FLAG_APP_ITEM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_page_appstore_overview);

        TextView titleText = (TextView) findViewById(R.id.text_overview_title);
        titleText.setText(NativeInterface.GetTextForKey(CatanMain.TEXT_CANVAS_MAINMENU_ITEM_LABEL_INAPPSTORE));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh adapter also decodes all the icons again on each resume.
        setListAdapter(new AppStoreListAdapter(this));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Log.d(TAG, "button " + position + " touched");

        Intent intent = new Intent(this, AppStoreDetailActivity.class);
        intent.putExtra(FLAG_APP_ITEM, position);
        startActivity(intent);
    }
}
