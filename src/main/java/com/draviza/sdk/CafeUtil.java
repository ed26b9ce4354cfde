/*
 * Opens the Naver Cafe community home through the Glink library and configures Glink the first
 * time it is opened in the process. openCafe checks a static flag. On the first call, initCafe
 * reads the cafe ID, client ID and client secret from string resources looked up by name. It then
 * applies the screenshot and video options, calls Glink.init and registers the listeners. The
 * screenshot listener saves the activity's window as a PNG and hands its file URI to Glink's image
 * editor. The record listener hands the finished video's path to the video editor.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.naver.glink.android.sdk.Glink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CafeUtil {

    private static boolean cafeIsInit;

    /**
     * The two boolean options take effect only on the first successful call, because later calls
     * skip initCafe.
     */
    public static void openCafe(final Activity activity, boolean enabledScreenshot, boolean enabledVideoCapture){
        if (cafeIsInit){
            Glink.startHome(activity);
        }else{
            initCafe(activity, enabledScreenshot, enabledVideoCapture);
            // The flag is set only after initCafe returns. If initCafe throws, for example when a
            // resource is missing or cafeId is not a number, the flag stays false and the next
            // call retries initialisation.
            cafeIsInit=true;
            Glink.startHome(activity);
        }
    }

    /**
     * Looks up a string resource by name in the host app's package at run time, and returns 0 when
     * no such resource exists.
     */
    private static int getStringId(Activity activity, String key) {
        return activity.getResources().getIdentifier(key, "string", activity.getPackageName());
    }

    private static void initCafe(final Activity activity,boolean useScreenshot,boolean useVideoRecord) {
        // The resource must hold a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        int cafeId = Integer.valueOf(activity.getString(getStringId(activity,"bbg_naver_cafeId")));
        String clientId = activity.getString(getStringId(activity,"bbg_naver_clientId"));
        String clientSecret = activity.getString(getStringId(activity,"bbg_naver_clientSecret"));

        // The capture options are set before Glink.init, so they are in place when the SDK starts.
        Glink.setUseScreenshot(activity, useScreenshot);
        Glink.setUseVideoRecord(activity, useVideoRecord);
        Glink.init(activity, clientId, clientSecret, cafeId);

        Glink.setOnSdkStartedListener(new Glink.OnSdkStartedListener() {
            @Override
            public void onSdkStarted() {

            }
        });

        Glink.setOnSdkStoppedListener(new Glink.OnSdkStoppedListener() {
            @Override
            public void onSdkStopped() {

            }
        });

        Glink.setOnClickAppSchemeBannerListener(new Glink.OnClickAppSchemeBannerListener() {
            @Override
            public void onClickAppSchemeBanner(String data) {
                Toast.makeText(activity, data, Toast.LENGTH_LONG).show();
            }
        });

        Glink.setOnJoinedListener(new Glink.OnJoinedListener() {
            @Override
            public void onJoined() {
                Toast.makeText(activity, "카페에 가입하였습니다. (from listener)", Toast.LENGTH_SHORT).show();
            }
        });

        Glink.setOnPostedArticleListener(new Glink.OnPostedArticleListener() {
            @Override
            public void onPostedArticle(int articleId, int boardId, int menuId) {
                String message = String.format(
                        "게시글이 작성되었습니다. (from listener, 메뉴: %d)",
                        articleId);
            }
        });

        Glink.setOnPostedCommentListener(new Glink.OnPostedCommentListener() {
            @Override
            public void onPostedComment(int articleId) {
                String message = String.format(
                        "댓글이 작성되었습니다. (from listener, 게시글: %d)",
                        articleId);
            }
        });

        Glink.setOnVotedListener(new Glink.OnVotedListener() {
            @Override
            public void onVoted(int articleId) {
                String message = String.format(
                        "투표가 완료 되었습니다. (from listener, 게시글: %d)",
                        articleId);
            }
        });

        // When the widget's screenshot button is tapped, the current screen is captured to a file,
        // and the image editor opens only if that file was written.
        Glink.setOnWidgetScreenshotClickListener(new Glink.OnWidgetScreenshotClickListener() {
            @Override
            public void onScreenshotClick() {
                String screenshot = screenshot(activity);
                if (screenshot != null) {
                    Glink.startImageWrite(activity, screenshot);
                }
            }
            String screenshot(Activity activity) {
                // Taking the root view of the content view captures the whole window, not just the
                // app's layout.
                View view = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache(true);
                // Enabling and building the drawing cache with quality set to true gives a bitmap
                // of what is currently drawn.
                Bitmap screenBitmap = view.getDrawingCache(true);

                // The name includes the current time in milliseconds, so a new capture overwrites
                // an older one only if both fall in the same millisecond.
                String fileName = "screenshot" + System.currentTimeMillis() + ".png";
                // Stays null if creating or writing the file throws IOException, and then no
                // editor is opened.
                String screenshotUrl = null;
                try {
                    File screenshotFile = new File(activity.getFilesDir(), fileName);
                    screenshotFile.createNewFile();

                    OutputStream fileOuputStream = new FileOutputStream(screenshotFile);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOuputStream);
                    fileOuputStream.close();
                    // The file URI string, not a plain path, is what is returned and passed to
                    // Glink.startImageWrite.
                    screenshotUrl = screenshotFile.toURI().toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The drawing cache is turned off again whether or not the write succeeded.
                view.setDrawingCacheEnabled(false);
                return screenshotUrl;
            }
        });

        Glink.setOnRecordFinishListener(new Glink.OnRecordFinishListener() {
            @Override
            public void onRecordFinished(String filePath) {
                // The path reported at the end of recording goes straight to Glink's video editor.
                Glink.startVideoWrite(activity, filePath);
            }
        });
    }

}
