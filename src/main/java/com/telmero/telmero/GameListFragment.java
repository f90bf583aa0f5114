package com.telmero.telmero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;

import app.events.PurchaseManager;
import app.loader.Md5Hasher;
import app.model.GameData;
import app.model.GameDataArchive;
import app.files.StorageLocation;

import com.telmero.telmero.system.App;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A list fragment representing a list of Games. This fragment also supports
 * two-pane layouts by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link GameDetailFragment}.
 */
public class GameListFragment extends ListFragment implements LifecycleOwner {
	private static final String TAG = GameListFragment.class.getSimpleName();

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private OnGameSelectedListener listener = NO_OP_LISTENER;
	
	/**
	 * Simple class to hold a known game's file name and its checksum
	 */
	private static class KnownGame {
		public String name;
		public String checksum;
		
		public KnownGame(String name, String checksum) {
			this.name = name;
			this.checksum = checksum;
		}
	}
	
	/**
	 * A callback interface that all activities containing this fragment must 
	 * implement. This mechanism allows activities to be notified of item 
	 * selections.
	 */
	public interface OnGameSelectedListener {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onGameSelected(String key);
	}

	/**
	 * A dummy implementation of the {@link OnGameSelectedListener} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static OnGameSelectedListener NO_OP_LISTENER = new OnGameSelectedListener() {
		@Override
		public void onGameSelected(String key) {
		}
	};

	/**
	 * The current activated item position.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;
	
	/**
	 * Set when a reload is requested while not resumed. onResume runs the deferred load, and
	 * loadGames clears the flag.
	 */
	private boolean reloadPending = false;
	private GamesLoadTask gamesLoadTask;
	/**
	 * Set on the first successful billing connection, or straight away when already upgraded.
	 * After that, later connections don't reload again.
	 */
	private boolean gamesLoaded = false;
	
	/**
	 * The list last shown. Item i appears at list position i+1 because of the header row. It is
	 * kept when the view is recreated because the instance is retained.
	 */
	private ArrayList<GameData> games;
	
	private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Upgrade, migration, download queue or reload broadcast; reload the games list
			requestReload();
		}
	};
	
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// SD card added/removed; reload the games list
			requestReload();
		}
	};
	
	private App app;
	private View upgradeFooter;
	private PurchaseManager billing;
	/**
	 * Lets billing.observeConnection bind to this fragment. Each lifecycle callback forwards its
	 * event here by hand.
	 */
	private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
	/**
	 * True only between onResume and onPause. requestReload uses it to decide whether to load now
	 * or later.
	 */
	private boolean resumed = false;

	/**
	 * A background task used to load the games list
	 */
	private class GamesLoadTask extends AsyncTask<App, Void, Void> {

		private ArrayList<GameData> loadedGames;
		private Map<String, KnownGame> knownGames;
		private boolean unauthorized;
		
		@Override
		protected Void doInBackground(App... params) {
			// params[0] must be the App; loadGames passes it.
			App a = params[0];
			loadedGames = new ArrayList<GameData>();
			// File names already listed, so a storage game with the same name as an asset is not
			// added twice.
			Set<String> addedFileNames = new HashSet<String>();
			// Load the game assets
			AssetManager am = a.getAssetManager();
			try {

				for (String fileNameKey : am.list("game-pack")) {
					GameData game = GameDataArchive.loadGameData(fileNameKey);
					// Without the upgrade, only list known games whose checksum
					// matches the known games list and which have no file entries
					if (a.isUpgraded() || (knownGames.containsKey(game.getFileNameKey()) &&
						Md5Hasher.md5File(game.getFilePath(0)).equals(knownGames.get(game.getFileNameKey())
					    .checksum) && game.getMediaEntries().size() <= 0)) {
							loadedGames.add(game);
							addedFileNames.add(fileNameKey);
							if (isCancelled())
								return null;						
					}
				}
				
				// If the user has paid the upgrade fee, load all additional ZX games
				// from storage folders
				if (a.isUpgraded()) {
					// Look for additional games in the purchased games folder
					File gamesDir = new File(a.getPurchasedGamesDir());
					// Filter the list based on supported ZX games formats.
					FileFilter filter = new FileFilter() {
					    // Compared after lowercasing with Locale.US, so "GAME.TZX" matches ".tzx"
					    // whatever the device locale.
					    private final String[] extensions = new String[] {
					        ".tap", ".tzx", ".szx", ".z80", ".sna", ".zip", ".dsk", ".rzx"};
	
					    @Override
					    public boolean accept(File file) {
					        for (String extension : extensions) {
					            if (file.getAbsolutePath().toLowerCase(Locale.US).endsWith(extension)) {
					                return true;
					            }
					        }
					        return false;
					    }
					};
					// listFiles returns null when the folder is missing or can't be read.
					File[] files = gamesDir.listFiles(filter);
					if (files != null) {
						for (File file : files) {
							String fileNameKey = file.getName();
							// Only load directories (single games)
							if (file.isDirectory() && !addedFileNames.contains(fileNameKey)) {
								GameData game = GameDataArchive.loadGameData(fileNameKey);
								loadedGames.add(game);
								addedFileNames.add(fileNameKey);
							}
							if (isCancelled())
								return null;
						}
					}
					
					// Look for games in the user's games folder, if access is granted
					StorageLocation externalStorageLocation = a.getUserGamesFolder();
					if (externalStorageLocation != null && externalStorageLocation.canRead())
					{
						StorageLocation[] externalFiles = externalStorageLocation.listFiles(filter);
						if (externalFiles != null) {
							for (StorageLocation externalFile : externalFiles) {
								String fileNameKey = externalFile.getName();
								if (!externalFile.isDirectory() && externalFile.isFile() && !addedFileNames.contains(fileNameKey)) {
									GameData g = GameDataArchive.loadGameData(fileNameKey);
									if (g != null)
										loadedGames.add(g);
								}
								if (isCancelled())
									return null;
							}
						}
					} else if (externalStorageLocation != null) {
						unauthorized = true;
					}
					
				}
				// Sorted once after all sources are merged, so assets and storage games are
				// interleaved by name.
				Collections.sort(loadedGames, new GameData.NameComparator());
			} catch (IOException ex) {
				Log.e(TAG, "Unexpected I/O exception whilst reading the games list.", ex);
				// A listing failure throws away everything loaded so far.
				loadedGames = null;
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Built again for each task, on the UI thread.
			knownGames = new HashMap<String, KnownGame>();
			// Add entries to the known games list
			ArrayList<KnownGame> entries = new ArrayList<KnownGame>();
			entries.add(new KnownGame("48K BASIC.tzx", "61ad6d52ab6c9c635efe7a5fab199ed1"));
			entries.add(new KnownGame("128K BASIC.szx", "a1cf4409e96fd57783e862bc6532416e"));
			entries.add(new KnownGame("Factory Breakout.tzx", "6062a36f0c38411cc7f1d7c8a17c5e74"));
			entries.add(new KnownGame("Firelord.tzx", "a86b9cc73e3b92c06e00f6bb4ba79784"));
			entries.add(new KnownGame("Laser Snaker.tzx", "a7a6b472ff996f3cb54eb2fcaf752c70"));
			entries.add(new KnownGame("Starquake.tzx", "c970954df1278e4d47e8208c90656f73"));
			entries.add(new KnownGame("Wizards Lair.tzx", "f0c960f39dd332db3e0af74d3617ca0a"));
			for (KnownGame e : entries) {
				knownGames.put(e.name, e);
			}
		}

		@Override
		protected void onPostExecute(Void param) {
			// Runs only for a task that was not cancelled. If a reload was requested during the
			// load, this result is dropped and the reload is requested again.
			if (!reloadPending) {
				// The footer is null while the fragment has no view.
				if (upgradeFooter != null)
					upgradeFooter.findViewById(R.id.imageView1).setVisibility(app.isUpgraded()
							? View.GONE
							: View.VISIBLE);
				// If we have not forced a reload in the meantime, display
				// the games
				games = loadedGames;
				setListAdapter(new GameListAdapter(getActivity(),
						R.layout.game_list_cell, games));
				((GameListAdapter) getListAdapter()).notifyDataSetChanged();
				setListShown(true);
				getActivity().invalidateOptionsMenu();
				if (unauthorized) {
					Toast.makeText(getActivity(), R.string.pref_my_games_not_authorized, Toast.LENGTH_LONG).show();
				}
			} else {
				// Retry - a reload was requested whilst this load was in progress
				requestReload();
			}
		}
	}
	
	/**
	 * INVALID_POSITION unchecks the row checked before. Any other value checks the new row. The
	 * value is kept so it can be saved.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(activatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		activatedPosition = position;
	}
	
	/**
	 * Loads only while resumed. Otherwise the request is remembered until onResume.
	 */
	protected void requestReload() {
		if (resumed)
			loadGames();
		else
			reloadPending = true;
	}
	
	protected void loadGames() {
		if (getView() != null)
			setListShown(false);
		
		// Cleared before the task starts, so a request that arrives during the load sets it again
		// and onPostExecute retries.
		reloadPending = false;
		
		if (gamesLoadTask != null) {
			// A cancelled task never reaches onPostExecute, so only the newest task updates the
			// list.
			gamesLoadTask.cancel(true);
		}
		gamesLoadTask = new GamesLoadTask();
		gamesLoadTask.execute(app);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Listen for upgrade, migration, download queue and reload broadcasts
		IntentFilter filter = new IntentFilter();
		// Registered in onAttach and removed in onDetach. All four actions lead to requestReload.
		filter.addAction("com.telmero.telmero.UPGRADED");
		filter.addAction("com.telmero.telmero.GAMES_MIGRATED");
		filter.addAction("com.telmero.telmero.DOWNLOAD_QUEUE_EMPTY");
		filter.addAction("com.telmero.telmero.RELOAD_GAMES_LIST");
		getActivity().registerReceiver(upgradeReceiver, filter);
		// Listen for media changes (SD card insertion/removal)
		IntentFilter mediaFilter = new IntentFilter();
		// Media broadcasts carry a file: data URI. Without this scheme the filter would not match
		// them.
		mediaFilter.addDataScheme("file");
	    mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	    mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
	    mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
	    getActivity().registerReceiver(mediaReceiver, mediaFilter);	    
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof OnGameSelectedListener)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		listener = (OnGameSelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
		
		// Retain this fragment across configuration changes
		setRetainInstance(true);
		app = App.getOrCreateInstance(getActivity());
		billing = PurchaseManager.getInstance(getActivity());
		// Upgraded users load at once. Others wait for the billing connection before the first
		// load.
		if (app.isUpgraded()) {
			// Load the games list now
			Log.d(TAG, "User has already upgraded. Loading games list.");
			gamesLoaded = true;
			requestReload();
		}
		billing.observeConnection(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean connectionStatus) {
				if (connectionStatus) {
					app.setShopVisible(true);
					// Check for user having paid for upgrade
					if (!app.isUpgraded() && billing.hasPurchases()) {
						// Purchases are passed to app before the reload below is requested.
						app.onPurchaseUpdated(billing.getPurchases(), false);
					}
					getActivity().invalidateOptionsMenu();
					if (!gamesLoaded) {
						gamesLoaded = true;
						requestReload();
					}
				} else if (!gamesLoaded) {
					requestReload();
				}
			}
		  });
		// A purchase made while the app runs reaches the app as soon as billing has merged it.
		billing.observePurchaseUpdates(this, event -> {
			if (event.take() != null) {
				app.onPurchaseUpdated(billing.getPurchases(), true);
			}
		});
	}

	@Override
	public void onDestroy() {
		if (gamesLoadTask != null) {
			gamesLoadTask.cancel(true);
		}
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clear the list adapter
		setListAdapter(null);
		// Cleared so onPostExecute skips the footer while there is no view.
		upgradeFooter = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(upgradeReceiver);
		getActivity().unregisterReceiver(mediaReceiver);
		// Reset the active callbacks interface to the dummy implementation.
		listener = NO_OP_LISTENER;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		// Position 0 is the header row. Games are offset by one, so position 3 opens games.get(2).
		if (position == 0) {
			if (!app.isShopVisible()) {
				new AlertDialog.Builder(getActivity())
			    .setTitle(R.string.inapp_billing_not_available_title)
			    .setMessage(R.string.inapp_billing_not_available_description)
			    .setNeutralButton(R.string.ok, null)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .create()
			    .show();
			} else {
				ShopActivity.start(getActivity());
			}
		} else { // User has selected a game to launch
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			listener.onGameSelected(games.get(position-1).getFileNameKey());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
		// Reloads requested from now until onResume are deferred.
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
		resumed = true;
		// Runs a reload that was requested while paused.
		if (reloadPending) {
			loadGames();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
	}	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		getListView().setFastScrollEnabled(true);

		// Add the upgrade item as a header at the top of the listview
		upgradeFooter = LayoutInflater.from(getActivity()).inflate(
				R.layout.game_list_upgrade_footer, null);
		// Added before setListAdapter below. Older ListView versions reject a header added after
		// an adapter is set.
		getListView().addHeaderView(upgradeFooter, null, true); 

		if (app.isUpgraded()) {
			upgradeFooter.findViewById(R.id.imageView1).setVisibility(
					View.GONE);
		}
		
		// A retained list is shown again after the view is recreated, without reloading.
		if (games != null) {
			setListAdapter(new GameListAdapter(getActivity(),
					R.layout.game_list_cell, games));
		}

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
		
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setSingleChoiceMode(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	@Override
	public Lifecycle getLifecycle() {
		return lifecycleRegistry;
	}
}
