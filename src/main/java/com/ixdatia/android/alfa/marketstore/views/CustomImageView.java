/*
 * Image view that sizes itself to its drawable's aspect ratio, using a fixed 122dp height unless
 * the image is relatively wider than the space offered.
 */
package com.ixdatia.android.alfa.marketstore.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class CustomImageView extends ImageView 
{
	/**
	 * 122dp, converted to pixels in every constructor and then used as the fixed height in
	 * onMeasure.
	 */
	private float height = 122f;

	public CustomImageView(Context context) 
	{
		super(context);
		height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	public CustomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try 
		{
			Drawable d = getDrawable();
			// With no drawable the view takes up no space.
			if (d == null) setMeasuredDimension(0, 0);
			else 
			{
				float imageSideRatio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
				float viewSideRatio = (float) MeasureSpec.getSize(widthMeasureSpec) / (float) MeasureSpec.getSize(heightMeasureSpec);
				
				float width = height * imageSideRatio;
				setMeasuredDimension((int) width, (int) height);
				
				// When the image is at least as wide, relative to its height, as the offered
				// space, it takes the full offered width instead. A 200x100 image in a 400x300
				// spec has a ratio of 2 against 1.33, so it measures 400x200.
				if (imageSideRatio >= viewSideRatio) 
				{
					final int w = MeasureSpec.getSize(widthMeasureSpec);
					int h = (int) (w / imageSideRatio);
					setMeasuredDimension(w, h);
				}
			}
		} 
		catch (Exception e) 
		{
			// Any exception thrown while measuring falls back to ImageView's own measurement.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
