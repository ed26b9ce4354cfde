package com.kr.lom.google;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Workaround for Android bug 5497: in a full-screen window, SOFT_INPUT_ADJUST_RESIZE does not
 * resize the content, so the keyboard covers the game view. On every global layout the child of
 * android.R.id.content is given the height of the window's visible display frame (the screen
 * less the system bars and the keyboard), when that height or the child has changed.
 * The child is looked up on each layout, so the call may come before the setContentView that
 * puts the game view in place (as in KrMainActivity).
 */
public class AndroidBug5497Workaround {

    /**
     * One workaround per content view, so calling assistActivity again (after a re-login) adds no
     * second listener.
     */
    private static final Set<View> ASSISTED =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private final FrameLayout content;
    private View resizedChild;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null || !ASSISTED.add(content)) {
            return;
        }
        new AndroidBug5497Workaround(content);
    }

    private AndroidBug5497Workaround(FrameLayout content) {
        this.content = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
    }

    private void possiblyResizeChildOfContent() {
        if (content.getChildCount() == 0) {
            return;
        }
        View child = content.getChildAt(0);
        int usableHeightNow = computeUsableHeight(child);
        if (child == resizedChild && usableHeightNow == usableHeightPrevious) {
            return;
        }
        if (usableHeightNow <= 0) {
            // Not laid out yet.
            return;
        }
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        layoutParams.height = usableHeightNow;
        child.setLayoutParams(layoutParams);
        resizedChild = child;
        usableHeightPrevious = usableHeightNow;
    }

    private int computeUsableHeight(View child) {
        Rect r = new Rect();
        child.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
