package com.rd.sc.base.utils;

import java.io.Serializable;

/**
 * Slots: 1 sample rate, 2 channels, 3 buffer in ms, 4 sample format (bits per sample), 5 bitrate, 6 frame size. Slot
 * 0 is never written here.
 */
public class AudioConfig implements Serializable {
	private int[] values = new int[7];
	public AudioConfig() {
	}

	public int[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return String.format("bitrate:%d,sample rate:%d,channels:%d",
				getBitrate(), getSampleRate(), getChannels());
	}

	/**
	 * Defaults are 8000 Hz, 2 channels, 16384 bps, a 100 ms buffer, frame size 16 and format 0.
	 */
	public void setDefaults() {
		setSampleRate(8000);
		setBitrate(16384);
		setBufferSize(100);
		setChannels(2);
		setFrameSize(16);
		setSampleFormat(0);
	}

	public int getSampleRate() {
		return values[1];
	}

	public void setSampleRate(int rate) {
		values[1] = rate;
	}

	public int getBitrate() {
		return values[5];
	}

	public void setBitrate(int bitrate) {
		values[5] = bitrate;
	}

	public void setSampleFormat(int format) {
		values[4] = format;
	}

	/**
	 * Bits per sample share the sample format slot.
	 */
	public int getBitsPerSample() {
		return values[4];
	}

	public void setBitsPerSample(int bits) {
		values[4] = bits;
	}

	public int getChannels() {
		return values[2];
	}

	public void setChannels(int channels) {
		values[2] = channels;
	}

	public void setBufferSize(int bufferInMs) {
		values[3] = bufferInMs;
	}

	public int getFrameSize() {
		return values[6];
	}

	public void setFrameSize(int frameSize) {
		values[6] = frameSize;
	}
}
