/*
 * Supplies group counts, child counts and titles to GroupedAdapter. It also gives per-row enabled
 * state, view types and views, addressed by flattened row position.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

public interface GroupedDataSource
{
	int getChildCount(int groupPosition);

	int getGroupCount();

	CharSequence getGroupTitle(int groupPosition);

	boolean isItemEnabled(int position);

	int getItemViewType(int position);

	int getViewTypeCount();

	View getView(int position, View convertView, ViewGroup parent);
}
