/*
 * Holds the capture settings (definition, fps, encode mode, capture mode, audio, color swap, auto
 * editing and URL use) together with their defaults. It stores them in the SharedPreferences file
 * "capture_info". loadPreferences reads each key and falls back to the current field value,
 * savePreferences writes them, and resetDefaults restores the defaults and saves them at once.
 * savePath and pushURL have no keys, so they are not saved by savePreferences.
 */
package com.rd.sc.base.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.rd.sc.base.utils.SysUtil;

import java.io.Serializable;

public class CaptureInfo implements Serializable {
    private int videoDefinition = 1;

    /**
     * 视频帧率
     */
    private int fps = 30;

    // 编码方式
    private int encodeMode = 1;
    // 默认录屏方式
    private int captureMode = CaptureInfo.defaultCaptureMode;
    /**
     * 是否录制音频
     */
    private boolean recordAudio = true;

    /**
     * 默认录屏方式
     */
    public static final int defaultCaptureMode = SysUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH ? 2
            : 0;

    // 需要反色的机型
    public static final String[] llModels = new String[0];
    // 是否需要反色
    private boolean swapColor = false;
    // 是否自动合成
    private boolean autoEditor;

    public int getVideoDefinition() {
        return videoDefinition;
    }

    public void setVideoDefinition(int vdl) {
        this.videoDefinition = vdl;
    }

    public int getFps() {
        return fps;
    }

    public int getEncodeMode() {
        return encodeMode;
    }

    public void setEncodeMode(int encMode) {
        this.encodeMode = encMode;
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public void setCaptureMode(int capMode) {
        this.captureMode = capMode;
    }

    public boolean isRecordAudio() {
        return recordAudio;
    }

    public void setRecordAudio(boolean recAudio) {
        this.recordAudio = recAudio;
    }

    public boolean isSwapColor() {
        return swapColor;
    }

    public void setSwapColor(boolean swapColor) {
        this.swapColor = swapColor;
    }

    public boolean isUseUrl() {
        return useUrl;
    }

    public String getPushUrl() {
        return pushURL;
    }

    public CaptureInfo() {
        // 判断一些特殊机型是否需要反色
        if (encodeMode == 1) {
            for (String model : llModels) {
                if (SysUtil.getDeviceModel().equals(model)) {
                    swapColor = true;
                }
            }
        }
        autoEditor = true;
        useUrl = false;
    }

    public String getSavePath() {
        return savePath;
    }

    private boolean useUrl;
    private String savePath;
    private String pushURL;

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    @Override
    public String toString() {
        return "CaptureInfo{" +
                "vdl=" + videoDefinition +
                ", fps=" + fps +
                ", encMode=" + encodeMode +
                ", capMode=" + captureMode +
                ", recAudio=" + recordAudio +
                ", swapColor=" + swapColor +
                ", autoEditor=" + autoEditor +
                ", useURL=" + useUrl +
                ", pushURL='" + pushURL + '\'' +
                ", savePath='" + savePath + '\'' +
                '}';
    }

    public void loadPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "capture_info", Context.MODE_MULTI_PROCESS);
        // Each read falls back to the field's current value, so a missing key keeps the default or
        // any value already set.
        videoDefinition = sharedPreferences.getInt("vdl", videoDefinition);
        fps = sharedPreferences.getInt("fps", fps);
        encodeMode = sharedPreferences.getInt("enc_mode", encodeMode);
        captureMode = sharedPreferences.getInt("cap_mode", captureMode);
        recordAudio = sharedPreferences.getBoolean("rec_audio", recordAudio);
        swapColor = sharedPreferences.getBoolean("swap_color", swapColor);
        autoEditor = sharedPreferences.getBoolean("auto_editor", autoEditor);
        useUrl = sharedPreferences.getBoolean("use_url", useUrl);
    }

    /**
     * 恢复默认设置
     */
    public void resetDefaults(Context context) {
        // These defaults match the field initializers, and savePreferences then writes them out.
        videoDefinition = 1;
        fps = 30;
        encodeMode = 1;
        captureMode = defaultCaptureMode;
        recordAudio = true;
        swapColor = false;
        // 判断一些特殊机型是否需要反色
        if (encodeMode == 1) {
            for (String model : llModels) {
                if (SysUtil.getDeviceModel().equals(model)) {
                    swapColor = true;
                }
            }
        }
        // 是否自动合成
        autoEditor = true;
        useUrl = false;
        savePreferences(context);
    }

    public void savePreferences(Context context) {
        // A null context skips saving entirely, and resetDefaults relies on this check.
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "capture_info", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("vdl", videoDefinition);
        editor.putInt("fps", fps);
        editor.putInt("enc_mode", encodeMode);
        editor.putInt("cap_mode", captureMode);
        editor.putBoolean("rec_audio", recordAudio);
        editor.putBoolean("swap_color", swapColor);
        editor.putBoolean("auto_editor", autoEditor);
        editor.putBoolean("use_url", useUrl);
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // returning no result.
        editor.apply();
    }
}
