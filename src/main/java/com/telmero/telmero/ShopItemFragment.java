/*
 * Shows one store product in a WebView, with a progress bar in its place until the first page
 * finishes. onCreate builds a GameEntry from the arguments and registers installReceiver, which
 * turns download and purchase broadcasts for this sku into JavaScript calls on the page.
 * onViewCreated wires the WebView client and the back key, then either restores saved state or
 * loads the page fresh. Links with the buy scheme start a purchase through the host
 * ShopItemActivity instead of loading. A load error swaps in an apology page and sets wasError,
 * which also decides whether saved WebView state is reused.
 */
package com.telmero.telmero;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telmero.telmero.system.App;

import app.events.PurchaseManager;
import app.loader.HelpPageLoader;
import app.model.GameEntry;

public class ShopItemFragment extends Fragment {
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Starts true, so the setLoading(true) call in the first loadProductPage changes nothing;
     * onPageFinished later flips it to false.
     */
    private boolean loading = true;
    /**
     * Set once any page fails to load. It is saved with the instance state so that a re-created
     * fragment reloads the product page instead of restoring the error page.
     */
    private boolean wasError = false;
    private GameEntry game;
    
    public static ShopItemFragment newInstance(String skuId, String price, GameEntry.InstallState status) {
        ShopItemFragment fragment = new ShopItemFragment();
        Bundle args = new Bundle();
        args.putString("skuId", skuId);
        args.putString("price", price);
        args.putSerializable("installStatus", status);
        fragment.setArguments(args);
        return fragment;
    }
    
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String sku = intent.getStringExtra("sku");
                
                // The broadcasts are app-wide, so those for other products are ignored. Actions
                // other than the four handled below leave the page unchanged.
                if (!game.getSku().equals(sku))
                    return;
                
                String action = intent.getAction();
                
                if (action.equals("com.telmero.telmero.DOWNLOAD_STARTED"))
                    webView.loadUrl("javascript:setInstalling()");
                else if (action.equals("com.telmero.telmero.DOWNLOAD_FAILED"))
                    webView.loadUrl("javascript:setFailed()");
                else if (action.equals("com.telmero.telmero.DOWNLOAD_SUCCESS"))
                    webView.loadUrl("javascript:setInstalled()");    
                else if (action.equals("com.telmero.telmero.PURCHASE_PENDING"))
                    webView.loadUrl("javascript:setPurchasePending()");
                    
            }   
        };

    protected void loadProductPage() {
        setLoading(true);

        App app = App.getOrCreateInstance(getActivity());
        // The query carries the install state's ordinal, so reordering InstallState changes what
        // the page receives. For example, a tablet in landscape sends tab=1 and land=1.
        @SuppressLint("DefaultLocale") String path = String.format("/showproduct.php?id=%s&ap=%d&p=%s&tab=%d&land=%d", game.getSku(),
                    game.getInstallState().ordinal(), game.getPrice(), app.isTabletIdiom() ? 1 : 0, app.isLandscape() ? 1 : 0);
        webView.loadUrl("https://store.example/v1" + path);
    }

    /**
     * When true, shows the progress bar and hides the web view.
     */
    public void setLoading(boolean loading) {
        // Returns early when the state is unchanged, so repeated calls from onPageFinished touch
        // no views.
        if (this.loading == loading)
            return;
        this.loading = loading;

        if (loading) {
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getArguments() != null) {
            game = new GameEntry(
                getArguments().getString("skuId"),
                null, null, null, GameEntry.GameType.GAME_PACK, false);
            game.setPrice(getArguments().getString("price"));
            game.setInstallState((GameEntry.InstallState) getArguments().getSerializable("installStatus"));
            PurchaseManager.registerDownloadReceiver(getActivity(), installReceiver);
        }
    }
    
    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so broadcasts keep updating the page for as
        // long as the fragment exists.
        PurchaseManager.unregisterDownloadReceiver(getActivity(), installReceiver);        
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        webView.saveState(outState);
        outState.putBoolean("wasError", wasError);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_item, container, false);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.webView1);
        progressBar = view.findViewById(R.id.progressBar1);

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (loading)
                        setLoading(false);
                    // After an error the apology page is shown, and clearing the history stops the
                    // back key from returning to the failed page.
                    if (wasError)
                        view.clearHistory();
                }
                
                private void onErrorHit() {
                    wasError = true;
                    HelpPageLoader.loadApologies(getActivity(), webView);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // The apology page is excluded so that a failure while loading it does not
                    // trigger another load of itself.
                    if (!failingUrl.equals("file:///android_asset/OurApologies.html"))
                        onErrorHit();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    // Only the buy scheme is intercepted, and it requires the host activity to be
                    // a ShopItemActivity; every other URL loads normally in the WebView.
                    if (scheme.equals("buy"))
                    {
                        ((ShopItemActivity)getActivity()).startPurchase(game.getSku());
                        return true;
                    }
                    return false;
                }
            });

        webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Back navigates within the WebView while it has history; otherwise the key is
                    // left for the activity to handle.
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    return false;
                }
            });

        if (savedInstanceState != null)
            wasError = savedInstanceState.getBoolean("wasError", false);

        // Saved WebView state is reused only when the last page was not an error; otherwise the
        // product page is requested again.
        if (savedInstanceState != null && !wasError)
            webView.restoreState(savedInstanceState);
        else
            loadProductPage();
   }
}
