/*
 * Hosts a ThemedWebViewFragment that shows the url and optional title passed to start(), and can
 * add App's global menu. start() puts url, title and showGlobalMenu into the launching Intent, and
 * onCreate reads them back. The menu callbacks check showGlobalMenu before asking App to inflate
 * or update items. Item selection always goes to App first.
 */
package com.telmero.telmero;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telmero.telmero.system.App;

import app.ui.ThemedWebViewFragment;

public class ThemedWebViewActivity extends Activity {
    private App app;
    private boolean showGlobalMenu = false;

    public static void start(Context context, String title, String url, boolean showGlobalMenu) {
        Intent intent = new Intent(context, ThemedWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("showGlobalMenu", showGlobalMenu);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = App.getOrCreateInstance(this);

        setContentView(R.layout.activity_web_view);

        showGlobalMenu = getIntent().getBooleanExtra("showGlobalMenu", false);
        // The fragment is added only on first creation, because after recreation the
        // FragmentManager restores it and adding again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("url", getIntent().getStringExtra("url"));
            // The title argument is left out entirely when the Intent has no title extra.
            if (getIntent().hasExtra("title")) {
                args.putString("title", getIntent().getStringExtra("title"));
            }
            Fragment webViewFragment = new ThemedWebViewFragment();
            webViewFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                .add(R.id.web_view_container, webViewFragment)
                .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showGlobalMenu) {
            app.inflateMenu(getMenuInflater(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This runs even when showGlobalMenu is false, so App decides whether it recognises the
        // item.
        if (app.handleMenuItem(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (showGlobalMenu) {
            app.updateMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
