package com.draviza.sdk.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A dialog without a title bar that holds one content view. It is made through {@link Builder}.
 */
public class CustomDialog extends AppCompatDialog {

    /**
     * Window width in pixels; 0 or less keeps the theme's width.
     */
    private int width;

    private CustomDialog(Context context) {
        super(context);
        // The content view carries its own title, so the window shows none.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null && width > 0) {
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private int width;
        private View contentView;
        private CharSequence title;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Applies to the back key and to touches outside the window alike.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * The window's title (not displayed: the content view shows its own).
         */
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            dialog.width = width;
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (contentView != null) {
                dialog.setContentView(contentView);
            }
            return dialog;
        }
    }
}
