// Stand-in for the Egret native runtime (an engine; not served): the interface a page's native call reaches.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
