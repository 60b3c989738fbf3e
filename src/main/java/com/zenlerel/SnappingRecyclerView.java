package com.zenlerel;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal RecyclerView that snaps a child to the middle of the screen. It requires a
 * LinearLayoutManager, or the cast throws; each constructor sets a horizontal one. Positions are
 * measured against the full display width, not this view's width.
 */
public class SnappingRecyclerView extends RecyclerView {

    public interface OnViewSelectedListener {
        void onSelected(View view, int position);
    }

    private OnViewSelectedListener onViewSelectedListener;
    private boolean viewScaling;

    public SnappingRecyclerView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
    }

    public SnappingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
    }

    public SnappingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
    }

    public void setOnViewSelectedListener(OnViewSelectedListener listener) {
        onViewSelectedListener = listener;
    }

    /**
     * @param enabled true scales each child down with its distance from the middle of the screen;
     *                false leaves the children at full size
     */
    public void enableViewScaling(boolean enabled) {
        viewScaling = enabled;
        scaleChildren();
    }

    /**
     * The child nearest the middle of the screen, or null without children.
     */
    private View getCenterChild() {
        int center = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        View nearest = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (nearest == null || distanceFromCenter(child, center) < distanceFromCenter(nearest, center))
                nearest = child;
        }
        return nearest;
    }

    private static int distanceFromCenter(View child, int center) {
        return Math.abs((child.getLeft() + child.getRight()) / 2 - center);
    }

    /**
     * With scaling, full size in the middle of the screen down to half size a screen width away.
     */
    private void scaleChildren() {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float scale = viewScaling
                    ? 1f - 0.5f * Math.min(1f, (float) distanceFromCenter(child, screenWidth / 2) / screenWidth)
                    : 1f;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (viewScaling)
            scaleChildren();
    }

    @Override
    public void onScrollStateChanged(int pState) {
        super.onScrollStateChanged(pState);

        // Only an idle list is re-centred, so a running smooth scroll is not interrupted.
        if (pState==SCROLL_STATE_IDLE) {
            LinearLayoutManager ll = (LinearLayoutManager) getLayoutManager();
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            // Expects at least one visible child.
            View lastView = ll.findViewByPosition(ll.findLastVisibleItemPosition());
            View firstView = ll.findViewByPosition(ll.findFirstVisibleItemPosition());
            // Target edges for a centred child. With a screen of 1080 and a child of 600, the left
            // edge targets 240 and the right edge targets 840.
            int expectedLeftWhenScrollFinished = (screenWidth - lastView.getWidth()) / 2;
            int expectedRightWhenScrollFinished = (screenWidth - firstView.getWidth()) / 2 + firstView.getWidth();
            int actualLeft = lastView.getLeft();
            int actualRight = firstView.getRight();
            // A positive scrollToLeft moves the last view left until it is centred. Negating
            // scrollToRight moves the first view right until it is centred.
            int scrollToLeft = actualLeft - expectedLeftWhenScrollFinished;
            int scrollToRight = expectedRightWhenScrollFinished - actualRight;

            // When the last view starts past mid-screen, the first view is the one mostly on
            // screen.
            if (actualLeft > screenWidth / 2) {
                smoothScrollBy(-scrollToRight, 0);
                return;
            }
            if (actualRight < screenWidth / 2) {
                smoothScrollBy(scrollToLeft, 0);
                return;
            }
            // At rest with no snap left to do: the child in the middle is the selection.
            View selected = getCenterChild();
            if (selected != null && onViewSelectedListener != null)
                onViewSelectedListener.onSelected(selected, getChildAdapterPosition(selected));
        }
    }

    /**
     * Always returns true, so the default fling is consumed and replaced by one snapping
     * smoothScrollBy.
     */
    @Override
    public boolean fling(int pVelocityX, int pVelocityY) {
        LinearLayoutManager ll = (LinearLayoutManager) getLayoutManager();
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        View lastView = ll.findViewByPosition(ll.findLastVisibleItemPosition());
        View firstView = ll.findViewByPosition(ll.findFirstVisibleItemPosition());
        int expectedLeftWhenScrollFinished = (screenWidth - lastView.getWidth()) / 2;
        int expectedRightWhenScrollFinished = (screenWidth - firstView.getWidth()) / 2 + firstView.getWidth();
        int actualLeft = lastView.getLeft();
        int actualRight = firstView.getRight();
        int scrollToLeft = actualLeft - expectedLeftWhenScrollFinished;
        int scrollToRight = expectedRightWhenScrollFinished - actualRight;

        if (Math.abs(pVelocityX) < 1000) { //velocity too low, we scroll to the view who has most of its surface on screen
            if ((actualLeft > screenWidth / 2) || (actualRight >= screenWidth / 2 && pVelocityX > 0)) {
                smoothScrollBy(-scrollToRight, 0);
                return true;
            }
            smoothScrollBy(scrollToLeft, 0);
            return true;
        } else { //velocity high enough, snap in the fling direction
            if (pVelocityX > 0) {//fling toward the end: center the last visible view
                smoothScrollBy(scrollToLeft, 0);
                return true;
            } else {
                smoothScrollBy(-scrollToRight, 0);
                return true;
            }
        }
    }
}
