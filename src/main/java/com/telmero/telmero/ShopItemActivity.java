/*
 * Hosts a ShopItemFragment for one product, fed from the intent built by createIntent, and starts
 * either a purchase or a free download for it.
 */
package com.telmero.telmero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.events.PurchaseManager;
import app.model.GameEntry;

/**
 * A product's page from the shop, from which it can be bought.
 */
public class ShopItemActivity extends Activity {
    /**
     * The keys put here are read back in onCreate, so both must change together; installState
     * travels as a Serializable.
     */
    public static Intent createIntent(Context context, String title, String skuId, String price,
            GameEntry.InstallState installState) {
        Intent intent = new Intent(context, ShopItemActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("skuId", skuId);
        intent.putExtra("price", price);
        intent.putExtra("installState", installState);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra("title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.web_view_container, ShopItemFragment.newInstance(
                            getIntent().getStringExtra("skuId"),
                            getIntent().getStringExtra("price"),
                            (GameEntry.InstallState) getIntent().getSerializableExtra("installState")))
                    .commit();
        }
    }

    /** Starts the store's purchase flow for the product; a free one is downloaded at once. */
    public void startPurchase(String sku) {
        // SKUs ending in "_free" skip the store's purchase flow; e.g. "pack1_free" is downloaded
        // directly, while "pack1" goes through launchPurchaseFlow.
        if (sku.endsWith("_free")) {
            PurchaseManager.getInstance(this).startFreeDownload(sku);
        } else {
            PurchaseManager.getInstance(this).launchPurchaseFlow(this, sku);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up closes this screen and returns to the screen below it.
        finish();
        return true;
    }
}
