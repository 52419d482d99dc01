/*
 * Lays out a horizontal strip of cards in a RecyclerView. The active card's left edge sits at
 * startOffset, later cards follow at full card width, and earlier cards are stacked to the left in
 * steps of half startOffset. A scroll shifts children directly in scrollLeft or scrollRight, then
 * layoutViews re-attaches or recycles views around the active position, and updateViews passes
 * each child's position ratio to a ViewUpdater. selectedPosition pins the active card after
 * scrollToPosition, a restore or a removal; each scroll clears it, so the active card is then
 * derived from child geometry and scale.
 */
package com.i2e1.cardslider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

public class CardSliderLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    /**
     * Scratch map from adapter position to attached child, rebuilt by layoutViews; entries still
     * present after filling are views that are no longer needed.
     */
    private final SparseArray<View> attachedViews = new SparseArray<>();
    /**
     * Adapter position mapped to decorated left edge, captured after every scroll and applied once
     * by restoreOffsets on the next layout.
     */
    private final SparseIntArray savedLeftOffsets = new SparseIntArray();
    private CardSliderLayoutManager.ViewUpdater viewUpdater;
    private RecyclerView recyclerView;
    private int startOffset; // left edge of the active card
    private int endEdge; // right edge of the active card
    private int centerX; // middle between startOffset and endEdge
    private int cardWidth;
    /**
     * Handed to the ViewUpdater through getCardSpacing; defaults to 2dp.
     */
    private float cardSpacing;
    /**
     * Pinned active position, or NO_POSITION when getActiveCardPosition must work it out from the
     * children.
     */
    private int selectedPosition = 0;

    /**
     * Defaults are a 104dp card width, a zero start offset and 2dp spacing, scaled by screen
     * density. Styleable indices 1, 0, 2 and 3 override width, gap, spacing and an optional
     * ViewUpdater class name.
     */
    public CardSliderLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final float density = context.getResources().getDisplayMetrics().density;
        final int defaultCardWidth = (int) (104 * density);
        final int defaultInterval = (int) (0 * density);
        final float defaultScaleOnScroll = 2 * density;

        if (attrs == null) {
            init(defaultInterval, defaultCardWidth, defaultScaleOnScroll, null);
        } else {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CardSlider, 0, 0);
            int width, gap;
            float cardSpacing;
            String viewUpdaterClassName;
            try {
                width = typedArray.getDimensionPixelSize(1, defaultCardWidth);
                gap = typedArray.getDimensionPixelSize(0, defaultInterval);
                cardSpacing = typedArray.getDimension(2, defaultScaleOnScroll);
                viewUpdaterClassName = typedArray.getString(3);
            } finally {
                // The TypedArray is recycled before init runs, even if a read throws.
                typedArray.recycle();
            }
            init(gap, width, cardSpacing, createViewUpdater(context, viewUpdaterClassName, attrs));
        }
    }

    /**
     * Detaches all children into attachedViews, lets fillLeft and fillRight re-attach or create
     * what is needed around the given position, then recycles whatever they did not claim. In
     * pre-layout nothing is filled, so every detached child is recycled.
     */
    private void layoutViews(int selectedPosition, RecyclerView.Recycler recycler, RecyclerView.State state) {

        attachedViews.clear();
        for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
            final View view = getChildAt(i);
            int pos = getPosition(view);
            attachedViews.put(pos, view);
        }

        for (int i = 0, cnt = attachedViews.size(); i < cnt; i++) {
            detachView(attachedViews.valueAt(i));
        }

        if (!state.isPreLayout()) {
            fillLeft(selectedPosition, recycler);
            fillRight(selectedPosition, recycler);
        }

        // views that were not re-attached go back to the recycler
        for (int i = 0, cnt = attachedViews.size(); i < cnt; i++) {
            final View v = attachedViews.valueAt(i);
            recycler.recycleView(v);
        }
    }

    /**
     * Places up to three cards before the anchor, starting at max(0, anchor - 3). The first is at
     * x = max(-1, 2 - (anchor - first)) * (startOffset / 2), and each next one is half a
     * startOffset further right. With anchor 5 and startOffset 40, positions 2, 3 and 4 land at
     * -20, 0 and 20.
     */
    private void fillLeft(int anchorPos, RecyclerView.Recycler recycler) {
        if (anchorPos == -1) {
            return; // Nothing to fill left when there are no children/no anchor
        }
        final int offset = startOffset / 2;
        final int leftItemsStartOffset = 2;
        int topItemsStartOffset = Math.max(0, anchorPos - leftItemsStartOffset - 1);

        int currItemsStartOffset = Math.max(-1, leftItemsStartOffset -
                (anchorPos - topItemsStartOffset)) * offset;

        // fill from the first visible left card up to the anchor
        for (int pos = topItemsStartOffset; pos < anchorPos; pos++) {
            View existing = attachedViews.get(pos);

            if (existing == null) {
                // Only new views are measured and positioned; a reused view keeps the offsets it
                // had when it was detached.
                View view = recycler.getViewForPosition(pos);
                addView(view);
                measureChildWithMargins(view, 0, 0);
                int bottom = getDecoratedMeasuredHeight(view);
                layoutDecorated(view, currItemsStartOffset, 0, currItemsStartOffset + cardWidth, bottom);
            } else {
                // reuse view if already exists
                attachView(existing);
                attachedViews.remove(pos);
            }
            currItemsStartOffset += offset;
        }
    }

    /**
     * Starts at the anchor at startOffset and places each following card at the previous card's
     * decorated right edge. It stops after the first card whose right edge reaches width +
     * cardWidth, or at the last item.
     */
    private void fillRight(int anchorPos, RecyclerView.Recycler recycler) {
        if (anchorPos == -1) {
            return; // Nothing to fill right when there are no children/no anchor
        }

        final int width = getWidth();
        final int itemCount = getItemCount();

        int currOffset = startOffset;

        // lay out cards from the anchor to the right until they leave the visible area
        for (int pos = anchorPos; pos < itemCount; pos++) {
            View right = attachedViews.get(pos);

            if (right == null) {
                right = recycler.getViewForPosition(pos);
                addView(right);

                measureChildWithMargins(right, 0, 0);
                int height = getDecoratedMeasuredHeight(right);
                layoutDecorated(right, currOffset,
                        0,
                        currOffset + cardWidth,
                        height);
            } else {
                attachView(right);
                attachedViews.remove(pos);
            }
            // For a reused view this is its current right edge, so the chain continues from where
            // that card actually is.
            int viewRight = getDecoratedRight(right);

            currOffset = viewRight;

            if (!(currOffset < width + cardWidth)) {
                break;
            }
        }
    }

    /**
     * Returns a leftward shift of at most dx that stops the left edge at the bound. With bound 100
     * and dx 50, a left edge of 300 gives -50, while 120 gives 100 - 120 = -20, landing exactly on
     * the bound.
     */
    private int computeDxForLeft(View child, int dx, int rightItemsStartOffset) {
        int left = getDecoratedLeft(child);

        if (left - dx > rightItemsStartOffset) {
            return -dx;
        } else {
            return rightItemsStartOffset - left;
        }
    }

    /**
     * For a negative dx, returns the value the caller subtracts from the left edge: the full dx,
     * or whatever brings the edge to the bound. With bound 200 and dx -30, a left edge of 50 gives
     * -30 (a 30 px move), and 190 gives -10, stopping at 200.
     */
    private int computeDxForRight(View child, int dx, int leftItemsStartOffset) {
        int left = getDecoratedLeft(child);

        if (left + Math.abs(dx) < leftItemsStartOffset) {
            return dx;
        } else {
            return left - leftItemsStartOffset;
        }
    }

    /**
     * @param sidesOffset Left edge of the active card
     * @param cardWidth   Width in pixels of the card
     */
    private void init(int sidesOffset, int cardWidth, float scaleOnScroll, CardSliderLayoutManager.ViewUpdater viewUpdater) {
        // endEdge and centerX come from the start offset and card width: offset 40 and width 300
        // give endEdge 340 and centerX 190.
        this.cardWidth = cardWidth;
        startOffset = sidesOffset;
        endEdge = sidesOffset + cardWidth;
        centerX = startOffset + ((endEdge) - startOffset) / 2;

        this.cardSpacing = scaleOnScroll;

        // attach runs only after the geometry fields are set, because the updater copies them at
        // that point.
        if (viewUpdater == null) {
            viewUpdater = new DefaultViewUpdater();
        }
        this.viewUpdater = viewUpdater;
        this.viewUpdater.attach(this);
    }

    /**
     * Moves each of the first min(children, saved) children back to its recorded left edge,
     * keeping its bottom; a position missing from the map reads as 0. The map is cleared so the
     * offsets apply only once.
     */
    private void restoreOffsets() {
        int cnt = Math.min(getChildCount(), savedLeftOffsets.size());
        for (int i = 0; i < cnt; i++) {
            View child = getChildAt(i);
            int left = savedLeftOffsets.get(getPosition(child));
            layoutDecorated(child, left, 0, left + cardWidth, getDecoratedBottom(child));
        }
        savedLeftOffsets.clear();
    }

    /**
     * A blank name returns null, so init falls back to DefaultViewUpdater. A leading dot prefixes
     * the app package name, a name containing a dot is used as is, and a bare name goes into this
     * class's package. The class needs a public no-argument constructor and must be a ViewUpdater;
     * each reflection failure is rethrown as IllegalStateException with the attribute's position
     * description.
     */
    private ViewUpdater createViewUpdater(final Context context, String className, AttributeSet attrs) {
        if (className == null || className.trim().length() == 0) {
            return null;
        }

        String fullClassName;
        if (className.charAt(0) == '.') {
            fullClassName = context.getPackageName() + className;
        } else if (className.contains(".")) {
            fullClassName = className;
        } else {
            fullClassName = CardSliderLayoutManager.class.getPackage().getName() + '.' + className;
        }

        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<ViewUpdater> viewUpdaterClass = (Class<ViewUpdater>) classLoader.loadClass(fullClassName).asSubclass(ViewUpdater.class);
            Constructor<ViewUpdater> constructor = viewUpdaterClass.getConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(attrs.getPositionDescription() + ": Error creating LayoutManager " + className, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(attrs.getPositionDescription() + ": Unable to find ViewUpdater" + className, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(attrs.getPositionDescription() + ": Could not instantiate the ViewUpdater: " + className, e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(attrs.getPositionDescription() + ": Could not instantiate the ViewUpdater: " + className, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(attrs.getPositionDescription() + ": Cannot access non-public constructor " + className, e);
        } catch (ClassCastException e) {
            throw new IllegalStateException(attrs.getPositionDescription() + ": Class is not a ViewUpdater " + className, e);
        }
    }

    /**
     * For dx > 0, which moves cards left. Cards right of startOffset move by dx but stop at
     * startOffset. From the first card at or left of startOffset, all remaining cards move by a
     * reduced fixedDx toward stops spaced half a startOffset apart. Returns dx, possibly reduced.
     */
    private int scrollRight(int dx) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return 0;
        }

        View lastChild = getChildAt(childCount - 1);
        int lastPos = getPosition(lastChild);
        boolean isLastItem = lastPos == getItemCount() - 1;

        if (isLastItem) {
            // the last card must not move past the right edge of the active card
            int right = getDecoratedRight(lastChild);
            // With the last card's right edge at 400, endEdge 340 and dx 100: 400 - 100 = 300 <
            // 340, so dx becomes 60.
            if (right - dx < endEdge) {
                dx = right - endEdge;
            }
        }

        final int halfOffset = startOffset / 2;
        // Stacked cards move by dx scaled by (startOffset / 2) / cardWidth: startOffset 40,
        // cardWidth 300 and dx 30 give ceil(2.0) = 2 px.
        int fixedDx = (int) Math.ceil(dx * 1f * halfOffset / cardWidth);

        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);

            int oldLeft = getDecoratedLeft(child);

            if (oldLeft > startOffset) {
                int dxToChange = computeDxForLeft(child, dx, startOffset);
                child.offsetLeftAndRight(dxToChange);
                continue;
            }

            // cards at or left of the active position move with a reduced step
            int leftOffsetCursor = startOffset - halfOffset;

            // This inner loop consumes all remaining children, so the outer loop always ends at
            // the break.
            while (i >= 0) {
                child = getChildAt(i);
                int leftChildOffset = computeDxForLeft(child, fixedDx, leftOffsetCursor);
                child.offsetLeftAndRight(leftChildOffset);
                leftOffsetCursor -= halfOffset;
                i--;
            }
            break;
        }
        return dx;
    }

    /**
     * For dx < 0, which moves cards right. Each card's stop is startOffset + position * cardWidth,
     * its place with the strip unrolled from position 0. The returned value is the last child's
     * capped delta, which scrollHorizontallyBy reports as consumed.
     */
    private int scrollLeft(int dx) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return 0;
        }
        View rightChild = getChildAt(childCount - 1);

        int rightChildDelta = computeDxForRight(
                rightChild,
                dx,
                startOffset + getPosition(rightChild) * cardWidth
        );

        // Children are split by whether their left edge is at or right of endEdge; those at or
        // right of it move by the full capped dx.
        LinkedList<View> onScreenChild = new LinkedList<>();
        LinkedList<View> offScreenChild = new LinkedList<>();
        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (getDecoratedLeft(child) >= endEdge) {
                onScreenChild.add(child);
            } else {
                offScreenChild.add(child);
            }
        }

        for (View view : onScreenChild) {
            int deltaForRight = computeDxForRight(
                    view,
                    dx,
                    startOffset + getPosition(view) * cardWidth
            );
            view.offsetLeftAndRight(-deltaForRight);
        }

        final int halfOffset = startOffset / 2;
        // With a negative delta, floor rounds away from zero: -40 * 20 / 300 = -2.67 gives -3 px.
        int fixedDx = (int) Math.floor(rightChildDelta * 1f * halfOffset / cardWidth);
        int index = 0;
        View lastChild = null;
        for (View child : offScreenChild) {
            // Children are walked right to left. Once the previous child is left of endEdge, each
            // further child is capped at startOffset - half * index and stacks; before that,
            // children move like full cards.
            if (lastChild != null && getDecoratedLeft(lastChild) < endEdge) {
                // stack the following cards to the left of the active position
                int dxCompute = computeDxForRight(child, fixedDx, startOffset - halfOffset * index);
                child.offsetLeftAndRight(-dxCompute);
                index++;
            } else {
                int dxCompute = computeDxForRight(
                        child,
                        dx,
                        startOffset + getPosition(child) * cardWidth
                );
                child.offsetLeftAndRight(-dxCompute);
            }

            lastChild = child;
        }
        return rightChildDelta;
    }

    /**
     * The ratio is the left edge relative to startOffset, in card widths. With startOffset 40 and
     * width 300, a left edge of 40 gives 0, 190 gives 0.5, 340 gives 1, and stacked cards give
     * negative values. Only child index 0 is passed notFirst = false.
     */
    private void updateViews() {
        for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
            View view = getChildAt(i);
            float itemXInContainer = getDecoratedLeft(view) - startOffset;

            float ratio = (float) itemXInContainer / cardWidth;
            viewUpdater.transformView(view, ratio, i != 0);
        }
    }

    /**
     * Picks the child whose left edge is left of endEdge and closest to it, within less than one
     * card width. With endEdge 340 and left edges 40 and 200, it picks 200 (delta 140). Returns
     * null when no child qualifies.
     */
    public View findCenterView() {
        int childCount = getChildCount();
        if (childCount == 0) {
            return null;
        }

        View candidate = null;
        float minPositiveDelta = cardWidth;
        for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
            View view = getChildAt(i);
            if (getDecoratedLeft(view) < endEdge) {
                float sideDelta = endEdge - getDecoratedLeft(view);
                if (sideDelta < minPositiveDelta) {
                    candidate = view;
                    minPositiveDelta = sideDelta;
                }
            }
        }
        return candidate;
    }

    /**
     * A pinned selectedPosition wins. Otherwise, among children whose left edge is left of
     * centerX, it takes the one with the largest scaleX as set by the ViewUpdater, keeping the
     * earlier child on ties. Returns NO_POSITION if none qualifies.
     */
    public int getActiveCardPosition() {
        if (selectedPosition != RecyclerView.NO_POSITION) {
            return selectedPosition;
        }

        View activeCard = null;
        float prevDiff = 0f;
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            while (true) {
                int left = getDecoratedLeft(child);

                if (left < endEdge) {

                    float currentScaleXY = ViewCompat.getScaleX(child);

                    // the largest card left of the center is the active one
                    if (prevDiff < currentScaleXY && left < centerX) {
                        activeCard = child;
                        prevDiff = currentScaleXY;
                    }
                }
                break;
            }
        }

        if (activeCard != null) {
            return getPosition(activeCard);
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Defines the view position update logic strategy on every scroll event
     */
    public interface ViewUpdater {

        /**
         * position is the card's offset from startOffset in card widths, as computed by
         * updateViews; notFirst is false only for child index 0.
         */
        public void transformView(View view, float position, boolean notFirst);

        /**
         * Called once from init, after the geometry getters return final values.
         */
        public void attach(CardSliderLayoutManager cardSliderLayoutManager);

    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndEdge() {
        return endEdge;
    }

    public int getCardWidth() {
        return cardWidth;
    }

    public int getCenterX() {
        return centerX;
    }

    public float getCardSpacing() {
        return cardSpacing;
    }

    /**
     * Persists only the active position; the saved left offsets are not part of it.
     */
    private static class SavedState implements Parcelable {

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        int position;

        SavedState() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(position);
        }

        SavedState(Parcel in) {
            position = in.readInt();
        }
    }

    /**
     * An empty adapter recycles all views. In pre-layout, if the active card is among the removed
     * items, the selection moves. With 8 items reported and positions 8 and 9 removed, lastPos 9
     * equals 8 + 2 - 1, so the selection becomes max(7, -1) = 7. With positions 3 and 4 removed
     * instead, it becomes max(2, 4) = 4.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) { // we have no data to show
            removeAndRecycleAllViews(recycler);
            return;
        }
        if (getChildCount() == 0 && state.isPreLayout()) {
            return; // skip initial layout pre-pass
        }

        int activeCardPosition = getActiveCardPosition();

        if (state.isPreLayout()) {
            LinkedList<Integer> ids = new LinkedList<>();
            for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
                final View view = getChildAt(i);
                final RecyclerView.LayoutParams lp =
                        (RecyclerView.LayoutParams) view.getLayoutParams();
                if (lp.isItemRemoved()) {
                    ids.add(getPosition(view));
                }
            }

            if (ids.contains(activeCardPosition)) {
                final int firstPos = ids.getFirst();
                final int lastPos = ids.getLast();
                // move the selection off the removed active card
                activeCardPosition = Math.max(firstPos - 1,
                        lastPos == getItemCount() + ids.size() - 1 ? -1 : lastPos);
            }
            selectedPosition = activeCardPosition;
        }

        // Everything is scrapped first, so layoutViews starts with no children and fills only from
        // the recycler.
        detachAndScrapAttachedViews(recycler); // detaches and scraps attached views
        layoutViews(activeCardPosition, recycler, state);

        // Offsets recorded by the last scroll override the fresh layout, so a relayout does not
        // snap cards back to their default places.
        if (savedLeftOffsets.size() != 0) {
            restoreOffsets();
        }

        // In pre-layout, the transform pass is posted 415 ms later on the animation queue through
        // recyclerView, which is set while the view is attached to a window.
        if (state.isPreLayout()) {
            recyclerView.postOnAnimationDelayed(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                }
            }, 415);
        } else {
            updateViews();
        }
    }

    /**
     * Clears the pinned selection so the active card follows geometry. Leftward input is capped at
     * one card width per call: -500 with width 300 becomes -300. After the move, views are
     * refilled around the new active card and transformed, and every child's left edge is recorded
     * for restoreOffsets.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        selectedPosition = RecyclerView.NO_POSITION;

        int consumedDx;

        if (dx < 0) {
            consumedDx = scrollLeft(Math.max(dx, -cardWidth));
        } else {
            consumedDx = scrollRight(dx);
        }
        layoutViews(getActiveCardPosition(), recycler, state);

        updateViews();

        savedLeftOffsets.clear();
        // remember the left edge of every child by adapter position
        for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
            View child = getChildAt(i);
            savedLeftOffsets.put(getPosition(child), getDecoratedLeft(child));
        }
        return consumedDx;
    }

    /**
     * Out-of-range positions are ignored; otherwise the next layout is anchored at this position
     * through selectedPosition.
     */
    @Override
    public void scrollToPosition(int position) {
        if (position >= 0 && position < getItemCount()) {
            selectedPosition = position;
            requestLayout();
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // A new adapter starts from no children, so the next layout fills from scratch.
        removeAllViews();
    }

    @Override
    public boolean canScrollHorizontally() {
        // Horizontal scrolling is reported only while children exist.
        return getChildCount() != 0;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = null;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Out-of-range targets are ignored.
        if (position >= 0 && position < getItemCount()) {
            RecyclerView.SmoothScroller smoothScroller = createSmoothScroller(recyclerView);
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // Only the sign matters for direction: positive when the target is after the active card.
        // When the active position is NO_POSITION (-1), x is target + 1.
        return new PointF(targetPosition - getActiveCardPosition(), 0);
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // When the removed range ends at or before the active card, the selection is pinned one
        // lower: active 5 with positions 2 and 3 removed gives 4.
        int activeCardPos = getActiveCardPosition();
        if (positionStart + itemCount <= activeCardPos) {
            selectedPosition = activeCardPos - 1;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        CardSliderLayoutManager.SavedState savedState = new CardSliderLayoutManager.SavedState();
        savedState.position = getActiveCardPosition();
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof CardSliderLayoutManager.SavedState) {
            selectedPosition = ((CardSliderLayoutManager.SavedState) state).position;
            requestLayout();
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Enables the pre-layout passes that onLayoutChildren handles for removed items.
        return true;
    }


    public LinearSmoothScroller createSmoothScroller(RecyclerView recyclerView) {
        return new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // A fixed 0.5 ms per pixel, independent of screen density.
                return 0.5f;
            }

            // A view right of startOffset returns the negative gap that brings its left edge to
            // startOffset. Otherwise, if the center view is not the target and lies in
            // [startOffset, endEdge), dx pushes it to endEdge, plus one card width for each
            // position beyond one between the target and the center view. With the center view at
            // 5, target 2, center left 100 and endEdge 340, the result is 240 + 300 * 2 = 840.
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                int dx = 0;
                int viewStart = getDecoratedLeft(view);

                // the target is right of the active position: bring it back to it
                if (viewStart > startOffset) {
                    return startOffset - viewStart;
                }

                int position = 0;
                View centerView = findCenterView();
                if (centerView != null) {
                    position = getPosition(centerView);
                    if (position != getTargetPosition()) {
                        int centerViewStart = getDecoratedLeft(centerView);
                        if (centerViewStart >= startOffset && centerViewStart < endEdge) {
                            dx = endEdge - centerViewStart;
                        }
                    }
                }

                return dx + cardWidth * Math.max(0, position - getTargetPosition() - 1);
            }

        };
    }

}
