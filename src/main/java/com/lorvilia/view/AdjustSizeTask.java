/*
 * Runnable that re-runs adjustVideoSize on the play view held by its layout listener.
 */
package com.lorvilia.view;

class AdjustSizeTask implements Runnable {
    final LayoutChangeListener owner;

    AdjustSizeTask(LayoutChangeListener listener) {
        owner = listener;
    }

    @Override
    public void run() {
        owner.playView.adjustVideoSize();
    }
}
