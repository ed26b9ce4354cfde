// Stand-in for the Naver Cafe SDK (Glink; not served). It opens no cafe UI: it keeps its settings and records each
// page that was opened (getOpenedPages), e.g. "home cafeId=123", "imageWrite file:/...", "videoWrite /path".
package com.naver.glink.android.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class Glink {

    public interface OnSdkStartedListener {
        void onSdkStarted();
    }

    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    public interface OnClickAppSchemeBannerListener {
        void onClickAppSchemeBanner(String data);
    }

    public interface OnJoinedListener {
        void onJoined();
    }

    public interface OnPostedArticleListener {
        void onPostedArticle(int articleId, int boardId, int menuId);
    }

    public interface OnPostedCommentListener {
        void onPostedComment(int articleId);
    }

    public interface OnVotedListener {
        void onVoted(int articleId);
    }

    public interface OnWidgetScreenshotClickListener {
        void onScreenshotClick();
    }

    public interface OnRecordFinishListener {
        void onRecordFinished(String filePath);
    }

    private static final List<String> OPENED = new ArrayList<>();
    private static int cafeId;
    private static String clientId;
    private static boolean useScreenshot;
    private static boolean useVideoRecord;
    private static OnSdkStartedListener startedListener;

    private Glink() {
    }

    /**
     * The activity and naverClientSecret are ignored here, and only the client id and cafe id are
     * kept, to show up in the recorded home page; the Naver Cafe SDK uses them to set up the cafe
     * and Naver login.
     */
    public static synchronized void init(Activity activity, String naverClientId, String naverClientSecret,
            int naverCafeId) {
        clientId = naverClientId;
        cafeId = naverCafeId;
    }

    public static synchronized void setUseScreenshot(Activity activity, boolean use) {
        useScreenshot = use;
    }

    public static synchronized void setUseVideoRecord(Activity activity, boolean use) {
        useVideoRecord = use;
    }

    public static synchronized void setOnSdkStartedListener(OnSdkStartedListener listener) {
        startedListener = listener;
    }

    /**
     * The body is empty, so the listener is dropped and never called, and the setters below do the
     * same. The Naver Cafe SDK keeps each listener and calls it when its event happens.
     */
    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
    }

    public static void setOnClickAppSchemeBannerListener(OnClickAppSchemeBannerListener listener) {
    }

    public static void setOnJoinedListener(OnJoinedListener listener) {
    }

    public static void setOnPostedArticleListener(OnPostedArticleListener listener) {
    }

    public static void setOnPostedCommentListener(OnPostedCommentListener listener) {
    }

    public static void setOnVotedListener(OnVotedListener listener) {
    }

    public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener listener) {
    }

    public static void setOnRecordFinishListener(OnRecordFinishListener listener) {
    }

    public static void startHome(Activity activity) {
        OnSdkStartedListener listener;
        synchronized (Glink.class) {
            OPENED.add("home cafeId=" + cafeId + " clientId=" + clientId + " screenshot=" + useScreenshot
                    + " videoRecord=" + useVideoRecord);
            listener = startedListener;
        }
        if (listener != null) {
            listener.onSdkStarted();
        }
    }

    public static synchronized void startImageWrite(Activity activity, String imageUri) {
        OPENED.add("imageWrite " + imageUri);
    }

    public static synchronized void startVideoWrite(Activity activity, String videoPath) {
        OPENED.add("videoWrite " + videoPath);
    }

    /** Test hook: the pages opened so far, oldest first. */
    public static synchronized List<String> getOpenedPages() {
        return new ArrayList<>(OPENED);
    }
}
