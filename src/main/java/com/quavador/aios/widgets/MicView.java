/*
 * Shows a microphone indicator made of a volume bar image and an idle image, both looked up by id
 * in onFinishInflate, so the view must be inflated from a layout holding those ids before
 * showIdleView or setVolume is called. startListening only sets the listening flag; stopListening
 * clears it, shrinks the bar and shows the idle image, and does nothing when not listening.
 */
package com.quavador.aios.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavador.aios.R;

public class MicView extends RelativeLayout {
    private boolean listening;
    private ImageView volumeView;
    private ImageView idleView;

    public MicView(Context context) {
        this(context, null);
    }

    public MicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listening = false;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
        }
    }

    public void stopListening() {
        if (listening) {
            listening = false;
            setVolume(1);
            showIdleView();
        }
    }

    public void showIdleView() {
        idleView.setVisibility(View.VISIBLE);
    }

    public boolean isListening() {
        return listening;
    }

    @Override
    protected void onFinishInflate() {
        volumeView = (ImageView) findViewById(R.id.iv_task_light_volume);
        idleView = (ImageView) findViewById(R.id.iv_task_light_idle);
        super.onFinishInflate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Maps amplitude 0–100 linearly onto a bar height of 0–70 pixels, truncating: 50 gives 35,
     * while the 1 passed on stop gives 0.7, cut to 0.
     */
    public void setVolume(float amplitude) {
        ViewGroup.LayoutParams layoutParams = volumeView.getLayoutParams();
        float percent = amplitude / 100;
        layoutParams.height = (int) (70 * percent);
        volumeView.setLayoutParams(layoutParams);
    }
}
