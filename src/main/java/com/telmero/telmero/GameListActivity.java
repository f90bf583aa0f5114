package com.telmero.telmero;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.telmero.telmero.system.App;

/**
 * An activity representing a list of Games. In single-pane mode, touching an
 * item leads to a {@link GameDetailActivity} representing item details. In
 * two-pane mode, the activity presents the list of items and item details
 * side-by-side.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link GameListFragment} and the item details (if present) is a
 * {@link GameDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link GameListFragment.OnGameSelectedListener} interface
 * to listen for item selections.
 */
public class GameListActivity extends Activity implements
		GameListFragment.OnGameSelectedListener {

	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean twoPane;
	private App app;
	/**
	 * The same tag is used to show the migration dialog and to find it again, including after the
	 * dialog has been recreated.
	 */
	private final String progressDialogTag = "GameListActivity.ProgressDialog";
	
	/**
	 * Looks the dialog up by tag when the delayed task runs, because the instance shown earlier
	 * may have been replaced. isAdded skips a detached dialog. dismissAllowingStateLoss allows
	 * this to run after state has been saved.
	 */
	private void dismissProgressDialog() {
		// Dismiss the progress dialog. Wait a little for a smoother
		// transition.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ProgressDialogFragment dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(progressDialogTag);
				if (dialog != null && dialog.isAdded()) {
					dialog.dismissAllowingStateLoss();
				}
			}
		}, 2000);
	}

	/**
	 * Registered only between onResume and onPause. A broadcast sent while paused is missed;
	 * onPostResume handles that case.
	 */
	private BroadcastReceiver migrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dismissProgressDialog();
		}
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Update the activity's default intent
		setIntent(intent);
		
		// In single-pane mode there is no detail container, so the intent's game is not shown
		// here.
		if (twoPane) {
			// Show the selected game
			String gameFileName = getIntent().getStringExtra("gameFileName");
			Bundle arguments = new Bundle();
			arguments.putString("gameFileName", gameFileName);
			Fragment fragment = new GameDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction().replace(R.id.game_detail_container, fragment).commit();
		}	
	}

	/**
	 * Callback method from {@link GameListFragment.OnGameSelectedListener}
	 * indicating that the game with the given file name was selected.
	 */
	@Override
	public void onGameSelected(String gameFileName) {
		if (twoPane) {
			// In two-pane mode, show the detail view in this activity by
			// replacing the detail fragment using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("gameFileName", gameFileName);
			Fragment fragment = new GameDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.replace(R.id.game_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected game.
			Intent detailIntent = new Intent(this, GameDetailActivity.class);
			detailIntent.putExtra("gameFileName", gameFileName);
			startActivity(detailIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = App.getOrCreateInstance(this);
		setContentView(R.layout.activity_game_list);
		// Two-pane mode depends only on whether the inflated layout contains the detail container.
		if (findViewById(R.id.game_detail_container) != null) {

			// If the detail container view is present, then the
			// activity should be in two-pane mode.
			twoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			GameListFragment listFragment = (GameListFragment) getFragmentManager().findFragmentById(R.id.game_list);
			listFragment.setSingleChoiceMode(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.games_list_actions, menu);
		app.inflateMenu(getMenuInflater(), menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The app's shared items are checked before this activity's refresh item.
		if (app.handleMenuItem(this, item))
		{
			return true;
		}
		else if (item.getItemId() == R.id.action_refresh)
		{
			GameListFragment fragment = (GameListFragment)getFragmentManager().findFragmentById(R.id.game_list);
			fragment.requestReload();
			return true;
			
		}
		else
		{			
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		app.updateMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		// Re-runs onPrepareOptionsMenu, because app state may have changed while this activity was
		// stopped.
		invalidateOptionsMenu();
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so every registration is paired with one
		// removal.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telmero.telmero.GAMES_MIGRATED");
		this.registerReceiver(migrationReceiver, filter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(migrationReceiver);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after the activity and its fragments have resumed, so the dialog can be shown with
		// a fragment transaction.
		if (!app.isSetupComplete()) {
			// Run the setup to migrate games and show a progress dialog now
			DialogFragment dialog = ProgressDialogFragment.newInstance(this, R.string.migrate_storage_title, R.string.migrate_storage_message);
			// Show the dialog under this tag so that it can be found again
			dialog.show(getFragmentManager(), progressDialogTag);
			// Start the setup, dismiss straight away if it doesn't start
			if (!app.startSetupTask()) {
				dialog.dismiss();
			}
		} else {
			// Setup is already complete but an earlier dialog is still present, for example one
			// restored after rotation or one whose broadcast arrived while paused.
			ProgressDialogFragment dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(progressDialogTag);
			if (dialog != null) {
				dismissProgressDialog();
			}
		}
	}
}
