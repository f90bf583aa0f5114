package com.telmero.telmero;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.loader.ActionBarIcons;
import app.model.GameData;
import app.model.GameDataArchive;
import app.permissions.NavigationUtils;

import com.telmero.telmero.system.App;

/**
 * Shows one game's details in single-pane mode. The game is named by the "gameFileName" intent
 * extra.
 */
public class GameDetailActivity extends Activity {
	
	private App app;
	
	/**
	 * Extract the game info from the gameFileName and display it in the ActionBar.
	 */
	protected void showGameInfo() {
		// Reads the current intent, so after onNewIntent's setIntent this shows the new game.
		String gameFileName = getIntent().getStringExtra("gameFileName");
		GameData gameData = GameDataArchive.loadGameData(gameFileName);
		ActionBarIcons.applyTo(getActionBar(), gameData);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = App.getOrCreateInstance(this);
		setContentView(R.layout.activity_game_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		showGameInfo();
		
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			String gameFileName = getIntent().getStringExtra("gameFileName");
			Bundle arguments = new Bundle();
			arguments.putString("gameFileName", gameFileName);
			Fragment fragment = new GameDetailFragment();
			fragment.setArguments(arguments);
			// Uses add only on first creation. A restored fragment is already in the container.
			getFragmentManager().beginTransaction().add(R.id.game_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		app.inflateMenu(getMenuInflater(), menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The running instance is reused for a new game. The fragment is replaced rather than added so
	 * the container holds only one detail fragment.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Update the activity's default intent
		setIntent(intent);
		
		// Refresh the title bar
		showGameInfo();
		
		// Show the selected game
		String gameFileName = getIntent().getStringExtra("gameFileName");
		Bundle arguments = new Bundle();
		arguments.putString("gameFileName", gameFileName);
		Fragment fragment = new GameDetailFragment();
		fragment.setArguments(arguments);
		getFragmentManager().beginTransaction().replace(R.id.game_detail_container, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The app's shared menu items take priority. Only items it doesn't handle reach the Up
		// check.
		if (!app.handleMenuItem(this, item)) {		
			// Respond to the action bar's Up/Home button
			if (item.getItemId() == android.R.id.home) {

				Intent upIntent = new Intent(this, GameListActivity.class);
				// CLEAR_TOP with SINGLE_TOP goes back to an existing list activity, which then
				// gets onNewIntent instead of being created again.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				NavigationUtils.navigateUp(this, upIntent);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onRestart() {
		// Makes onPrepareOptionsMenu run app.updateMenu again, since app state may have changed
		// while this activity was stopped.
		invalidateOptionsMenu();
		super.onRestart();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        app.updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
}
