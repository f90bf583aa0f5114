/*
 * Identifies one adapter row by its group and child index, and packs both into a single ID.
 */
package app.ui;

/**
 * One row of a GroupedAdapter: a group's header (index -1) or the child at index in its group.
 */
public class AdapterRow
{
	private final int groupPosition;
	private final int index;

	public AdapterRow(int groupPosition, int index)
	{
		this.groupPosition = groupPosition;
		this.index = index;
	}

	public int getSectionIndex()
	{
		return groupPosition;
	}

	public int getIndex()
	{
		return index;
	}

	public boolean isHeader()
	{
		return index == -1;
	}

	/** Unique within the adapter: the group in the high half, the child in the low half. */
	public long getId()
	{
		// The mask keeps a header's -1 from sign-extending over the group bits: group 2, index -1
		// gives 0x2FFFFFFFF.
		return ((long) groupPosition << 32) | (index & 0xFFFFFFFFL);
	}
}
