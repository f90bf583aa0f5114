/*
 * Flattens a GroupedDataSource into one list of rows. Each group with a non-empty title gets a
 * header row, followed by one row per child. The rows are built in the constructor and rebuilt on
 * every notifyDataSetChanged. Enabled state, view types and views are delegated to the source by
 * flat position, so the source must number rows the same way.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class GroupedAdapter extends BaseAdapter
{
	private GroupedDataSource source;
	private ArrayList<AdapterRow> items;

	public GroupedAdapter(GroupedDataSource source)
	{
		if (source == null)
			throw new IllegalArgumentException("datasource cannot be null");

		this.source = source;

		buildItems();
	}

	private void buildItems()
	{
		items = new ArrayList<>();

		// Example: group 0 titled "A" with two children and group 1 with an empty title and one
		// child give rows (0,-1), (0,0), (0,1), (1,0). A child index of -1 marks a header.
		for (int i = 0; i < source.getGroupCount(); i++)
		{
			if (!TextUtils.isEmpty(source.getGroupTitle(i)))
				items.add(new AdapterRow(i, -1));

			for (int j = 0; j < source.getChildCount(i); j++)
				items.add(new AdapterRow(i, j));
		}
	}

	@Override
	public boolean isEnabled(int position)
	{
		return source.isItemEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		AdapterRow ar = items.get(position);

		// A header row returns its group title, and a child row returns the AdapterRow itself.
		if (ar.isHeader())
			return source.getGroupTitle(ar.getSectionIndex());
		else
			return ar;
	}

	@Override
	public long getItemId(int position)
	{
		return items.get(position).getId();
	}

	@Override
	public int getViewTypeCount()
	{
		return source.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position)
	{
		return source.getItemViewType(position);
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Rows are rebuilt before the list is told to redraw, so counts and positions match the
		// source's new data.
		buildItems();

		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return source.getView(position, convertView, parent);
	}

	public AdapterRow getEntry(int position)
	{
		return items.get(position);
	}
}
