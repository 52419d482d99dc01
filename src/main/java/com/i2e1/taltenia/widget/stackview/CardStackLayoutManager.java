package com.i2e1.taltenia.widget.stackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.widget.stackview.internal.SwipeStatus;

/**
 * Lays out up to visibleCount items from the top position, the top one in front. Each lower
 * card is scaled by scaleInterval and shifted translationInterval dp toward stackFrom. A drag of
 * the top card (when horizontal scrolling is allowed) moves and tilts it up to maxDegree; released
 * past swipeThreshold of the width it is swiped off, otherwise it goes back. swipe() does the same
 * by code in swipeDirection. A swiped card moves the top position by one.
 */
public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    private static final long SWIPE_DURATION = 250;

    private final Context context;
    private final CardStackListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SwipeStatus swipeStatus = new SwipeStatus();

    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float translationInterval = 8f;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20f;
    private StackAnimation swipeDirection = StackAnimation.Right;
    private StackAnimation stackAnimation = StackAnimation.DEFAULT;
    private SwipeMode swipeMode = SwipeMode.AutomaticAndManual;
    private Interpolator swipeInterpolator = new LinearInterpolator();
    private Interpolator overlayInterpolator = new LinearInterpolator();
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;

    private int topPosition = 0;
    private int reportedTopPosition = -1;
    /** offset of the top card from its place, in pixels */
    private float dragX, dragY;
    private ValueAnimator animator;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.context = context;
        this.listener = listener != null ? listener : new CardStackListener() {
        };
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        // Drags are handled by CardStackView itself, never as a RecyclerView scroll.
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        if (topPosition > itemCount) {
            topPosition = itemCount;
        }
        int count = Math.min(visibleCount, itemCount - topPosition);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        // the lowest card is added first so the top card is drawn last, in front
        for (int i = count - 1; i >= 0; i--) {
            View view = recycler.getViewForPosition(topPosition + i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            layoutDecoratedWithMargins(view, left, top, right, bottom);
            transformCard(view, i);
        }
        if (state.isPreLayout()) {
            return;
        }
        reportAppearedCard(itemCount);
    }

    /**
     * The card at stack level 0 follows the drag; the others sit deeper in the stack and come one
     * level forward as the top card moves away.
     */
    private void transformCard(View view, int level) {
        float width = Math.max(1, getWidth());
        if (level == 0) {
            view.setTranslationX(dragX);
            view.setTranslationY(dragY);
            view.setRotation(Math.max(-1f, Math.min(1f, dragX / width)) * maxDegree);
            view.setScaleX(1f);
            view.setScaleY(1f);
            return;
        }
        float progress = Math.min(1f, Math.abs(dragX) / width);
        float scale = (float) Math.pow(scaleInterval, level);
        float nextScale = (float) Math.pow(scaleInterval, level - 1);
        float current = scale + (nextScale - scale) * progress;
        view.setRotation(0f);
        view.setTranslationY(0f);
        view.setScaleX(current);
        view.setScaleY(current);
        if (stackFrom == StackFrom.Right) {
            float step = translationInterval * context.getResources().getDisplayMetrics().density;
            // shifted so the card's right edge peeks out by step per level
            float shift = step * (level - progress) + view.getWidth() * (1f - current) / 2f;
            view.setTranslationX(shift);
        } else {
            view.setTranslationX(0f);
        }
    }

    /**
     * Posted, so the listener runs after this layout pass and may change the stack.
     */
    private void reportAppearedCard(int itemCount) {
        if (topPosition >= itemCount || reportedTopPosition == topPosition) {
            return;
        }
        reportedTopPosition = topPosition;
        final int position = topPosition;
        handler.post(() -> {
            if (position == topPosition) {
                listener.onCardAppeared(findViewByPosition(position), position);
            }
        });
    }

    private View getTopView() {
        return findViewByPosition(topPosition);
    }

    private void applyDrag() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            transformCard(child, getPosition(child) - topPosition);
        }
    }

    /** Whether the user may drag the top card now. */
    boolean canDrag() {
        return canScrollHorizontal && swipeMode.allowsManual() && topPosition < getItemCount()
                && (swipeStatus.phase == SwipeStatus.SwipePhase.Idle
                || swipeStatus.phase == SwipeStatus.SwipePhase.Dragging);
    }

    /** The user's finger moved the top card to this offset. */
    void drag(float dx, float dy) {
        swipeStatus.phase = SwipeStatus.SwipePhase.Dragging;
        dragX = dx;
        dragY = canScrollVertical ? dy : 0f;
        applyDrag();
        listener.onCardDragging(dragX < 0 ? StackAnimation.Left : StackAnimation.Right,
                Math.min(1f, Math.abs(dragX) / Math.max(1, getWidth())));
    }

    /** The user let go of the top card: swiped off past the threshold, else back to rest. */
    void release() {
        if (swipeStatus.phase != SwipeStatus.SwipePhase.Dragging) {
            return;
        }
        float ratio = Math.abs(dragX) / Math.max(1, getWidth());
        if (ratio >= swipeThreshold) {
            swipeStatus.phase = SwipeStatus.SwipePhase.ManualSwipeAnimating;
            listener.onCardSwipeStart();
            animateOff(dragX < 0 ? StackAnimation.Left : StackAnimation.Right);
        } else {
            swipeStatus.phase = SwipeStatus.SwipePhase.Canceling;
            animateTo(0f, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dragY = 0f;
                    swipeStatus.phase = SwipeStatus.SwipePhase.Idle;
                    applyDrag();
                    listener.onCardCanceled();
                }
            });
        }
    }

    /** Swipes the top card off in swipeDirection, as if the user had done it. */
    void swipe() {
        if (!swipeMode.allowsAutomatic() || swipeStatus.phase != SwipeStatus.SwipePhase.Idle
                || topPosition >= getItemCount() || getTopView() == null) {
            return;
        }
        swipeStatus.phase = SwipeStatus.SwipePhase.AutomaticSwipeAnimating;
        listener.onCardSwipeStart();
        animateOff(swipeDirection == StackAnimation.Left ? StackAnimation.Left : StackAnimation.Right);
    }

    private void animateOff(final StackAnimation direction) {
        float target = (direction == StackAnimation.Left ? -1.5f : 1.5f) * Math.max(1, getWidth());
        animateTo(target, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishSwipe(direction);
            }
        });
    }

    private void animateTo(float targetX, AnimatorListenerAdapter end) {
        if (animator != null) {
            animator.cancel();
        }
        final float startY = dragY;
        final float startX = dragX;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(SWIPE_DURATION);
        animator.setInterpolator(swipeInterpolator);
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            dragX = startX + (targetX - startX) * f;
            dragY = startY * (1f - f);
            applyDrag();
            listener.onCardDragging(dragX < 0 ? StackAnimation.Left : StackAnimation.Right,
                    Math.min(1f, Math.abs(dragX) / Math.max(1, getWidth())));
        });
        animator.addListener(end);
        animator.start();
    }

    private void finishSwipe(StackAnimation direction) {
        View swiped = getTopView();
        int swipedPosition = topPosition;
        topPosition++;
        dragX = 0f;
        dragY = 0f;
        swipeStatus.phase = SwipeStatus.SwipePhase.Idle;
        listener.onCardSwiped(direction);
        listener.onCardDisappeared(swiped, swipedPosition);
        requestLayout();
    }

    public SwipeStatus getSwipeStatus() {
        return swipeStatus;
    }

    public int getTopPosition() {
        return topPosition;
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
        requestLayout();
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = Math.max(1, visibleCount);
        requestLayout();
    }

    /** Shift between stacked cards, in dp. */
    public void setTranslationInterval(float translationInterval) {
        this.translationInterval = translationInterval;
        requestLayout();
    }

    /** Scale of each card relative to the one in front of it. */
    public void setScaleInterval(float scaleInterval) {
        this.scaleInterval = scaleInterval;
        requestLayout();
    }

    /** Share of the width a released drag must reach to swipe the card off. */
    public void setSwipeThreshold(float swipeThreshold) {
        this.swipeThreshold = swipeThreshold;
    }

    /** Tilt of the top card when dragged a full width. */
    public void setMaxDegree(float maxDegree) {
        this.maxDegree = maxDegree;
    }

    /** Direction of the swipes made by swipe(). */
    public void setSwipeDirection(StackAnimation swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public void setStackAnimation(StackAnimation stackAnimation) {
        this.stackAnimation = stackAnimation;
    }

    public void setSwipeMode(SwipeMode swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setSwipeInterpolator(Interpolator swipeInterpolator) {
        this.swipeInterpolator = swipeInterpolator;
    }

    public void setOverlayInterpolator(Interpolator overlayInterpolator) {
        this.overlayInterpolator = overlayInterpolator;
    }

    /** Whether the user may drag cards sideways. */
    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    /** Whether a drag also moves the card up and down. */
    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }
}
