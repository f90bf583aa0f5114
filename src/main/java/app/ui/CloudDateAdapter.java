/*
 * Shows a fixed array of dates as numbered rows, followed by one extra cloud row at index
 * dates.length. Each row shows a short date and time, or a placeholder when its date is null. Two
 * view types give the cloud row its own layout with an icon and a spinner. While busy, every row
 * is disabled and the cloud row shows the spinner instead of the icon. setBusy and setCloudDate
 * both refresh the list.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmero.telmero.R;

import java.text.DateFormat;
import java.util.Date;

public class CloudDateAdapter extends BaseAdapter
{
	private Date[] dates;
	private Date cloudDate;
	private String emptyText;
	private boolean busy;
	/**
	 * When true, rows count as enabled even if their date is null, so empty slots can still be
	 * chosen.
	 */
	private boolean cloudEnabled;
	private LayoutInflater inflater;

	public CloudDateAdapter(Context context, Date[] dates, Date cloudDate, boolean cloudEnabled)
	{
		this.dates = dates;
		this.cloudDate = cloudDate;
		this.cloudEnabled = cloudEnabled;

		inflater = LayoutInflater.from(context);

		emptyText = context.getResources().getString(R.string.empty_brackets);
	}

	public void setCloudDate(Date date)
	{
		cloudDate = date;

		notifyDataSetChanged();
	}

	public void setBusy(boolean val)
	{
		// An unchanged value returns early, which avoids a needless redraw.
		if (val == busy)
			return;

		busy = val;

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// The extra row is the cloud slot, so an empty array still produces one row.
		return dates.length + 1;
	}

	@Override
	public Object getItem(int i)
	{
		if (isCloudSlot(i))
			return cloudDate;

		return dates[i];
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int i)
	{
		if (busy)
			return false;

		if (isCloudSlot(i))
			return ((cloudDate != null) || cloudEnabled);

		return ((dates[i] != null) || cloudEnabled);
	}

	@Override
	public int getItemViewType(int i)
	{
		return (isCloudSlot(i)) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent)
	{
		ViewHolder wrapper;

		// The list only reuses convertView within the same view type, so the tagged holder matches
		// the layout. In the plain list layout, the icon and progress lookups return null.
		if (convertView == null)
		{
			wrapper = new ViewHolder();

			if (isCloudSlot(i))
				convertView = inflater.inflate(R.layout.cloud_slot_cell, null);
			else
				convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);

			wrapper.text = convertView.findViewById(android.R.id.text1);
			wrapper.icon = convertView.findViewById(R.id.icon1);
			wrapper.progress = convertView.findViewById(R.id.progressBar1);

			convertView.setTag(wrapper);
		}
		else
			wrapper = (ViewHolder)convertView.getTag();

		Date d = isCloudSlot(i) ? cloudDate : dates[i];
		String txtDate = (d == null) ? emptyText : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d);

		// Numbers start at 1. With three local dates, the cloud row reads "4. " followed by its
		// date or the placeholder.
		wrapper.text.setText(String.format("%d. %s", i + 1, txtDate));
		// Uses the same rule as isEnabled, so the text greys out exactly when the row cannot be
		// picked.
		wrapper.text.setEnabled(!busy && ((d != null) || cloudEnabled));

		//Only the cloud slot cell has the icon and progress views
		if ((wrapper.icon != null) && (wrapper.progress != null))
		{
			wrapper.icon.setVisibility(busy ? View.GONE : View.VISIBLE);
			wrapper.progress.setVisibility(busy ? View.VISIBLE : View.GONE);
		}

		return convertView;
	}

	public boolean isCloudSlot(int i)
	{
		return (i == dates.length);
	}

	static class ViewHolder
	{
		TextView text;
		ImageView icon;
		ProgressBar progress;
	}
}
