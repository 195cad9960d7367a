/*
 * Makes an ImageView act as a checkbox: each click flips its checked state, which adds
 * android:state_checked to the drawable state so a selector drawable can show it. An internal
 * click listener does the toggle, and the caller's click and checked-change listeners are kept
 * aside and run afterwards.
 */
package com.renrorex.scanner.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {

    /**
     * Merged into the drawable state while checked.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean mChecked;

    CheckBox cb;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    private OnClickListener onClickListener;

    /**
     * Installed once in init as the real click listener. It toggles at once and posts the user
     * listeners so they run after the state change.
     */
    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            toggle();
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                    if (onCheckedChangeListener != null) {
                        // Passes null as the button, since this view is no CompoundButton.
                        onCheckedChangeListener.onCheckedChanged(null, CheckableImageView.this.isChecked());
                    }
                }
            });
        }
    };

    public CheckableImageView(final Context context) {
        super(context);
        init();
    }

    public CheckableImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckableImageView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckableImageView(final Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Calls super directly, because the overridden setOnClickListener only stores the caller's
        // listener.
        super.setOnClickListener(listener);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {

        // Asks for one extra slot so CHECKED_STATE_SET fits when merged.
        final int[] states = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(states, CHECKED_STATE_SET);
        }

        return states;
    }

    @Override
    public void setChecked(final boolean checked) {
        // Returns early on unchanged state; listeners never run here, only on clicks.
        if (mChecked == checked) {
            return;
        }

        mChecked = checked;
        refreshDrawableState();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }



    /**
     * Stores the listener instead of replacing the internal one, so clicks keep toggling.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
