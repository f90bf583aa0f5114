/*
 * Lists shop products for one GameSection. On create it asks ProductCatalog for the product list;
 * the result goes through showGames, which drops items the store can't sell, sets each item's
 * install state and price from PurchaseManager, and keeps the items that match the section. A
 * download broadcast receiver then patches install states in place or refilters. The adapter is
 * backed by the games list, so changes to that list show after a notify.
 */
package com.telmero.telmero;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.billing.ProductCatalog;
import app.billing.Result;
import app.events.PurchaseManager;
import app.model.GameEntry;

import java.util.ArrayList;
import java.util.List;

public class ShopListFragment extends ListFragment {
    public enum GameSection {
        NEW_GAMES,
        ALL_GAMES,
        GAME_PACKS,
        SINGLE_GAMES,
        INSTALLED_GAMES
    }

    private ProductCatalog client = new ProductCatalog("http://store.example/v1");
    private PurchaseManager purchaseManager;
    /**
     * Overwritten in onCreate from the "shopSection" argument that newInstance sets.
     */
    private GameSection section = GameSection.ALL_GAMES;
    /**
     * The adapter's backing list: showGames refills it and the receiver edits it in place, so both
     * must keep using this same list object.
     */
    private List<GameEntry> games = new ArrayList<>();
	/**
	 * The unfiltered product list last shown, kept so the installed section can refilter it when a
	 * download finishes.
	 */
	private List<GameEntry> lastLoadedGames = new ArrayList<>();
    /**
     * Set in onDestroy so that a product list arriving after the fragment is gone is ignored.
     */
    private boolean destroyed = false;

    private void onGamesLoaded(Result<List<GameEntry>> result) {
        if (destroyed)
            return;

        if (result.isSuccess())
        {
            showGames(result.getValue());
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String sku = intent.getStringExtra("sku");

                ShopListAdapter adapter = (ShopListAdapter)getListAdapter();

                // A pending purchase only changes state, so matching entries are updated in place
                // and the adapter is invalidated.
                if (action.equals("com.telmero.telmero.PURCHASE_PENDING"))
                {
                    for (GameEntry entry : games) {
                        if (entry.getSku().equals(sku))
                            updateInstallStatus(entry);
                    }
                    if (adapter != null)
                        adapter.notifyDataSetInvalidated();
                }
                else if (section == GameSection.INSTALLED_GAMES)
                {
                    // The installed section must gain newly installed games, so it refilters the
                    // whole last loaded list rather than editing games.
                    showGames(lastLoadedGames);
                }
                else
                {
                    List<GameEntry> newList = new ArrayList<>();

                    // Other sections drop entries that have become installed, e.g. a finished
                    // download removes that game from All games.
                    for (GameEntry entry : games) {
                        if (entry.getSku().equals(sku))
                            updateInstallStatus(entry);
                        if (!entry.isInstalled())
                            newList.add(entry);
                    }

                    if (games.size() != newList.size()) {
                        games.clear();
                        games.addAll(newList);
                    }

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }   
        };
    
    public static ShopListFragment newInstance(GameSection section) {
        ShopListFragment fragment = new ShopListFragment();
        Bundle args = new Bundle();
        args.putSerializable("shopSection", section);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Rebuilds games from list and sets a new adapter; it needs an attached activity, and needs
     * onCreate to have set purchaseManager.
     */
    protected void showGames(List<GameEntry> list) {
        // If we no longer are attached to an activity, don't bother rendering anything
        if (getActivity() == null)
            return;
        
        lastLoadedGames = list;

        games.clear();
        for (GameEntry game : list) {
            // Only show items that are available in the store or are free
            if (!purchaseManager.isSkuAvailable(game.getSku()) && !game.getSku().endsWith("_free"))
                continue;

            // State and price are set before the section checks, so even filtered-out games carry
            // current values.
            updateInstallStatus(game);
            game.setPrice(purchaseManager.getPrice(game.getSku()));

            // Filter out games based on selected tab
            if (section == GameSection.NEW_GAMES && !game.isNewRelease())
                continue;
            if (section == GameSection.GAME_PACKS && !game.isGamePack())
                continue;
            if (section == GameSection.SINGLE_GAMES && !game.isSingle())
                continue;
            if (section == GameSection.INSTALLED_GAMES && !game.isInstalling() && !game.isInstalled())
                continue;
            // Installed games appear only in the installed section; e.g. an installed pack is
            // hidden from Game packs.
            if (section != GameSection.INSTALLED_GAMES && game.isInstalled())
                continue;
            
            games.add(game);            
        }

        setListAdapter(new ShopListAdapter(getActivity(), games));
    }


    /**
     * The checks run in priority order: a SKU that is both pending and installed shows
     * PENDING_PAYMENT, and installed wins over downloading and failed.
     */
    protected void updateInstallStatus(GameEntry entry) {
        if (purchaseManager.isPending(entry.getSku()))
            entry.setInstallState(GameEntry.InstallState.PENDING_PAYMENT);
        else if (purchaseManager.isInstalled(entry.getSku()))
            entry.setInstallState(GameEntry.InstallState.INSTALLED);
        else if (purchaseManager.isDownloading(entry.getSku()))
            entry.setInstallState(GameEntry.InstallState.INSTALLING);
        else if (purchaseManager.isFailed(entry.getSku()))
            entry.setInstallState(GameEntry.InstallState.FAILED);
        else
            entry.setInstallState(GameEntry.InstallState.NOT_INSTALLED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        
        purchaseManager = PurchaseManager.getInstance(getActivity());

        // The arguments carry the section under this key because newInstance stores it there.
        section = (GameSection) args.getSerializable("shopSection");
        PurchaseManager.registerDownloadReceiver(getActivity(), receiver);
        client.listProducts(result -> onGamesLoaded(result));
    }
    
    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();

        PurchaseManager.unregisterDownloadReceiver(getActivity(), receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(getText(R.string.no_games_found));
    }


    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        GameEntry entry = ((GameEntry)getListAdapter().getItem(position));
        // Passes the entry's current title, state and price, so the item page starts from what the
        // list shows.
        startActivity(ShopItemActivity.createIntent(getActivity(), entry.getTitle(), entry.getSku(), entry.getPrice(), entry.getInstallState()));
    }
}
