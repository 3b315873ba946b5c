/*
 * Holds the mutable settings that the VR view's renderers read on every frame, together with the
 * Context that the setting holder carries. The setters accept any int without checking it.
 * ProjectionRenderer compares only against DUAL_SCREEN and MOTION, so any other screen or control
 * value behaves as single screen or touch.
 */
package com.rd.live.ijk.util;

import android.content.Context;

import com.rd.live.ijk.mode.DisplayMode;

/**
 * Settings of RdLivePlayer's VR view. Display mode 0 (the default) plays the video without VR;
 * the control mode starts as touch and the screen mode as single, with sensitivity 1.
 */
public class SettingHelper {
    private Context context;
    /**
     * Defaults to 0, which is neither VR_MODE nor PLANE_MODE.
     */
    private int displayMode;
    /**
     * Multipliers in the sense of SensorMath.computeRotation, where 1 leaves the device's angle
     * unchanged and 2 doubles it.
     */
    private float sensitivityX = 1f;
    private float sensitivityY = 1f;
    private int screenMode = DisplayMode.SINGLE_SCREEN;
    private int controlMode = DisplayMode.TOUCH;

    public SettingHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public float getSensitivityX() {
        return sensitivityX;
    }

    public void setSensitivityX(float sensitivityX) {
        this.sensitivityX = sensitivityX;
    }

    public float getSensitivityY() {
        return sensitivityY;
    }

    public void setSensitivityY(float sensitivityY) {
        this.sensitivityY = sensitivityY;
    }

    public int getScreenMode() {
        return screenMode;
    }

    public void setScreenMode(int screenMode) {
        this.screenMode = screenMode;
    }

    public int getControlMode() {
        return controlMode;
    }

    public void setControlMode(int controlMode) {
        this.controlMode = controlMode;
    }
}
