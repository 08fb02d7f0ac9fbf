/*
 * Turns touch events on a ListView into sideways row swipes. On a down it picks the child row
 * under the finger and, if DismissCallbacks.canDismiss allows it, starts a VelocityTracker. Moves
 * then decide once whether the gesture is a sideways swipe, and from then on they drag and fade
 * that row. An up either slides the row off and reports its position or slides it back, and a
 * cancel only slides it back. The start point, row, position, tracker and swiping flag are kept in
 * fields between events, and reset() clears them after each up or cancel.
 */
package com.evrinix.biz.silkup.ui.swipelistview;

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
 * Lets the rows of a ListView be swiped away sideways. A row dragged past half its width, or
 * flung sideways, slides out and is reported to DismissCallbacks.onDismiss; any other release
 * slides it back. Set as the list's touch listener, and makeScrollListener() as its scroll
 * listener so that no row is swiped while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Asked on each down with the adapter position under the finger; false leaves the whole
         * gesture to the list.
         */
        boolean canDismiss(int position);

        /**
         * reverseSortedPositions holds the dismissed positions, highest first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private ListView mListView;
    private DismissCallbacks mCallbacks;
    /**
     * Distance in pixels the finger must travel sideways before a gesture counts as a swipe.
     */
    private int mSlop;
    /**
     * Sixteen times the platform minimum, compared with the tracker's pixels per second, so a
     * fling alone dismisses only when it is fast.
     */
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    /**
     * Duration in milliseconds of both the slide-out and the slide-back.
     */
    private long mAnimationTime;

    private float mDownX;
    private float mDownY;
    /**
     * Set by the move that first crosses the slop and cleared only by reset(); until it is set,
     * moves are not consumed and the row does not move.
     */
    private boolean mSwiping;
    /**
     * Set while the list is being touch-scrolled; blocks new downs and stops moves from dragging
     * the row.
     */
    private boolean mPaused;
    /**
     * Non-null from a down on a swipeable row until reset(); move, up and cancel treat null as "no
     * gesture tracked".
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Adapter position of the touched row, which can differ from its child index.
     */
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // A platform integer in milliseconds.
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only the touch-scroll state pauses; idle and fling both unpause, so once the
                // finger leaves the list a new down can swipe again.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // While the list is being dragged, no row is picked and no tracker is started.
                if (mPaused) {
                    return false;
                }
                // Finds the row under the finger; the list still gets the event for taps.
                Rect rect = new Rect();
                // getX and getY are relative to the list, the same frame that getHitRect uses for
                // its children.
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                mDownView = null;
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }
                if (mDownView != null) {
                    mDownPosition = mListView.getPositionForView(mDownView);
                    if (mCallbacks.canDismiss(mDownPosition)) {
                        // Screen coordinates; each later delta is measured from this point.
                        mDownX = motionEvent.getRawX();
                        mDownY = motionEvent.getRawY();
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    } else {
                        // With no tracker started, the move, up and cancel that follow all pass
                        // straight to the list.
                        mDownView = null;
                    }
                }
                // False even when a row was picked, so the list sees the down and a plain tap
                // still clicks.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // A null tracker means the down missed a swipeable row.
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // Starts a swipe only when the motion is clearly sideways: deltaX 30 with deltaY
                // 14 starts one (14 < 15), while deltaY 16 does not. This check runs once per
                // gesture.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // Keeps the list from taking over the rest of this gesture as a scroll.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Cancels the list's own press and click on this row.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    // The copy came from obtain(), so it is returned to the pool straight after
                    // use.
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Fades the row as it is dragged. On a 400 px wide list, deltaX 100 gives
                    // alpha 0.5 and deltaX 200 or more gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth())));
                    // Consumed, so the list does not scroll while the row follows the finger.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // 1000 gives pixels per second, the unit of the ViewConfiguration fling limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float velocityY = mVelocityTracker.getYVelocity();
                boolean dismiss = false;
                boolean dismissRight = false;
                // The distance rule uses integer division: on a 321 px list, the finger must end
                // more than 160 px from where it went down.
                if (Math.abs(deltaX) > mListView.getWidth() / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && mMinFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= mMaxFlingVelocity
                        && Math.abs(velocityY) < Math.abs(velocityX) && (velocityX < 0) == (deltaX < 0)) {
                    // Reached only by a fling. Its speed must lie between the two limits, it must
                    // be more sideways than vertical, and it must go the same way as the drag, so
                    // flinging back towards the start does not dismiss.
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    // Copied into finals because reset() below clears the fields long before the
                    // animation ends.
                    final View dismissView = mDownView;
                    final int dismissPosition = mDownPosition;
                    // Slides the row one full list width in the swipe's direction while fading it
                    // out.
                    dismissView.animate()
                            .translationX(dismissRight ? mListView.getWidth() : -mListView.getWidth())
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // A ViewPropertyAnimator keeps its listener for later
                                    // animations of the same view, so it is cleared here;
                                    // otherwise the next slide-back of this view would report a
                                    // dismiss again.
                                    dismissView.animate().setListener(null);
                                    // Always a single position, since each gesture dismisses one
                                    // row.
                                    mCallbacks.onDismiss(mListView, new int[] { dismissPosition });
                                    // The row view is recycled for other rows, so it is put back.
                                    dismissView.setTranslationX(0);
                                    dismissView.setAlpha(1f);
                                }
                            });
                } else if (mSwiping) {
                    // The null listener drops any end listener that an earlier dismiss left on
                    // this view.
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                // A swipe's release is not passed on, so it makes no click.
                boolean swiped = mSwiping;
                reset();
                return swiped;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                // Only a row that was actually moved needs to slide back.
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }
        }
        return false;
    }

    private void reset() {
        // Needs a non-null tracker, which every caller checks before calling.
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }
}
