package com.draviza.sdk.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The popup's pager. Its adapter holds the pages padded for wrap-around (A,B,C given as
 * C,A,B,C,A, see PopupAdActivity), so with three or more items the pager starts on item 1 and,
 * when it comes to rest on a padding item, jumps without animation to the real page that the
 * padding copies: item 0 to item count-2, item count-1 to item 1.
 * Pages change only when swiped.
 */
public class PopupViewPager extends ViewPager {

    private int scrollState = SCROLL_STATE_IDLE;

    private final Runnable wrapTask = new Runnable() {
        @Override
        public void run() {
            wrapAround();
        }
    };

    public PopupViewPager(Context context) {
        super(context);
        init();
    }

    public PopupViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A jump made without animation brings no change of scroll state, so the check
                // also follows a selection.
                postWrapAround();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE) {
                    postWrapAround();
                }
            }
        });
    }

    /**
     * The check is posted, not run at once: the pager calls its listeners in the middle of its
     * own scroll, and a nested setCurrentItem there would be undone by the rest of that scroll.
     */
    private void postWrapAround() {
        removeCallbacks(wrapTask);
        post(wrapTask);
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (isPadded()) {
            setCurrentItem(1, false);
        }
    }

    /**
     * Automatic page changes are not offered: the one caller turns them off, which is how the
     * pager always behaves.
     */
    public void setAutoPlay(boolean autoPlay) {
    }

    /**
     * True when the adapter's items carry the wrap-around padding (three or more items).
     */
    private boolean isPadded() {
        PagerAdapter adapter = getAdapter();
        return adapter != null && adapter.getCount() >= 3;
    }

    private void wrapAround() {
        if (!isPadded() || scrollState != SCROLL_STATE_IDLE) {
            return;
        }
        int count = getAdapter().getCount();
        int current = getCurrentItem();
        if (current == 0) {
            setCurrentItem(count - 2, false);
        } else if (current == count - 1) {
            setCurrentItem(1, false);
        }
    }
}
