/*
 * Shows the shop with an action-bar drop-down of sections; picking a section swaps in a
 * ShopListFragment for it. The selected index is saved in onSaveInstanceState and restored in
 * onCreate.
 */
package com.telmero.telmero;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/**
 * The shop: the catalogue in sections, one section at a time, switched from the action bar.
 */
public class ShopActivity extends Activity implements ActionBar.OnNavigationListener {
    private static final String STATE_SECTION = "shopSection";

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ShopActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(ArrayAdapter.createFromResource(actionBar.getThemedContext(),
                R.array.shop_sections, android.R.layout.simple_spinner_dropdown_item), this);
        if (savedInstanceState != null) {
            // Restores the section the user had chosen before the activity was recreated.
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt(STATE_SECTION));
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // The drop-down position indexes GameSection directly, so the shop_sections array must
        // list sections in the enum's order.
        ShopListFragment.GameSection section = ShopListFragment.GameSection.values()[position];
        // replace drops the previous section's fragment, so only one list is shown at a time.
        getFragmentManager().beginTransaction()
                .replace(R.id.web_view_container, ShopListFragment.newInstance(section))
                .commit();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SECTION, getActionBar().getSelectedNavigationIndex());
    }

    @Override
    public boolean onNavigateUp() {
        // Up just closes this screen rather than navigating to a parent activity.
        finish();
        return true;
    }
}
