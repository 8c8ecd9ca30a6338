/*
 * Declares what a music player host must supply: a Context, reactions to playback events (prepare,
 * play, pause, next, previous, stop, complete, error, loading), play requests by media ID or
 * search, and player resets or setting changes.
 */
package com.norrora.leplayer.music;

import android.content.Context;
import android.os.Bundle;

import com.norrora.leplayer.entities.Song;

public interface MusicInterface {
	public Context requestContext();
	
	public void onMusicPrepared(Song song);
	public void onMusicComplete();
	public void onMusicError();
	public void onMusicPlay(Song song);
	public void onMusicStop();
	public void onMusicPause(Song song);
	public void onMusicNext(Song song);
	public void onMusicPrevious(Song song);
	public void onMusicLoading();
	
	public void onPlayFromMediaId(String mediaId, Bundle extras);
	public void onPlayFromSearch(String query, Bundle extras);
	
	public void onPlayerReset();
	public void onPlayerSettingsChanged(int type, int value);
}
