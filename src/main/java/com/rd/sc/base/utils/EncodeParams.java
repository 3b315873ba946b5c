/*
 * Holds video encode settings in a 20-slot int array: bitrate in slot 3, frame rate in 4, video
 * width and height in 5 and 6, and preview width and height in 7 and 8. The preview getters fall
 * back to the video size while their slot is 0.
 */
package com.rd.sc.base.utils;

import java.io.Serializable;

public class EncodeParams implements Serializable {
	private int[] values = new int[20];
	public EncodeParams() {
	}

	public int[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return String
				.format("vw:%d,vh:%d,pw:%d,ph:%d,bitrate:%d,frame rate:%d",
						getVideoWidth(), getVideoHeight(), getPreviewWidth(),
						getPreviewHeight(), getBitrate(), getFrameRate());
	}

	public void setBitrate(int bitrate) {
		values[3] = bitrate;
	}

	public int getBitrate() {
		return values[3];
	}

	public void setFrameRate(int rate) {
		// Clamps the rate to at least 5, so setFrameRate(3) stores 5.
		rate = Math.max(5, rate);
		values[4] = rate;
	}

	public int getFrameRate() {
		return values[4];
	}

	public void setPreviewSize(int width, int height) {
		setPreviewSize(width, height, false);
	}

	public void setPreviewSize(int width, int height, boolean hd) {
		values[7] = width;
		values[8] = height;
		// With hd set, a video size larger than the new preview is shrunk to the preview: a
		// 1280x720 video with a 960x540 preview becomes 960x540.
		if (hd
				&& Math.max(getVideoWidth(), getVideoHeight()) > Math.max(
						getPreviewWidth(), getPreviewHeight())) {
			setVideoSize(width, height);
		}
	}


	public void setVideoSize(int width, int height) {
		values[5] = width;
		values[6] = height;
	}

	public int getVideoWidth() {
		return values[5];
	}

	public int getVideoHeight() {
		return values[6];
	}

	public int getPreviewWidth() {
		return values[7] == 0 ? getVideoWidth() : values[7];

	}

	public int getPreviewHeight() {
		return values[8] == 0 ? getVideoHeight() : values[8];
	}

}
