/*
 * Turns horizontal drags on list rows into swipe-to-dismiss. ACTION_DOWN finds the touched child
 * and starts a VelocityTracker. ACTION_MOVE decides whether the gesture is a swipe, then drags and
 * fades the row. ACTION_UP either animates the row off screen and reports its position, or slides
 * it back. The down view, start coordinates, position and tracker are shared across these events
 * and cleared by reset. The listener from makeScrollListener must be attached to the same list for
 * touch-scrolling to pause detection.
 */
package com.fenlevan.perkins;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be swiped away: a row dragged sideways past half the list's width, or flung
 * sideways, slides out and is reported to the callback; a shorter drag slides back. Taps and
 * vertical scrolls still reach the list.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		/**
		 * Receives the dismissed adapter positions. This listener always passes a one-element
		 * array.
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private ListView mListView;
	private OnDismissCallback mCallback;
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private long mAnimationTime;

	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private boolean mPaused;
	private VelocityTracker mVelocityTracker;
	private int mDownPosition;
	private View mDownView;

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Sixteen times the system minimum fling speed, so only a fast flick dismisses a row that
		// has not crossed half the width.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		// Duration in milliseconds of both the slide-out and the slide-back animation.
		mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mListView = listView;
		mCallback = callback;
	}

	/**
	 * Stops swipe detection while the list scrolls.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses detection; the fling and idle states turn it
				// back on.
				mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// While paused, the down is ignored and no tracker is created, so the later MOVE, UP
			// and CANCEL events of that gesture fall through.
			if (mPaused) {
				return false;
			}
			// Finds the row under the finger
			Rect rect = new Rect();
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Child hit rects are relative to the list, so the event's local x and y must be too.
			// A touch that hits no child leaves mDownView null and starts no tracking.
			for (int i = 0; i < mListView.getChildCount(); i++) {
				View child = mListView.getChildAt(i);
				child.getHitRect(rect);
				if (rect.contains(x, y)) {
					mDownView = child;
					break;
				}
			}
			if (mDownView != null) {
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mDownPosition = mListView.getPositionForView(mDownView);
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
			}
			// Returns false so the list still receives the down and can treat the gesture as a tap
			// or scroll.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null || mPaused) {
				break;
			}
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			// A swipe starts once horizontal travel passes the touch slop and exceeds vertical
			// travel. With a slop of 16, a move of 20 right and 5 down starts one; 20 right and 30
			// down does not.
			if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
				mSwiping = true;
				// Keeps ancestors from intercepting the rest of this gesture.
				mListView.requestDisallowInterceptTouchEvent(true);
				// The list stops its own handling of this gesture (press state, scrolling).
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				mListView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (mSwiping) {
				mDownView.setTranslationX(deltaX);
				// Alpha falls linearly to 0 at half the list width. On a 480-wide list, a 120 drag
				// gives 1 - 2*120/480 = 0.5, and 240 or more gives 0.
				mDownView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth()));
				// Consuming the move keeps the list from scrolling while the row is dragged.
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mVelocityTracker == null) {
				break;
			}
			float upDeltaX = event.getRawX() - mDownX;
			mVelocityTracker.addMovement(event);
			// An argument of 1000 gives pixels per second, the same unit as the fling limits.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			float velocityY = mVelocityTracker.getYVelocity();
			boolean dismiss = false;
			boolean dismissRight = false;
			// Distance is checked first: past half the width (integer division, so 240 on a 480
			// list) the row goes, in the drag's direction. Failing that, a swipe ends in a fling
			// if its horizontal speed lies between the two limits and exceeds its vertical speed.
			// The row then goes in the fling's direction.
			if (Math.abs(upDeltaX) > mListView.getWidth() / 2) {
				dismiss = true;
				dismissRight = upDeltaX > 0;
			} else if (mSwiping && mMinFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= mMaxFlingVelocity
					&& Math.abs(velocityY) < Math.abs(velocityX)) {
				dismiss = true;
				dismissRight = velocityX > 0;
			}
			if (dismiss) {
				// The fields are copied because reset clears them before the animation ends.
				final View downView = mDownView;
				final int downPosition = mDownPosition;
				downView.animate().translationX(dismissRight ? mListView.getWidth() : -mListView.getWidth())
						.alpha(0).setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// The row view is put back for reuse; the callback removes the row.
								downView.animate().setListener(null);
								downView.setTranslationX(0);
								downView.setAlpha(1);
								mCallback.onDismiss(mListView, new int[] { downPosition });
							}
						});
			} else if (mSwiping) {
				// A swipe that falls short slides back to its place and becomes opaque again.
				mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
			}
			// Read before reset clears mSwiping. Returning true for a swiped UP keeps the list
			// from treating the gesture as a click.
			boolean consumed = mSwiping;
			reset();
			return consumed;

		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker == null) {
				break;
			}
			if (mSwiping) {
				mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
			}
			reset();
			break;
		}
		return false;
	}

	/**
	 * Every caller checks first that a tracker exists, so the recycle never sees null.
	 */
	private void reset() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownView = null;
		mDownPosition = ListView.INVALID_POSITION;
		mSwiping = false;
	}
}
