package com.draviza.sdk.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The popup's pager. Its adapter holds the pages padded for wrap-around (A,B,C given as
 * C,A,B,C,A, see PopupAdActivity), so with three or more items the pager starts on item 1 and,
 * when it comes to rest on a padding item, jumps without animation to the real page that the
 * padding copies: item 0 to item count-2, item count-1 to item 1.
 * With auto play on, it moves to the next page every {@link #AUTO_PLAY_INTERVAL} ms while it is
 * attached to a window and not being touched. Auto play is off until setAutoPlay(true).
 */
public class PopupViewPager extends ViewPager {

    /**
     * Delay between two automatic page changes, in ms.
     */
    private static final long AUTO_PLAY_INTERVAL = 3000;

    private boolean autoPlay = false;
    private boolean attached = false;
    private int scrollState = SCROLL_STATE_IDLE;

    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            showNextPage();
            scheduleAutoPlay();
        }
    };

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
        scheduleAutoPlay();
    }

    /**
     * Turns the automatic page change on or off.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        scheduleAutoPlay();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The timer waits while a finger is down and starts over when it is lifted.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(autoPlayTask);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scheduleAutoPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(autoPlayTask);
        removeCallbacks(wrapTask);
        super.onDetachedFromWindow();
    }

    /**
     * (Re)starts the timer when auto play is on, the pager is attached and has more than one real
     * page; otherwise stops it.
     */
    private void scheduleAutoPlay() {
        removeCallbacks(autoPlayTask);
        if (autoPlay && attached && getRealCount() > 1) {
            postDelayed(autoPlayTask, AUTO_PLAY_INTERVAL);
        }
    }

    private void showNextPage() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || getRealCount() <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next >= adapter.getCount()) {
            // Still resting on the last padding item: take its real page first.
            setCurrentItem(1, false);
            next = 2;
        }
        setCurrentItem(next, true);
    }

    /**
     * True when the adapter's items carry the wrap-around padding (three or more items).
     */
    private boolean isPadded() {
        PagerAdapter adapter = getAdapter();
        return adapter != null && adapter.getCount() >= 3;
    }

    private int getRealCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        return isPadded() ? adapter.getCount() - 2 : adapter.getCount();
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
