/*
 * Listener base with empty start and stop callbacks, so subclasses implement only
 * onProgressChanged.
 */
package com.qualavik.appframework.util;

import android.widget.SeekBar;

public abstract class SimpleOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
