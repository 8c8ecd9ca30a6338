/*
 * Declares the callbacks a UI client receives: a song with its duration, a refresh, and polling.
 */
package com.norrora.leplayer.music;

import com.norrora.leplayer.entities.Song;

public interface ClientInterface {
	public void updateUI(Song song, int duration);
	public void refreshUI();
	public void polling();
}
