/*
 * Hosts a WebView and a progress bar from one inflated layout and switches between them while a
 * page loads. It passes pause and resume on to the WebView. Subclasses reach the WebView through
 * getWebView, which returns null between onDestroyView and the next onCreateView.
 */
package app.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.telmero.telmero.R;

public class BaseWebFragment extends Fragment
{
	/**
	 * Set in onCreateView and cleared in onDestroyView, so getWebView never hands out a WebView
	 * from a destroyed layout.
	 */
	private boolean viewCreated;

	private ProgressBar progressBar;
	private WebView webView;

	/**
	 * Showing the spinner leaves the WebView's visibility unchanged; only the finished state makes
	 * the WebView visible.
	 */
	protected void setLoading(boolean loading)
	{
		if (loading)
			progressBar.setVisibility(View.VISIBLE);

		else
		{
			progressBar.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = v.findViewById(R.id.webView1);
		progressBar = v.findViewById(R.id.progressBar1);

		viewCreated = true;

		return v;
	}

	@Override
	public void onDestroyView()
	{
		viewCreated = false;

		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		webView.onPause();
	}

	@Override
	public void onResume()
	{
		webView.onResume();

		super.onResume();
	}

	public WebView getWebView()
	{
		return viewCreated ? webView : null;
	}
}
