/*
 * Decodes a drawable resource into a bitmap once, in the constructor, and wraps it as a
 * BitmapDrawable; no tile mode is set here.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable made from a drawable resource, for tiling behind a view.
 */
public class TiledBackgroundDrawable extends BitmapDrawable
{
	public TiledBackgroundDrawable(Resources resources, int drawableId)
	{
		super(resources, BitmapFactory.decodeResource(resources, drawableId));
	}
}
