package com.appnext.appnextsdk;

import android.content.Context;

/**
 * Stand-in for the Appnext ad SDK's bubble, which is not rebuilt here: it shows no ad, and only
 * keeps whether the bubble counts as visible, from showBubble until hideBubble.
 */
public class Appnext {

    private boolean bubbleVisible;

    public Appnext(Context context) {
    }

    public void setAppID(String appId) {
    }

    public void showBubble() {
        bubbleVisible = true;
    }

    public boolean isBubbleVisible() {
        return bubbleVisible;
    }

    public void hideBubble() {
        bubbleVisible = false;
    }
}
