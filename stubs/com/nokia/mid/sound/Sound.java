/*
 * Stand-in for Nokia's tone player, com.nokia.mid.sound.Sound, which is part of Nokia phones and
 * served by no registry. It holds only what GameScene calls and plays nothing: play prints the
 * tone's length and loops, and the sound is stopped again at once.
 */
package com.nokia.mid.sound;

public class Sound {

	private byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	/** Always 1, stopped: a sound never stays playing (0). */
	public int getState() {
		return 1;
	}

	public void play(int loops) {
		System.out.println("Sound: " + data.length + " bytes, " + loops + " loop(s)");
	}
}
