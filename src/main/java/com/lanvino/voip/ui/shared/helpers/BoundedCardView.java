/*
 * Card view that caps its measured size at optional width and height limits read from layout
 * attributes. onMeasure shrinks the size in each incoming measure spec to its limit when the
 * parent offers more, keeping the spec's mode, then lets CardView measure as usual.
 */
package com.lanvino.voip.ui.shared.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.lanvino.voip.R;

/**
 * View that won't be bigger than its configured bounds.
 */

public class BoundedCardView extends CardView
{
	private int boundedWidth;
	private int boundedHeight;

	public BoundedCardView(Context context)
	{
		super(context);
		// Zero disables a bound, so a card built in code without attributes is never limited.
		boundedWidth = 0;
		boundedHeight = 0;
	}

	public BoundedCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);
		// BoundedView attribute indices: 1 = width bound, 0 = height bound
		boundedWidth = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
		boundedHeight = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Only a smaller bound changes the spec. An offered 800px with bound 600 becomes 600,
		// while an offered 400 stays 400. A spec whose size is 0 is left unchanged.
		if (boundedWidth > 0)
		{
			if (boundedWidth < measuredWidth)
			{
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.getMode(widthMeasureSpec));
			}
		}
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (boundedHeight > 0)
		{
			if (boundedHeight < measuredHeight)
			{
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.getMode(heightMeasureSpec));
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
