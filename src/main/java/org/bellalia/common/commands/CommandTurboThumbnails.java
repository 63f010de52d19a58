/*
 * Data-only command holding three thumbnail settings, an integer interval, an integer quality and
 * a float scale, set together by the three-argument constructor or one at a time by setters; no
 * ranges are checked.
 */
package org.bellalia.common.commands;

public class CommandTurboThumbnails extends CommandBase {
	private static final long serialVersionUID = 1L;
	int interval;
	int quality;
	float scale;
	public CommandTurboThumbnails() {
	}
	public CommandTurboThumbnails(int interval, int quality, float scale) {
		this.interval = interval;
		this.quality = quality;
		this.scale = scale;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public int getQuality() {
		return quality;
	}
	public void setQuality(int quality) {
		this.quality = quality;
	}
	public float getScale() {
		return scale;
	}
	public void setScale(float scale) {
		this.scale = scale;
	}
}
