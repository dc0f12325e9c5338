package com.mivorio.dev341420.app387170;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Tints an ImageView with a color state list through a color filter. The constructors read the
 * imageTint attribute, and setTint replaces the list and the PorterDuff mode at runtime. Each time
 * the tint is applied, the list picks the color for the current drawable state, and
 * drawableStateChanged applies it again when the list is stateful.
 */
public class TintableImageView extends ImageView {
	/**
	 * Null means no tint, and applyTint then does nothing.
	 */
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readTintAttributes(context, attrs, defStyle);
	}

	private void applyTint() {
		if (tintList != null) {
			// TRANSPARENT is used when no state in the list matches.
			int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
			setColorFilter(color, tintMode);
		}
	}
	
	private void readTintAttributes(Context context, AttributeSet attrs, int defStyle) {
		// A Resources.NotFoundException is swallowed, leaving tintList unchanged; on a new view it
		// stays null.
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				int resourceId = a.getResourceId(R.styleable.TintableImageView_imageTint, 0);
				// A resource reference is loaded through AppCompatResources; otherwise an inline
				// color value is read as the list.
				if (resourceId != 0) 
					tintList = AppCompatResources.getColorStateList(context, resourceId);
				else
					tintList = a.getColorStateList(R.styleable.TintableImageView_imageTint);

				a.recycle();
				applyTint();
			}
		} catch (Resources.NotFoundException e) {
		}
	}

	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tintList = tint;
		this.tintMode = tintMode;
	
		// A null tint clears the filter rather than applying TRANSPARENT.
		if (tint != null) {
			int color = tint.getColorForState(getDrawableState(), Color.TRANSPARENT);
			super.setColorFilter(color, tintMode);
			invalidate();
	    } else 
	    	super.clearColorFilter();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A non-stateful list always yields the same color, so it needs no reapplying.
		if (tintList != null && tintList.isStateful()) 
			applyTint();
	}
}
