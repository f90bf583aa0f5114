/*
 * Extends ListView to paint two decorations over its rows after the children draw. The first is a
 * cassette bitmap with a drop shadow, placed beside an anchor view inside a header row and rotated
 * by a set angle. The second is a footer drawable shown when the list reaches its end. setCassette
 * renders the shadowed bitmap once and adds the header, and setFooterDrawable adds a Space footer
 * sized to the drawable. dispatchDraw measures the anchor's position the first time it can and
 * caches it in cassetteOffset, so the cassette then tracks its row while scrolling.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.Space;

import com.telmero.telmero.R;

public class CassetteListView extends ListView
{
	protected Drawable footerDrawable;
	protected View footerView;
	protected View headerView;
	protected Drawable cassetteDrawable;
	protected View cassetteAnchor;
	protected int cassetteHeight;
	protected int cassettePosition;
	protected int cassetteRotation;
	/**
	 * Index 0 holds the anchor's left edge in list coordinates. Index 1 holds the anchor's top
	 * until dispatchDraw turns it into the distance from the anchor to the top of the cassette
	 * row; zero there means not yet measured.
	 */
	protected int[] cassetteOffset = new int[2];

	public CassetteListView(Context context)
	{
		super(context);
	}

	/**
	 * Adds the view's left and top to those of each ancestor, minus each ancestor's scroll, until
	 * it reaches this list. For example, a view at top 10 in an unscrolled layout at top 200 gives
	 * offset[1] = 210. Returns false if the parent chain ends before this list, and offset then
	 * holds only a partial sum.
	 */
	protected boolean computeOffsetInList(View view, int[] offset)
	{
		offset[0] = view.getLeft();
		offset[1] = view.getTop();

		ViewParent parent = view.getParent();

		while (parent instanceof View)
		{
			View parentView = (View)parent;

			if (parentView.equals(this))
				return true;

			offset[0] -= parentView.getScrollX();
			offset[1] -= parentView.getScrollY();
			offset[0] += parentView.getLeft();
			offset[1] += parentView.getTop();

			parent = parentView.getParent();
		}

		return false;
	}

	/**
	 * Builds a bitmap 10dp wider and 15dp taller than the cassette. It draws the cassette's alpha
	 * mask twice: once blurred outward by 4dp, and once as a plain 0x99-alpha black fill. The
	 * second pass is needed because an OUTER blur leaves the shape's interior empty. The cassette
	 * is then drawn on top. A positive rotation puts the shadow down and to the right; otherwise
	 * the cassette shifts right and the shadow falls down and to the left.
	 */
	public void setCassette(Bitmap cassette, View header, int anchorViewId, int position, int rotation)
	{
		int imgWidth = cassette.getWidth();
		int imgHeight = cassette.getHeight();
		DisplayMetrics display = getResources().getDisplayMetrics();
		int shadowRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, display);
		int shadowBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, display);
		int gradientHalfWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, display);
		Bitmap shadow = Bitmap.createBitmap(imgWidth + shadowRight, imgHeight + shadowBottom, Bitmap.Config.ARGB_8888);
		Bitmap alpha = cassette.extractAlpha();
		Canvas canvas = new Canvas(shadow);

		Paint paint = new Paint(0);
		paint.setColor(Color.BLACK);
		paint.setMaskFilter(new BlurMaskFilter(gradientHalfWidth, BlurMaskFilter.Blur.OUTER));
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		if (rotation > 0)
		{
			Matrix shadowOffset = new Matrix();
			shadowOffset.postTranslate(shadowRight - gradientHalfWidth, shadowBottom - gradientHalfWidth);
			canvas.drawBitmap(alpha, shadowOffset, paint);

			paint.setColor(0x99000000);
			paint.setMaskFilter(null);
			canvas.drawBitmap(alpha, shadowOffset, paint);

			paint.setColor(Color.BLACK);
			canvas.drawBitmap(cassette, 0, 0, paint);
		}
		else
		{
			Matrix shadowOffset = new Matrix();
			shadowOffset.postTranslate(gradientHalfWidth, shadowBottom - gradientHalfWidth);
			canvas.drawBitmap(alpha, shadowOffset, paint);

			paint.setColor(0x99000000);
			paint.setMaskFilter(null);
			canvas.drawBitmap(alpha, shadowOffset, paint);

			paint.setColor(Color.BLACK);
			canvas.drawBitmap(cassette, shadowRight, 0, paint);
		}

		cassetteDrawable = new BitmapDrawable(getResources(), shadow);

		headerView = header;
		// The header is added as not selectable. position is a ListView position compared against
		// visible positions, so header rows count toward it.
		addHeaderView(headerView, null, false);

		cassettePosition = position;
		cassetteAnchor = headerView.findViewById(anchorViewId);
		// The cassette is scaled so its drawn height equals this dimension.
		cassetteHeight = getResources().getDimensionPixelSize(R.dimen.cassette_box_height);
		cassetteRotation = rotation;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Children draw first, so both decorations paint on top of the rows.
		super.dispatchDraw(canvas);

		if ((cassetteDrawable != null) && (getAdapter() != null))
		{
			if ((cassettePosition >= getFirstVisiblePosition()) && cassettePosition <= getLastVisiblePosition())
			{
				View v = getChildAt(cassettePosition - getFirstVisiblePosition());

				// The measurement only runs while offset[1] is still zero and the anchor is
				// reachable. After that the cached difference is reused, so only the row's current
				// top is needed each frame.
				if ((cassetteOffset[1] == 0) && computeOffsetInList(cassetteAnchor, cassetteOffset))
				{
					int offsetAdjust[] = new int[2];
					computeOffsetInList(v, offsetAdjust);

					cassetteOffset[1] = offsetAdjust[1] - cassetteOffset[1];
				}

				if (cassetteOffset[1] != 0)
				{
					//Scale the cassette to the box height
					float scale = (float)cassetteHeight / cassetteDrawable.getIntrinsicHeight();
					int scaledWidth = (int)(cassetteDrawable.getIntrinsicWidth() * scale);
					int height = (int)(cassetteDrawable.getIntrinsicHeight() * scale);
					int visibleTop = v.getTop() - cassetteOffset[1];
					// Aligns the cassette's right edge with the anchor's right edge.
					int visibleLeft = cassetteOffset[0] + cassetteAnchor.getWidth() - scaledWidth;

					cassetteDrawable.setBounds(visibleLeft, visibleTop, visibleLeft + scaledWidth, visibleTop + height);

					canvas.save();
					// Rotates about the cassette's centre. save and restore keep the rotation from
					// affecting the footer drawn next.
					canvas.rotate(cassetteRotation, visibleLeft + scaledWidth / 2, visibleTop + height / 2);
					cassetteDrawable.draw(canvas);
					canvas.restore();
				}
			}
		}

		if (footerDrawable != null && getAdapter() != null)
		{
			int lastVisible = getLastVisiblePosition();
			int count = getAdapter().getCount();

			// Because setFooterDrawable adds a Space footer, getAdapter returns the header/footer
			// wrapper, and its count includes that Space. So this test is true when the Space is
			// on screen, and dt is the Space's top.
			if ((count > 0) && (lastVisible == count - 1))
			{
				int w = getWidth();
				int h = getHeight();

				int dw = footerDrawable.getIntrinsicWidth();
				int dh = footerDrawable.getIntrinsicHeight();
				// Centred horizontally: a list 1080px wide and a drawable 400px wide give dl =
				// 340.
				int dl = (w - dw) / 2;
				int dt = (int)getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getY();

				footerDrawable.setBounds(dl, dt, dl + dw, dt + dh);
				footerDrawable.draw(canvas);
			}
		}
	}

	/**
	 * Only a BitmapDrawable or null is accepted. The Space footer is added once and kept. Passing
	 * null stops the drawing but leaves the Space at its last minimum height.
	 */
	public void setFooterDrawable(Drawable footer)
	{
		if (footer != null && !(footer instanceof BitmapDrawable))
			throw new RuntimeException("footerDrawable is not an instance of BitmapDrawable");

		footerDrawable = footer;

		if (footerView == null)
		{
			footerView = new Space(getContext());

			addFooterView(footerView, null, false);
		}

		if (footer != null)
			footerView.setMinimumHeight(footer.getIntrinsicHeight());
	}

	public Drawable getFooterDrawable()
	{
		return footerDrawable;
	}
}
