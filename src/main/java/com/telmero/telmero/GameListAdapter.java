package com.telmero.telmero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.model.GameData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows games.
 */
public class GameListAdapter extends ArrayAdapter<GameData> implements SectionIndexer
{
	private final String tag = "GameListAdapter";
	private SparseIntArray positionToSection;
	private SparseIntArray sectionStartPositions;
	private LayoutInflater inflater;
	// Letters of sections
	private String[] sectionLabels;
	/**
	 * Holds up to 500 bitmaps by count, since sizeOf is not overridden.
	 */
	private LruCache<String, Bitmap> iconCache = new LruCache<>(500);
	private int layoutResId;

	/**
	 * Initializes the list adapter.
	 * @param context       The context to use.
	 * @param resource      Resource layout resource Id.
	 * @param games         List of games items.
	 */
	@SuppressWarnings("WeakerAccess")
	public GameListAdapter(final Context context, final int resource, final List<GameData> games)
	{
		super(context, resource, games);
		layoutResId = resource;
		inflater = LayoutInflater.from(context);

		// Sections are built from consecutive runs of the same first letter, so games must already
		// be sorted by display title. Titles "Alpha", "Beta", "Apex" give three sections A, B, A.
		final ArrayList<String> sections = new ArrayList<>();
		sectionStartPositions = new SparseIntArray();
		positionToSection = new SparseIntArray();

		// Calculate sections
		char lastSection = 0;
		// sectionIndex starts at -1 so the first game opens section 0.
		int position = 0, sectionIndex = -1;
		for (final GameData item: games)
		{
			final char section = sectionLetter(item.getDisplayTitle());

			if (section != lastSection)
			{
				// Note the current letter as section
				sections.add(Character.toString(section));
				++sectionIndex;
				sectionStartPositions.put(sectionIndex, position);
				lastSection = section;
			}

			positionToSection.put(position, sectionIndex);
			++position;
		}

		sectionLabels = sections.toArray(new String[sections.size()]);
	}

	private static char sectionLetter(final String gameTitle)
	{
		final char section;
		// An empty display title throws here.
		final char firstChar = gameTitle.charAt(0);

		if (Character.isLetter(firstChar))
		{
			section = Character.toUpperCase(firstChar);
		}
		else
		{
			// Digits, symbols and other non-letters all share the '#' section.
			section = '#';
		}
		return section;
	}

	@Override
	public int getPositionForSection(final int sectionIndex)
	{
		// An unknown section index reads as 0 from the SparseIntArray, i.e. the first row.
		return (sectionLabels.length == 0) ? 0 : sectionStartPositions.get(sectionIndex);
	}

	@Override
	public int getSectionForPosition(final int position)
	{
		// Empty list?
		if (sectionLabels.length == 0 || position < 0)
			return 0;

		// Positions past the end map to the last section.
		if (position >= getCount())
			return sectionLabels.length - 1;

		return positionToSection.get(position);
	}

	static class ViewHolder
	{
		ImageView artworkView;		// Icon of game
		TextView publisherLabel; 	// Publisher of game
		TextView titleLabel; 	// Title of game
		TextView authorsLabel; 		// Authors of game
	}

	@Override
	public View getView(final int position, final View row, final ViewGroup parent)
	{
		View rowView = row;
		ViewHolder rowViewHolder;

		// Check if an existing view is being reused, otherwise inflate the view
		if (rowView == null)
		{
			rowView = inflater.inflate(layoutResId, null);

			rowViewHolder = new ViewHolder();
			rowViewHolder.artworkView = rowView.findViewById(R.id.artworkView);
			// Cache the views
			rowViewHolder.publisherLabel = rowView.findViewById(R.id.publisherLabel);
			rowViewHolder.titleLabel = rowView.findViewById(R.id.gameTitleLabel);
			rowViewHolder.authorsLabel = rowView.findViewById(R.id.authorsLabel);

			// Associate the view holder with the rowView
			rowView.setTag(rowViewHolder);
		}
		else
		{
			rowViewHolder = (ViewHolder) rowView.getTag();
		}

		GameData game = getItem(position);
		rowViewHolder.publisherLabel.setText(game.getPublisher());
		rowViewHolder.titleLabel.setText(game.getTitle());
		// Recycled rows may have had these labels hidden, so visibility is reset on every bind.
		rowViewHolder.publisherLabel.setVisibility(View.VISIBLE);
		rowViewHolder.authorsLabel.setVisibility(View.VISIBLE);

		// Check if the artwork is in the cache
		Bitmap icon = iconCache.get(game.getFileNameKey());
		// A failed load is not cached, so it is retried each time the row is bound.
		if (icon == null)
		{
			// Not in cache, so load it

			try (InputStream inputStream = game.openIcon())
			{
				icon = BitmapFactory.decodeStream(inputStream);

				if (icon != null)
				{
					// Add the loaded bitmap to the cache
					iconCache.put(game.getFileNameKey(), icon);
				}
			}
			catch (IOException e)
			{
				// The icon could not be loaded
				Log.e(tag, String.format("Icon.png for %s could not be loaded", game.getFileNameKey()), e);
			}
		}

		// Set the artwork
		if (icon != null)
		{
			// Set the bitmap
			rowViewHolder.artworkView.setImageBitmap(icon);
		}
		else
		{
			// Set a default artwork
			rowViewHolder.artworkView.setImageResource(R.drawable.ic_tape);
		}

		final boolean hasPublisher = !TextUtils.isEmpty(game.getPublisher());
		final boolean hasAuthor = !TextUtils.isEmpty(game.getAuthor());

		// With an author but no publisher, the author moves into the publisher line and the second
		// line is hidden. With both, both lines show. With neither, both lines are hidden.
		if (!hasPublisher && hasAuthor)
		{
			rowViewHolder.publisherLabel.setText(game.getAuthor());
			rowViewHolder.authorsLabel.setVisibility(View.GONE);
		}
		else if (hasAuthor)
		{
			rowViewHolder.authorsLabel.setText(String.format(getContext().getString(R.string.by_author_format), game.getAuthor()));
		}
		else
		{
			if (!hasPublisher)
				rowViewHolder.publisherLabel.setVisibility(View.GONE);

			rowViewHolder.authorsLabel.setVisibility(View.GONE);
		}

		return rowView;
	}

	@Override
	public Object[] getSections()
	{
		return sectionLabels;
	}
}
