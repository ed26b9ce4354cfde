// Stand-in for the Egret native runtime (an engine; not served). It runs no page: it keeps the registered external
// interfaces and records the calls made to the page in order (getPageCalls). callNativeFromPage is the page's side
// of a native call (the host's part): it invokes a registered interface. getLastInstance gives the newest runtime,
// and isPaused/isExited tell whether it was paused or exited.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public static final class Config {
        public String preloadPath;
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
    }

    /** One call made to the page: the page function's name and its message. */
    public static final class PageCall {
        public final String name;
        public final String message;

        PageCall(String name, String message) {
            this.name = name;
            this.message = message;
        }

        @Override
        public String toString() {
            return name + "(" + message + ")";
        }
    }

    private static volatile EgretNativeAndroid lastInstance;

    public final Config config = new Config();

    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new LinkedHashMap<>();
    private final List<PageCall> pageCalls = new ArrayList<>();
    private FrameLayout rootLayout;
    private boolean paused;
    private boolean exited;

    public EgretNativeAndroid(Context context) {
        this.context = context;
        lastInstance = this;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    /** Loads the start page: here the root view only names it. */
    public boolean initialize(String url) {
        TextView label = new TextView(context);
        label.setText("Egret runtime: " + url + " (preload " + config.preloadPath + ")");
        getRootFrameLayout().addView(label);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        if (rootLayout == null) {
            rootLayout = new FrameLayout(context);
        }
        return rootLayout;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
    }

    /** Ends the game: here it is only marked as exited. */
    public synchronized void exitGame() {
        exited = true;
    }

    public synchronized void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public synchronized void callExternalInterface(String name, String message) {
        pageCalls.add(new PageCall(name, message));
    }

    /** The page's native call: runs the interface registered under name; false when there is none. */
    public boolean callNativeFromPage(String name, String message) {
        INativePlayer.INativeInterface nativeInterface;
        synchronized (this) {
            nativeInterface = interfaces.get(name);
        }
        if (nativeInterface == null) {
            return false;
        }
        nativeInterface.callback(message);
        return true;
    }

    public static EgretNativeAndroid getLastInstance() {
        return lastInstance;
    }

    public synchronized List<PageCall> getPageCalls() {
        return new ArrayList<>(pageCalls);
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized boolean isExited() {
        return exited;
    }
}
