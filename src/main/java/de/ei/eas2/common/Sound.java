package de.ei.eas2.common;

import java.awt.Toolkit;
import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A short sound read once from a file (e.g. support/sound/ei_beep.wav relative to the working
 * directory) and played on demand. Never throws: without the file or an audio device the system
 * beep is tried instead, and failing that the sound is silently skipped.
 */
public class Sound {

	private static final Logger logger = LoggerFactory.getLogger(Sound.class);

	private final String file;
	private Clip clip = null;

	/**
	 * Loads the file into a clip right away, so later calls of play() start without delay.
	 */
	public Sound(String file) {
		this.file = file;
		// Read once here. A missing file, an unsupported format or no mixer leaves clip null, so
		// play() beeps instead. LinkageError is caught as well, because a missing native audio
		// library surfaces as one.
		try (AudioInputStream ais = AudioSystem.getAudioInputStream(new File(file))) {
			Clip c = AudioSystem.getClip();
			c.open(ais);
			this.clip = c;
		} catch (Exception | LinkageError e) {
			logger.warn("Sound {} not available: {}", file, e.toString());
		}
	}

	/**
	 * Plays the sound from its start; a sound still playing is restarted.
	 */
	public void play() {
		if (clip != null) {
			try {
				// Stopping and rewinding first makes a call during playback restart the sound
				// instead of being ignored.
				clip.stop();
				clip.setFramePosition(0);
				clip.start();
				// Only a missing or failing clip falls through to the system beep.
				return;
			} catch (Exception e) {
				logger.debug("Playing sound {} failed: {}", file, e.toString());
			}
		}
		try {
			Toolkit.getDefaultToolkit().beep();
		} catch (Exception | LinkageError e) {
			logger.debug("System beep failed: {}", e.toString());
		}
	}
}
