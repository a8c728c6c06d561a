/*
 * Pages through adapter items in a RecyclerView, with a caption laid over its bottom edge. A
 * PagerSnapHelper settles scrolling on one item. When scrolling goes idle, the snapped position
 * becomes the current page, which updates the caption and the indicator; each scroll step also
 * feeds the indicator a fractional position. Auto-turning is one self-reposting Runnable,
 * restarted by each setting change and by attach and removed on detach. Orientation is read only
 * when setAdapter builds the layout manager.
 */
package com.synenia.castplay.dlna.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Page banner: a RecyclerView that snaps page by page, turns to the next page every
 * auto-turning time while attached (last page goes back to the first), shows the text of the
 * current page at the bottom and drives an Indicator. Setters return the banner; set the adapter
 * last.
 */
public class Banner extends RelativeLayout {
    private final RecyclerView mRecyclerView;
    private final TextView mTextView;
    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private Indicator mIndicator;
    private String[] mTexts;
    private boolean isAutoPlay = false;
    private long mAutoTurningTime = 3000;
    private int mOrientation = LinearLayoutManager.HORIZONTAL;
    /**
     * Index of the settled page; it changes only when a scroll comes to rest, not during a drag,
     * and setAdapter resets it to 0.
     */
    private int mCurrentPage = 0;

    private final Runnable mAutoTurningTask = new Runnable() {
        @Override
        public void run() {
            RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
            if (adapter != null && adapter.getItemCount() > 1) {
                // Wraps around: with 4 items and page 3 current, (3 + 1) % 4 = 0 scrolls back to
                // the first. With 0 or 1 items nothing moves, but the task keeps reposting.
                mRecyclerView.smoothScrollToPosition((mCurrentPage + 1) % adapter.getItemCount());
            }
            // Reposting from inside run keeps the cycle going; the delay counts from this tick,
            // not from when the scroll ends.
            postDelayed(this, mAutoTurningTime);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSnapHelper.attachToRecyclerView(mRecyclerView);
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setGravity(Gravity.CENTER);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(ALIGN_PARENT_BOTTOM);
        // 28 dp in pixels, e.g. 56 px at density 2.0, keeping the caption above the bottom edge.
        textParams.bottomMargin = (int) (28 * context.getResources().getDisplayMetrics().density);
        addView(mTextView, textParams);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (mIndicator != null) {
                    mIndicator.onPageScrollStateChanged(newState);
                }
                // Only the idle state means the snap has settled, so the page is read then and not
                // mid-fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    View snap = lm != null ? mSnapHelper.findSnapView(lm) : null;
                    if (snap != null) {
                        // setCurrentPage ignores an unchanged page, so settling back on the same
                        // item sends no selection.
                        setCurrentPage(lm.getPosition(snap));
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (mIndicator == null || !(lm instanceof LinearLayoutManager)) {
                    return;
                }
                int first = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                View view = lm.findViewByPosition(first);
                if (view == null) {
                    return;
                }
                // Offset over item size gives the fraction scrolled past the first visible item: a
                // 1080 px page with left at -270 gives 270 / 1080 = 0.25.
                int size = mOrientation == LinearLayoutManager.HORIZONTAL ? view.getWidth() : view.getHeight();
                int offset = mOrientation == LinearLayoutManager.HORIZONTAL ? -view.getLeft() : -view.getTop();
                mIndicator.onPageScrolled(first, size > 0 ? offset * 1f / size : 0f, offset);
            }
        });
    }

    public Banner setTextView(String[] texts) {
        mTexts = texts;
        showText();
        return this;
    }

    public Banner setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
        restartAutoTurning();
        return this;
    }

    public Banner setAutoTurningTime(long autoTurningTime) {
        mAutoTurningTime = autoTurningTime;
        restartAutoTurning();
        return this;
    }

    public Banner setIndicator(Indicator indicator) {
        if (mIndicator != null) {
            // Takes the old indicator's view out before adding the new one, so only one indicator
            // is ever shown.
            removeView(mIndicator.getView());
        }
        mIndicator = indicator;
        if (indicator != null) {
            addView(indicator.getView(), indicator.getParams());
        }
        return this;
    }

    public Banner setOrientation(int orientation) {
        mOrientation = orientation;
        return this;
    }

    public Banner setAdapter(RecyclerView.Adapter<?> adapter) {
        // A fresh layout manager picks up the orientation set before this call; a later
        // setOrientation takes effect only at the next setAdapter.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), mOrientation, false));
        mRecyclerView.setAdapter(adapter);
        mCurrentPage = 0;
        if (mIndicator != null) {
            // A null adapter gives the indicator a count of 0.
            mIndicator.initIndicatorCount(adapter != null ? adapter.getItemCount() : 0, 0);
        }
        showText();
        restartAutoTurning();
        return this;
    }

    private void setCurrentPage(int page) {
        if (page == mCurrentPage) {
            return;
        }
        mCurrentPage = page;
        if (mIndicator != null) {
            mIndicator.onPageSelected(page);
        }
        showText();
    }

    private void showText() {
        // A page beyond the text array, or no array at all, hides the caption instead of indexing
        // out of range.
        boolean hasText = mTexts != null && mCurrentPage < mTexts.length;
        mTextView.setText(hasText ? mTexts[mCurrentPage] : "");
        mTextView.setVisibility(hasText ? VISIBLE : GONE);
    }

    private void restartAutoTurning() {
        removeCallbacks(mAutoTurningTask);
        // Removing first keeps at most one pending task, so repeated setter calls never stack
        // turns; while detached nothing is posted, and onAttachedToWindow starts it again.
        if (isAutoPlay && isAttachedToWindow()) {
            postDelayed(mAutoTurningTask, mAutoTurningTime);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoTurning();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mAutoTurningTask);
        super.onDetachedFromWindow();
    }
}
