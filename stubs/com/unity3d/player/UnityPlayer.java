// Stand-in for Unity's player: no engine; lifecycle calls do nothing.
package com.unity3d.player;

public class UnityPlayer {

    public void start() {
    }

    public void resume() {
    }

    public void quit() {
    }

    public void lowMemory() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }
}
