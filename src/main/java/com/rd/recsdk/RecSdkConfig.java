/*
 * Serializable holder for one recording's capture settings and output path.
 */
package com.rd.recsdk;

import com.rd.sc.base.settings.CaptureInfo;

import java.io.Serializable;

/**
 * 录屏配置：采集设置和输出路径。输出路径为本地文件路径、rtmp://或rtsp://推流地址，或直播UID。
 */
public class RecSdkConfig implements Serializable {
    /**
     * Created with each config and never replaced; callers edit it in place through the getter.
     */
    private final CaptureInfo captureInfo = new CaptureInfo();
    /**
     * Null until setSavePath is called.
     */
    private String savePath;

    public CaptureInfo getCaptureInfo() {
        return captureInfo;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
