/*
 * Starts the app's launcher activity under Robolectric and prints its title and the text of each
 * list row, one line per row. start() resolves the activity through the package manager and waits
 * for the list adapter that loads in the background. Each row view is then flattened by text(),
 * which joins the text of visible TextViews depth first.
 */
package com.telmero.telmero.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import store.StoreServer;

/**
 * The start, with Robolectric as the device: resolves the launcher activity from the manifest,
 * starts it, lets its list load, and prints what the screen shows. The stand-in store serves the
 * products folder named by the property store.products (none when unset). Run by the README's
 * start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String products = System.getProperty("store.products");
        // Without the property an empty temporary folder is served, so the shop has no products.
        StoreServer.start(products != null ? new File(products) : Files.createTempDirectory("products").toFile());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The intent is restricted to this package, so the launcher activity from this app's
        // manifest is the one resolved.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        ListView list = activity.findViewById(android.R.id.list);
        // Up to 500 rounds of 10 ms, about five seconds; on time-out the adapter stays null and
        // that is reported below.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("== " + activity.getTitle());
        ListAdapter rows = list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // Row 0 is marked as the header and every later row as an item.
            System.out.println((i == 0 ? "[header] " : "- ") + text(rows.getView(i, null, list)));
        }
        if (rows == null) {
            System.out.println("(the list did not load)");
        }
    }

    private static String text(View view) {
        // A hidden view and everything under it give no text, so labels hidden in a row are left
        // out.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text is followed by a space, so a row prints as its labels separated by spaces,
            // with one trailing.
            return ((TextView) view).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
