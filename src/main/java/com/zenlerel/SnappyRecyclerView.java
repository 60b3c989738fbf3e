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
 * LinearLayoutManager, or the cast throws. Positions are measured against the full display width,
 * not this view's width.
 */
public class SnappyRecyclerView extends RecyclerView {
    public SnappyRecyclerView(Context context) {
        super(context);
    }

    public SnappyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
