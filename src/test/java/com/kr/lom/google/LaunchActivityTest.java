/*
 * Robolectric tests that drive LaunchActivity through its whole start-up against the stub server:
 * the storage-permission dialog and request, the version check, the download prompt, the download
 * and unzip, and the hand-off to KrMainActivity. Most tests only check what the user sees (texts
 * and view visibility), what ends up on disk and which activity gets started. The launcher works
 * in the background, so the tests poll with Host.waitUntil instead of asserting right after a
 * click. The installed version is the versions.json file in gameDir(). installed() writes it
 * before a launch and localVersion() reads it back afterwards, so each test sets the local version
 * and the server version it needs before it builds the activity.
 */
package com.kr.lom.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.draviza.sdk.common.MAPIAccountKRActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * This is the only permission the explanation dialog asks for. askPermission checks that the
     * request names exactly this one, and launchGranted grants it before the activity is built.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        // setUp runs before every test, so each test gets its server from Host and calls Host's
        // reset steps before any activity exists.
        server = Host.server();
        Host.detachAllReceivers();
        Host.allowNextClick();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void permissionDialogRequestsStorageAndGrantGoesToVersionCheck() {
        LaunchActivity launch = askPermission(PackageManager.PERMISSION_GRANTED);
        // Once the permission is granted, the status text switches to the checking message.
        // Nothing is installed here, so the version check has to end at the download prompt, which
        // waitForPrompt waits for.
        assertEquals("업데이트 확인 중...", text(launch, R.id.check_for_updates));
        waitForPrompt(launch);
    }

    @Test
    public void refusedPermissionStays() {
        LaunchActivity launch = askPermission(PackageManager.PERMISSION_DENIED);
        // Runs the work posted to the main looper before the asserts, so a later reaction to the
        // denial would show up here. The status text stays empty, the activity stays open and no
        // activity is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(launch, R.id.check_for_updates));
        assertFalse(launch.isFinishing());
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void updatePromptsWithSizeDownloadsWithProgressUnzipsAndStartsGame() throws IOException {
        // The local version is 1 and the server version is 2, so the launcher has to offer
        // game2.zip.
        installed(1);
        server.setVersion(2);
        LaunchActivity launch = launchGranted();
        waitForPrompt(launch);
        String zip = "https://cdn.game.example/client/main/game2.zip";
        // The expected size comes from a real request to the same URL, and that request is one of
        // the three counted at the end. For example, a 1234-byte archive must produce the text
        // "총1234.00B의 업데이트 파일이 있습니다...".
        int size = new URL(zip).openConnection().getContentLength();
        assertEquals("총" + size + ".00B의 업데이트 파일이 있습니다.\n지금 다운로드를 하시겠습니까?",
                text(launch, R.id.download_prompt));
        Intent game = download(launch);
        assertEquals("다운로드 중...100%", text(launch, R.id.progressText));
        assertEquals(KrMainActivity.class.getName(), game.getComponent().getClassName());
        // The game gets the cache directory with a trailing slash, not the unzip folder.
        assertEquals(app.getCacheDir().getPath() + "/", game.getStringExtra("preloadPath"));
        assertEquals("{\"ver\":2}", localVersion());
        // The archive is extracted under gameDir(), and the zip itself no longer exists once the
        // game has started.
        assertTrue(new File(gameDir(), "js/main.js").isFile());
        assertFalse(new File(gameDir(), "game2.zip").exists());
        assertTrue(launch.isFinishing());
        assertEquals(Collections.nCopies(3, zip), server.zipRequests()); // size, the test's size, download
    }

    @Test
    public void refusedVersionCheckIsShownAndRefusedDownloadCloses() {
        // The first launch sees the version request fail, and its status text must start with the
        // failure message.
        server.setFailing(StubServer.VERSION_PATH);
        LaunchActivity check = launchGranted();
        Host.waitUntil("the failure message", () -> text(check, R.id.check_for_updates).startsWith("업데이트 확인에 실패했습니다."));
        // The failure is cleared, so the second launch can reach the prompt.
        server.setFailing(null);
        LaunchActivity launch = launchGranted();
        waitForPrompt(launch);
        // Now only the archive download fails. The launcher must close without starting the game.
        server.setFailing("/client/main/");
        launch.findViewById(R.id.downloadBtn).performClick();
        Host.waitUntil("the launcher closing", launch::isFinishing);
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void firstInstallFetchesGame0ThenTheServerVersion() throws IOException {
        // With no versions.json at all, the first prompt is for game0. Once that is unpacked,
        // versions.json holds ver 0 and a second prompt appears for the server version, which is 1
        // here. So the version goes 0, then 1.
        LaunchActivity launch = launchGranted();
        waitForPrompt(launch);
        launch.findViewById(R.id.downloadBtn).performClick();
        // Both conditions are needed: the prompt's view is already visible from the first offer,
        // so only the new versions.json file shows that the first download has finished.
        Host.waitUntil("the second prompt", () -> new File(gameDir(), "versions.json").exists()
                && launch.findViewById(R.id.downloadView).getVisibility() == View.VISIBLE);
        assertEquals("{\"ver\":0}", localVersion());
        assertEquals(KrMainActivity.class.getName(), download(launch).getComponent().getClassName());
        assertEquals("{\"ver\":1}", localVersion());
    }

    @Test
    public void matchingVersionGoesStraightToGame() throws IOException {
        installed(1);
        LaunchActivity launch = launchGranted();
        // The matching version means no prompt is shown. peek is used so the intent stays queued
        // for getNextStartedActivity on the next line.
        Host.waitUntil("the game", () -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent game = shadowOf(launch).getNextStartedActivity();
        assertEquals(KrMainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(app.getCacheDir().getPath() + "/", game.getStringExtra("preloadPath"));
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.downloadView).getVisibility());
        assertTrue(launch.isFinishing());
        // the game activity initialises the SDK, which opens its account screen
        KrMainActivity main = Robolectric.buildActivity(KrMainActivity.class, game).setup().get();
        // Waits until KrMainActivity itself starts another activity, which must be the SDK's
        // account screen.
        Host.waitUntil("the account screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(MAPIAccountKRActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void escapingZipEntryIsSkipped() throws IOException {
        // The server's archive now holds an entry whose path leads out of the target folder. The
        // update from 0 to 1 must still finish, and nothing may be written next to gameDir().
        server.setEscapeEntry(true);
        installed(0);
        download(launchGranted());
        assertEquals("{\"ver\":1}", localVersion());
        assertFalse(new File(gameDir().getParentFile(), "escape.txt").exists());
    }

    @Test
    public void closeButtonFinishes() {
        LaunchActivity launch = launchGranted();
        waitForPrompt(launch);
        launch.findViewById(R.id.clossBtn).performClick();
        assertTrue(launch.isFinishing());
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void backKeyShowsExitPromptThatFinishes() {
        LaunchActivity launch = launchGranted();
        waitForPrompt(launch);
        // A full back press is sent, key down and then key up. The exit dialog must appear without
        // finishing the activity yet.
        launch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("게임 종료", shadowOf(prompt).getTitle().toString());
        assertEquals("정말 게임을 종료하시겠습니까?", shadowOf(prompt).getMessage().toString());
        assertFalse(launch.isFinishing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the dialog's positive button posts to the main looper, so that the
        // finish can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launch.isFinishing());
    }

    /** Launch without the permission, tap the explanation dialog's button and answer the request. */
    private LaunchActivity askPermission(int result) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Right after setup, the latest dialog is the storage explanation. Its texts are read from
        // the whole window.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("[필수] 저장공간 : 게임 저장을 위한 공간"));
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(launch).getLastRequestedPermission();
        // The launcher's permission request code must be 111; LaunchStart passes the same code
        // back.
        assertEquals(111, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The shadow application is granted the permission only on a grant, so later
            // permission checks agree with the answer delivered below.
            shadowOf(app).grantPermissions(STORAGE);
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Robolectric records requestPermissions as a started activity. Answering it with these
        // two extras makes Activity call onRequestPermissionsResult with the names and results.
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK, answer);
        return launch;
    }

    private LaunchActivity launchGranted() {
        // The grant is given before the activity is built, so its start-up check already finds the
        // permission and goes on to the version check without the dialog.
        shadowOf(app).grantPermissions(STORAGE);
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    private static void waitForPrompt(LaunchActivity launch) {
        Host.waitUntil("the download prompt", () -> launch.findViewById(R.id.downloadView).getVisibility() == View.VISIBLE);
    }

    /** Taps download on the prompt and returns the intent that starts the game. */
    private static Intent download(LaunchActivity launch) {
        waitForPrompt(launch);
        launch.findViewById(R.id.downloadBtn).performClick();
        Host.waitUntil("the game", () -> shadowOf(launch).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so a caller cannot read it a
        // second time.
        return shadowOf(launch).getNextStartedActivity();
    }

    private static String text(LaunchActivity launch, int id) {
        return ((TextView) launch.findViewById(id)).getText().toString();
    }

    /** The unzip folder LaunchActivity derives from its game URL under the cache dir. */
    private File gameDir() {
        return new File(app.getCacheDir(), "http/cdn.game.example/client/main");
    }

    private void installed(int ver) throws IOException {
        // mkdirs comes first because Files.write does not create missing parent folders.
        gameDir().mkdirs();
        Files.write(new File(gameDir(), "versions.json").toPath(), ("{\"ver\":" + ver + "}").getBytes(StandardCharsets.UTF_8));
    }

    private String localVersion() throws IOException {
        // The whole file text is returned, so the asserts compare the exact JSON string, for
        // example {"ver":1}.
        return new String(Files.readAllBytes(new File(gameDir(), "versions.json").toPath()), StandardCharsets.UTF_8);
    }
}
