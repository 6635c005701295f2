package com.lorvilia.view;

import android.view.View;

/**
 * Layout listener on the video's surface frame. When the frame's size changes it posts an
 * AdjustSizeTask to the view.
 */
class LayoutChangeListener implements View.OnLayoutChangeListener {
    final VideoPlayView playView;

    LayoutChangeListener(VideoPlayView view) {
        playView = view;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            playView.post(new AdjustSizeTask(this));
        }
    }
}
