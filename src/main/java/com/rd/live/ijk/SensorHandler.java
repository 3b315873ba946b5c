/*
 * Listens to the rotation vector sensor and turns each reliable reading into a 4x4 rotation matrix
 * with SensorMath, using the sensitivities from settings, then passes it to the rotation listener.
 * setSettingHelper must be called before register, which takes its context from settings.
 * setRotationListener must also be set before events arrive. register leaves registered false when
 * the device has no such sensor, so unregister only acts after a successful register.
 */
package com.rd.live.ijk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.rd.live.ijk.util.SensorMath;
import com.rd.live.ijk.util.SettingHelper;

public class SensorHandler implements SensorEventListener {

    public static String TAG = "SensorEventHandler";//传感器
    private SensorManager sensorManager;//传感器管理器
    private RotationListener rotationListener;//旋转监听接口
    private SettingHelper settingHelper;//全局设定值
    private boolean registered;//是否注册
    /**
     * One array is reused for every event, so values the listener keeps from this array are
     * overwritten by the next reading.
     */
    private float[] rotationMatrix = new float[16];//旋转矩阵

    /**
     * SENSOR_DELAY_NORMAL 200000微秒
     * SENSOR_DELAY_GAME 20000微秒
     * SENSOR_DELAY_FASTEST 0微秒
     */
    public void register() {
        // Reset first so that a failed register leaves unregister doing nothing.
        registered = false;
        sensorManager = (SensorManager) settingHelper//sensorManager实例化
                .getContext()
                .getSystemService(Context.SENSOR_SERVICE);

        // 获取旋转矢量传感器
        Sensor sensor = sensorManager.getDefaultSensor(
                Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null) {
            return;
        }
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {//传感器数据变化时调用
        // Readings flagged unreliable are dropped, so the listener only receives rotations from
        // usable data.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {// 低精度，直接跳过
            return;
        }

        // Only the rotation vector type is handled; any other sensor type is ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR://数据类型是旋转矢量，惯性
                SensorMath.computeRotation(event, rotationMatrix,
                        settingHelper.getSensitivityX(),
                        settingHelper.getSensitivityY());
                rotationListener.onRotation(rotationMatrix);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void setRotationListener(RotationListener listener) {
        rotationListener = listener;
    }

    public void setSettingHelper(SettingHelper settingHelper) {
        this.settingHelper = settingHelper;
    }

    public interface RotationListener {
        //接收计算出的旋转矩阵
        void onRotation(float[] rotation);
    }
}
