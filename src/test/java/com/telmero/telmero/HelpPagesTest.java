/*
 * Drives the app's web page screens under Robolectric: the help menu item, a game's instructions
 * and Tipshop rows on its detail screen, a remote page that fails, and the loader's refusal to
 * fill in remote pages. Each test builds the starting activity, takes the intent it starts, and
 * hands it to page(). That helper starts ThemedWebViewActivity with the intent and reads back the
 * last HTML and base URL its web view was given. setUp clears the app's singletons and the product
 * catalogue through TestApp.reset() before each test.
 */
package com.telmero.telmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import app.loader.HelpPageLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {
    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Every test then runs with this default input method set in the secure settings of the
        // Robolectric application.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime");
    }

    /** Starts the page that an activity asked for, and returns what its web view was given. */
    private static ShadowWebView.LoadDataWithBaseURL page(Intent started) {
        // The intent must name ThemedWebViewActivity; an intent for any other screen fails here
        // before anything is built.
        assertEquals(ThemedWebViewActivity.class.getName(), started.getComponent().getClassName());
        ThemedWebViewActivity activity = Robolectric.buildActivity(ThemedWebViewActivity.class, started).setup().get();
        // Runs work posted to the main looper during setup, so a load that is posted rather than
        // done in onCreate has reached the web view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The title extra becomes the activity title, which ties the caller's label to the page
        // shown.
        assertEquals(started.getStringExtra("title"), activity.getTitle().toString());
        WebView web = activity.findViewById(R.id.webView1);
        // Null when the page was loaded by URL instead of as HTML data.
        return shadowOf(web).getLastLoadDataWithBaseURL();
    }

    @Test
    public void theHelpMenuItemOpensTheHelpPageWithItsTemplateFilledIn() {
        GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
        // The menu item starts the page rather than showing it, so the page is read from the next
        // started activity.
        shadowOf(list).clickMenuItem(R.id.action_help);
        ShadowWebView.LoadDataWithBaseURL help = page(shadowOf(list).getNextStartedActivity());

        // Relative links and stylesheets in the help HTML resolve against the Help asset folder.
        assertEquals("file:///android_asset/Help/", help.baseUrl);
        assertTrue(help.data.contains("@import \"file:///android_asset/Help/css/instructions-BlackPine.css\""));
        assertTrue(help.data.contains("<body id=\"phone\">"));
        assertTrue(help.data.contains("<meta name=\"viewport\" content=\"width=321, target-densitydpi=device-dpi, user-scalable=no\" />"));
        assertTrue(help.data.contains("Version 1.0 (Build 1), &copy;2024"));
        // No ${ is left, so every placeholder in the template was replaced, not only the ones
        // checked above.
        assertFalse(help.data.contains("${"));
    }

    @Test
    public void aGamesInstructionsOpenFromItsDetailScreen() throws Exception {
        // The infoseekId 123 is what the Tipshop row later turns into wosid=0000123, padded with
        // zeros to seven digits.
        File game = TestApp.game(new File(TestApp.app().getPurchasedGamesDir()), "Knight.tzx",
                Map.of("gameTitle", "Knight", "instructions", "Instructions.html", "infoseekId", 123));
        Files.write(new File(game, "Instructions.html").toPath(), "<html><body><p>Find the key.</p></body></html>".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class).putExtra("gameFileName", "Knight.tzx");
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
        ListView list = detail.findViewById(android.R.id.list);
        TestApp.clickRow(list, "Original instructions");
        Intent started = shadowOf(detail).getNextStartedActivity();
        ShadowWebView.LoadDataWithBaseURL instructions = page(started);
        // The page body gets the phone id and an empty speccy-top div ahead of the game's own
        // paragraph, with the game's own body tag not in between.
        assertTrue(instructions.data.contains("<body id=\"phone\">\n<div id=\"speccy-top\"></div>\n<p>Find the key.</p>"));
        // The base URL is the game's folder with a trailing slash, so files beside
        // Instructions.html resolve.
        assertEquals("file://" + game.getPath() + "/", instructions.baseUrl);
        // Recreating the activity, as a rotation does, must still give a menu with the help item.
        ThemedWebViewActivity recreated = Robolectric.buildActivity(ThemedWebViewActivity.class, started).setup().recreate().get();
        RoboMenu menu = new RoboMenu(recreated);
        recreated.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_help));
        // The detail list is still usable after the web page was started, so the second row is
        // clicked on the same screen.
        TestApp.clickRow(list, "The Tipshop");
        Intent tipshop = shadowOf(detail).getNextStartedActivity();
        assertEquals("Knight at The Tipshop", tipshop.getStringExtra("title"));
        assertTrue(tipshop.getStringExtra("url").endsWith("info.pl?wosid=0000123"));
    }

    @Test
    public void aPageThatFailsShowsTheApologies() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemedWebViewActivity.class)
                .putExtra("url", "https://www.example.com/tips").putExtra("title", "Tips");
        ThemedWebViewActivity activity = Robolectric.buildActivity(ThemedWebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView1);
        assertEquals("https://www.example.com/tips", shadowOf(web).getLastLoadedUrl());
        // Three history entries give the web view somewhere to go back to.
        for (String page : new String[] {"tips", "tips/1", "tips/2"})
            shadowOf(web).pushEntryToHistory("https://www.example.com/" + page);
        // View keeps its OnKeyListener in a private ListenerInfo, so the listener the activity set
        // is reached by reflection.
        View.OnKeyListener back = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        back.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A down and an up together make one back step, so the listener acts on only one of the
        // two events.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Error code -2, WebViewClient's host lookup error, for the page's own URL makes the
        // client replace the page with the apology page.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://www.example.com/tips");
        ShadowWebView.LoadDataWithBaseURL apologies = shadowOf(web).getLastLoadDataWithBaseURL();
        // The apology page is based at the asset root, not at the Help folder the help page uses.
        assertEquals("file:///android_asset/", apologies.baseUrl);
        assertTrue(apologies.data.contains("Our apologies"));
        assertTrue(apologies.data.contains("Version 1.0 (Build 1)"));
    }

    @Test
    public void onlyLocalPagesAreFilledIn() {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        try {
            // A remote URL must throw IllegalArgumentException before anything is loaded.
            HelpPageLoader.loadLocalUrl(RuntimeEnvironment.getApplication(), web, "http://store.example/v1/help.html");
            fail("a remote page was loaded as a template");
        } catch (IllegalArgumentException expected) {
        }
        // A local asset that does not exist loads nothing and throws nothing.
        HelpPageLoader.loadLocalUrl(RuntimeEnvironment.getApplication(), web, "file:///android_asset/Help/missing.html");
        assertEquals(null, shadowOf(web).getLastLoadDataWithBaseURL());
    }
}
