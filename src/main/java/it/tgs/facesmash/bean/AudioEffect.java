package it.tgs.facesmash.bean;

/**
 * An audio Effect, with the duration text that the server gives.
 */
public class AudioEffect extends Effect {

	private String duration;

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
