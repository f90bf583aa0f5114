/*
 * Loads an HTML help page from the assets or a file URL into a WebView after replacing fixed
 * markers in the text. buildTemplateVars builds a map from literal marker text to replacement
 * markup: stylesheet imports for the head, a viewport width, body wrappers and version strings.
 * applyVariables substitutes each key, and loadLocalUrl reads the page, applies the map and hands
 * the HTML to the WebView with the page's folder as base URL, so relative links and images still
 * resolve.
 */
package app.loader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.telmero.telmero.BuildFlags;
import com.telmero.telmero.system.App;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public abstract class HelpPageLoader
{
    private final static String TAG = "HelpPageLoader";

    /**
     * Keys are exact substrings expected in the page, such as "<head>" and "<body>"; each value
     * repeats the tag it replaces and adds content after it.
     */
    private static HashMap<String, String> buildTemplateVars(Context context)
    {
        App app = App.getOrCreateInstance(context);
        boolean tablet = app.isTabletIdiom();

        HashMap<String, String> vars = new HashMap<String, String>();

        StringBuffer headerContent = new StringBuffer("<head>\n");

        headerContent.append(String.format(
                "<style type=\"text/css\" media=\"screen\">@import \"%s\";</style>\n",
                "file:///android_asset/Help/css/instructions.css"));
        // API level 19 and older get an extra stylesheet, imported between the base and the final
        // sheet so its rules can override the base ones.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            headerContent.append(String
                    .format(
                            "<style type=\"text/css\" media=\"screen\">@import \"%s\";</style>\n",
                            "file:///android_asset/Help/css/instructions-4.4.css"));
        }
        headerContent.append(String.format(
                "<style type=\"text/css\" media=\"screen\">@import \"%s\";</style>\n",
                "file:///android_asset/Help/css/instructions-BlackPine.css"));

        vars.put("<head>", headerContent.toString());

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        boolean landscape = metrics.widthPixels > metrics.heightPixels;
        String detectedWidth = "480";

        // Viewport width is fixed by idiom and orientation: a tablet at 1280x800 is landscape and
        // gets 1024, and a phone at 720x1280 is portrait and gets 321.
        if (tablet)
            detectedWidth = (landscape ? "1024" : "768");
        else
            detectedWidth = (landscape ? "480" : "321");

        // This key matches only a viewport tag written exactly this way; any other spelling is
        // left untouched.
        vars.put("<meta name=\"viewport\" content=\"width=device-width\" />",
                String.format("<meta name=\"viewport\" content=\"width=%s, "
                                + "target-densitydpi=device-dpi, user-scalable=no\" />",
                        detectedWidth));

        String pad = tablet ? "pad" : "phone";
        vars.put("<body>", String.format("<body id=\"%s\">\n<div id=\"speccy-top\"></div>\n", pad));
        vars.put("</body>", "<div id=\"bottom-container\">"
                + "<div id=\"speccy-bottom\"></div></div>\n</body>\n");

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            // The year comes from the build timestamp in the device's default time zone, not from
            // the current date.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(BuildFlags.buildTimestamp);

            vars.put("${version}", String.format(Locale.US, "Version %s (Build %d)",
                    packageInfo.versionName, packageInfo.versionCode));
            // If the package lookup throws, neither ${version} nor ${build_year} enters the map,
            // so those markers appear verbatim in the page.
            vars.put("${build_year}", String.format(Locale.US, "%d", c.get(Calendar.YEAR)));
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return vars;
    }

    private static String applyVariables(String template, Map<String, String> vars)
    {
        // Replacement order follows HashMap iteration, so it is unspecified; this is harmless only
        // while no replacement value contains another key.
        if (vars != null)
            for (String var : vars.keySet())
                template = template.replace(var, vars.get(var));
        return template;
    }

    /**
     * Load a local URL from the Android assets directory or SD card, applying
     * any occurrence of the declared variables.
     */
    public static void loadLocalUrl(Context context, WebView view, String url)
    {
        // Only asset or file URLs pass; anything else, such as http, throws before any I/O.
        if (!URLUtil.isAssetUrl(url) && !URLUtil.isFileUrl(url))
            throw new IllegalArgumentException("Url must be local");

        int lastSlash = url.lastIndexOf("/");
        String baseUrl = url.substring(0, lastSlash + 1);

        try {
            InputStream stream;
            if (URLUtil.isAssetUrl(url))
                stream = context.getAssets().open(url.substring(22));
            else
                stream = new URL(url).openStream();

            try (InputStream handle = stream) {
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole stream as one token; an empty file has no token and becomes "".
                Scanner scanner = new Scanner(handle, "UTF-8").useDelimiter("\\A");
                String template = scanner.hasNext() ? scanner.next() : "";
                Map<String, String> vars = buildTemplateVars(context);
                String html = applyVariables(template, vars);
                view.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("Error loading URL: %s.", url), e);
        }
    }

    /**
     * Load the apologies page.
     */
    public static void loadApologies(Context context, WebView view)
    {
        // Turns on wide viewport first so the page's viewport meta tag applies.
        view.getSettings().setUseWideViewPort(true);
        String apologyUrl = "file:///android_asset/OurApologies.html";
        loadLocalUrl(context, view, apologyUrl);
    }
}
