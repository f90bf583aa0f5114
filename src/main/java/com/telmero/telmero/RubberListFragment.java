/*
 * Builds the standard list fragment layout, then swaps its ListView for a CassetteListView that
 * draws a footer image. The new view takes the android.R.id.list id and the old view's parent, so
 * ListFragment finds it as its list.
 */
package com.telmero.telmero;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.ui.CassetteListView;

/**
 * List fragment whose list view draws a footer image.
 */
public class RubberListFragment extends ListFragment
{
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
			final Bundle savedState)
	{
		final Activity activity = getActivity();
		final ViewGroup listRootView = (ViewGroup) super.onCreateView(inflater,
				parent, savedState);
		final ListView origListView = listRootView.findViewById(android.R.id.list);

		final ViewGroup listRootParent = (ViewGroup) origListView.getParent();
		// The default list view must be removed before adding the replacement, or two views would
		// share the list id in one parent.
		listRootParent.removeView(origListView);

		final CassetteListView rubberListView = new CassetteListView(activity);
		rubberListView.setId(android.R.id.list);
		rubberListView.setDrawSelectorOnTop(false);
		rubberListView.setFooterDrawable(getResources().getDrawable(R.drawable.rubber_48k_bottom));
		// The replacement fills its parent.
		listRootParent.addView(rubberListView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		return listRootView;
	}

	/**
	 * Returns the custom list view that replaced the default one.
	 * @return Custom list view.
	 */
	public CassetteListView getRubberListView()
	{
		// The cast holds only after onCreateView has swapped in the CassetteListView.
		return (CassetteListView) getListView();
	}
}
