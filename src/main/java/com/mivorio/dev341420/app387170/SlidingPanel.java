/*
 * Adds a fade-out hide to a LinearLayout and keeps the hidden flag across instance-state saves.
 * The constructor reads the panelDuration attribute, loads the fade animation, sets its length and
 * attaches the shared listener. hide() marks the panel hidden and starts the fade, and the
 * listener sets it GONE when the fade ends. On restore, a saved hidden flag sets GONE at once,
 * without replaying the fade.
 */
package com.mivorio.dev341420.app387170;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	/**
	 * Only onAnimationEnd acts, so the panel stays laid out and visible while fading and leaves
	 * the layout only after the fade finishes.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// 300 ms applies when the attribute is absent.
		duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
		// The attribute must be read before recycle, because the TypedArray can't be used after
		// it.
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// This overrides whatever duration the fade resource itself declares.
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	/**
	 * Fades the panel out; the listener sets it GONE at the end.
	 */
	public void hide() {
		hidden = true;
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		// The flag is stored as 1 or 0 because the parcel writes it with writeInt.
		state.savedValue = hidden ? 1 : 0;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the state built by onSaveInstanceState; the wrapped super state goes
		// back to LinearLayout first.
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		hidden = saved.savedValue != 0;
		if (hidden)
			setVisibility(View.GONE);
	}

	static class SavedState extends BaseSavedState {
		int savedValue;

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in) {
			super(in);
			// The read order must mirror writeToParcel: base fields first, then this int.
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
