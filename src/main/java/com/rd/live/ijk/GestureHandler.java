/*
 * Turns raw touch events from the GL view into camera changes on the renderer's projection. Drags
 * rotate yaw and pitch, but only while touch control is selected, and pinches always zoom.
 * handleTouch gives each event to the scale detector first and passes it to the gesture detector
 * only when no pinch is in progress, so a two-finger pinch does not also rotate the view.
 */
package com.rd.live.ijk;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.rd.live.ijk.mode.DisplayMode;
import com.rd.live.ijk.util.SettingHelper;

public class GestureHandler {
    private SettingHelper settingHelper;
    private PanoRenderer renderer;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Read once from the system resources so that scroll distances in pixels become
     * density-independent and the same physical drag turns the view by the same angle on every
     * screen.
     */
    private static final float displayDensity = Resources.getSystem().getDisplayMetrics().density;


    public GestureHandler(SettingHelper settingHelper, PanoRenderer renderer) {
        this.settingHelper = settingHelper;
        this.renderer = renderer;
        initDetectors();
    }

    private void initDetectors() {
        gestureDetector = new GestureDetector(settingHelper.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // In any other control mode, drags leave yaw and pitch unchanged here.
                if (settingHelper.getControlMode() == DisplayMode.TOUCH) {
                    // distanceX is the previous position minus the current one. For example, a 100
                    // px drag to the left on a density 2.0 screen adds 100 / 2 * 0.2 = 10 to yaw.
                    renderer.getProjectionRenderer().setYaw(renderer.getProjectionRenderer().getYaw() + distanceX / displayDensity * 0.2f);
                    renderer.getProjectionRenderer().setPitch(renderer.getProjectionRenderer().getPitch() + distanceY / displayDensity * 0.2f);
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
        scaleDetector = new ScaleGestureDetector(settingHelper.getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, not to the start of the
                // pinch, so zoom receives small incremental ratios such as 1.05.
                final float factor = detector.getScaleFactor();
                renderer.getProjectionRenderer().zoom(factor);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true makes the detector keep reporting onScale for the rest of this
                // pinch.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
    }

    public boolean handleTouch(MotionEvent event) {
        // While a pinch is in progress, this result is the one returned and the gesture detector
        // never sees the event.
        boolean ret = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            ret = gestureDetector.onTouchEvent(event);
        }
        return ret;
    }
}
