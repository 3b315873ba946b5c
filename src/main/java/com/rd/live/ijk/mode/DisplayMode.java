package com.rd.live.ijk.mode;

/**
 * Modes of RdLivePlayer: how the video is shown, how the view is turned, and on how many screens.
 */
public class DisplayMode {
    // 显示模式：VR全景、平面
    public static final int VR_MODE = 1;
    public static final int PLANE_MODE = 2;

    // 控制模式：触摸拖动、传感器
    public static final int TOUCH = 1;
    public static final int MOTION = 2;

    // 屏幕模式：单屏、双屏
    public static final int SINGLE_SCREEN = 1;
    public static final int DUAL_SCREEN = 2;
}
