/*
 * Loads a URL from the fragment arguments into the inherited WebView. Asset and file URLs go
 * through HelpPageLoader, and other URLs go straight to the WebView. A WebViewClient drives the
 * progress bar, swaps in an apologies page when a load fails, and serves ftp image requests
 * itself. errorOccurred is shared by the client callbacks, loadContent and the saved state, so a
 * failed load does not show the spinner again and is reloaded rather than restored. The Back key
 * steps through WebView history first.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.loader.HelpPageLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class ThemedWebViewFragment extends BaseWebFragment
{
	private static final String TAG = "ThemedWebViewFragment";
	private static final String SAVED_WAS_ERROR = "wasError";

	private boolean errorOccurred = false;

	/**
	 * The path must contain a dot, because everything from the last dot onward is taken. For
	 * example, "pic.JPG" becomes ".jpg" and maps to image/jpeg; unknown extensions get a generic
	 * binary type.
	 */
	private static String getMimeType(String fullPath)
	{
		String extension = fullPath.substring(fullPath.lastIndexOf(".")).toLowerCase(Locale.US);

		if (extension.equals(".png"))
			return "image/png";

		else if (extension.equals(".jpg") || extension.equals(".jpeg"))
			return "image/jpeg";

		else if (extension.equals(".gif"))
			return "image/gif";

		return "application/octet-stream";
	}

	/**
	 * Only .png, .jpg and .gif count as images here.
	 */
	private static boolean isImageFile(String fullPath)
	{
		String extension = fullPath.substring(fullPath.lastIndexOf(".")).toLowerCase(Locale.US);
		return (extension.equals(".png") || extension.equals(".jpg") || extension.equals(".gif"));
	}

	public void loadContent(String url)
	{
		// Cleared so that onPageStarted shows the progress bar for the new load.
		errorOccurred = false;

		//Local pages go through the help page loader
		if (URLUtil.isAssetUrl(url) || URLUtil.isFileUrl(url))
			HelpPageLoader.loadLocalUrl(getActivity(), getWebView(), url);

		else
			getWebView().loadUrl(url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		getWebView().setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				setLoading(false);

				// Clearing history after an error means Back does not step back into the failed
				// page.
				if (errorOccurred)
					view.clearHistory();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				// Once an error is recorded, later page starts such as the apologies page show no
				// spinner until loadContent resets the flag.
				if (!errorOccurred)
					setLoading(true);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				//Don't render apologies page as an error
				if (failingUrl.equals("file:///android_asset/OurApologies.html"))
					return;

				//Loading the apologies page starts another page load, so remember the error
				//to keep the progress bar from showing again
				errorOccurred = true;
				HelpPageLoader.loadApologies(getActivity(), getWebView());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				//Let the WebView load clicked links itself
				return false;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url)
			{
				//Fetch images over ftp ourselves
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();

				if (scheme.equals("ftp"))
					if (isImageFile(url))
					{
						try
						{
							URL u = new URL(url);
							URLConnection uc = u.openConnection();

							BufferedInputStream bis = new BufferedInputStream(uc.getInputStream());

							// Returns the connection's stream with a MIME type chosen by
							// extension. On IOException the request falls through to the default
							// handling below.
							return new WebResourceResponse(getMimeType(url), "binary", bis);
						}
						catch (IOException e)
						{
							Log.d(TAG, "Failed to download file.", e);
						}
					}

				return super.shouldInterceptRequest(view, url);
			}
		});

		getWebView().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Back's key down first steps through WebView history. Otherwise the key is not
				// consumed and the activity handles it.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
						&& getWebView().canGoBack())
				{
					getWebView().goBack();
					return true;
				}

				return false;
			}
		});

		if ((getArguments() != null) && getArguments().containsKey("url"))
		{
			// The title argument is optional and only replaces the activity title when present.
			if (getArguments().containsKey("title"))
			{
				String title = getArguments().getString("title");

				getActivity().setTitle(title);
			}

			String url = getArguments().getString("url");

			WebSettings settings = getWebView().getSettings();

			// Local pages use a wide viewport. Remote pages open zoomed out with pinch zoom but no
			// on-screen zoom buttons.
			if (URLUtil.isAssetUrl(url) || URLUtil.isFileUrl(url))
				settings.setUseWideViewPort(true);

			else
			{
				settings.setLoadWithOverviewMode(true);
				settings.setBuiltInZoomControls(true);
				settings.setDisplayZoomControls(false);
			}

			//A page that failed is loaded again rather than restored
			if (savedInstanceState != null)
				errorOccurred = savedInstanceState.getBoolean(SAVED_WAS_ERROR, false);

			// Only a remote page that loaded without error is restored from saved state. Local
			// pages and failed loads are always loaded again. For example, rotating the device
			// after a remote error reloads the URL.
			if ((savedInstanceState == null) || errorOccurred || URLUtil.isAssetUrl(url) || URLUtil.isFileUrl(url))
				loadContent(url);

			else
				getWebView().restoreState(savedInstanceState);
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The WebView state and the error flag go into the same bundle that onCreateView reads on
		// recreation.
		getWebView().saveState(outState);
		outState.putBoolean(SAVED_WAS_ERROR, errorOccurred);
	}
}
