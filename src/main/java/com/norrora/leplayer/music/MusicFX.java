/*
 * Attaches equalizer, bass boost, virtualizer and reverb effects to one audio session. It converts
 * between their native units and the 0–1 fractions kept in AppData. Construct it with the session
 * ID, call init to restore the saved state, and call onDestroy last to release the effects.
 */
package com.norrora.leplayer.music;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import com.norrora.leplayer.tools.AppData;

/**
 * Wrapper class to play with the Android's audio effects classes
 */
public class MusicFX {
	private Equalizer equalizer;
	private Virtualizer virtualizer;
	private BassBoost bassBooster;
	private PresetReverb reverb;
	
	/**
	 * All four effects share priority 0 and the given session, so they act on the same audio
	 * output.
	 */
	public MusicFX(int sessionID) {
		equalizer = new Equalizer(0, sessionID);
		bassBooster = new BassBoost(0, sessionID);
		virtualizer = new Virtualizer(0, sessionID);
		reverb = new PresetReverb(0, sessionID);
	}
	
	/**
	 * Passing false keeps the restored equalizer levels from being written straight back to
	 * AppData; a chosen preset (not Manual) then replaces them. Reverb is not touched here.
	 */
	public void init() {
		equalizer.setEnabled(AppData.isEqEnabled());
		setEQSettings(AppData.getEqSettings(), false);
		setEqPreset(AppData.getEqPreset());
		bassBooster.setEnabled(AppData.isBassBoosterEnabled());
		setBassBoostStrength(AppData.getBassBoosterStrength());
		virtualizer.setEnabled(AppData.isVirtualizerEnabled());
		setVirtualizerStrength(AppData.getVirtualizerStrength());
	}

	public void onDestroy() {
		equalizer.release();
		bassBooster.release();
		reverb.release();
		virtualizer.release();
		
		// After this any further call throws NullPointerException, so the instance cannot be
		// reused.
		equalizer = null;
		bassBooster = null;
		reverb = null;
		virtualizer = null;
	}
	
	public void setEQEnabled(boolean enabled) {
		equalizer.setEnabled(enabled);
		AppData.setEqEnabled(enabled);
	}
	
	/**
	 * centre frequencies corresponding to each band
	 * @return Returns frequency values in Hertz
	 */
	public int[] getSupportedBands() {
		short nBands = equalizer.getNumberOfBands();
		int[] frequencies = new int[nBands];
		
		for (short i = 0; i < nBands; i++)
			frequencies[i] = equalizer.getCenterFreq(i);
		
		return frequencies;
	}
	
	/**
	 * 
	 * @return Returns band values divided by the maximum band level
	 */
	public float[] getEQSettings() {
		Equalizer.Settings settings = equalizer.getProperties();
		float[] config = new float[settings.numBands];
		short[] bandGains = settings.bandLevels;
		
		// Each level is divided by the band maximum: with a maximum of 1500, a gain of -750 gives
		// -0.5.
		for (short i = 0; i < bandGains.length; i++)
			config[i] = (float)bandGains[i] / equalizer.getBandLevelRange()[1];
		
		return config;
	}
	
	/**
	 * 
	 * @param config Array with band values, relative to the maximum band level
	 * @param savePreferences Specify if you want your settings to be saved or not
	 */
	public void setEQSettings(float[] config, boolean savePreferences) {
		short[] bandGains = new short[config.length];
		
		// Inverse of getEQSettings: 0.5 with a maximum of 1500 becomes 750, and the cast truncates
		// toward zero. config must not be longer than the device's band count, because every index
		// goes to setBandLevel.
		for (short i = 0; i < config.length; i++) {
			bandGains[i] = (short)(config[i] * equalizer.getBandLevelRange()[1]);
			equalizer.setBandLevel(i, bandGains[i]);
		}
		
		if (savePreferences)
			AppData.setEqSettings(config);
	}
	
	/**
	 * 
	 * @return Returns null if presets are not supported. Returns preset names otherwise
	 */
	public String[] getEqPresets() {
		short nPresets = equalizer.getNumberOfPresets();
		// Only a count of -1 gives null; a count of zero gives an empty array.
		if (nPresets == -1)
			return null;
		else {
			String[] presets = new String[nPresets];
			for (short i = 0; i < nPresets; i++)
				presets[i] = equalizer.getPresetName(i);
			
			return presets;
		}
	}
	
	/**
	 * @param preset Id of the wanted preset
	 * @return returns false if setting has not been applied successfully. True otherwise
	 */
	public boolean setEqPreset(int preset) {
		// With 5 presets, preset 4 gives diff -1 and is applied, while preset 5 gives diff 0 and
		// returns false without changing the equalizer.
		int diff = preset - equalizer.getNumberOfPresets();
		
		if (diff < 0)
			equalizer.usePreset((short) preset);
		
		return diff < 0;
	}
	
	public boolean isBassBoostEnabled() {
		return bassBooster.getEnabled();
	}
	/**
	 * Changes only the live effect; nothing is written to AppData.
	 */
	public void setBassBoostEnabled(boolean enabled) {
		bassBooster.setEnabled(enabled);
	}
	/**
	 * 
	 * @return Returns values ranging from 0 to 1000
	 */
	public int getBassBoostStrength() {
		return bassBooster.getProperties().strength;
	}
	/**
	 * Apply bass boost effect at given strength
	 * @param strength Range is from 0 to 1
	 */
	public void setBassBoostStrength(float strength) {
		// Scales to the 0–1000 range: 0.5 becomes 500, and the cast drops any fraction.
		bassBooster.setStrength((short)(strength * 1000));
	}
	
	public boolean isVirtualizerEnabled() {
		return virtualizer.getEnabled();
	}
	public void setVirtualizerEnabled(boolean enable) {
		virtualizer.setEnabled(enable);
	}
	/**
	 * 
	 * @return Returns values from 0 to 1000
	 */
	public int getVirtualizerStrength() {
		// Native units, so 500 here matches 0.5 passed to setVirtualizerStrength.
		return virtualizer.getProperties().strength;
	}
	/**
	 * 
	 * @param strength Range is from 0 to 1
	 */
	public void setVirtualizerStrength(float strength) {
		virtualizer.setStrength((short)(strength * 1000));
	}
	
	public boolean isReverbEnabled() {
		return reverb.getEnabled();
	}
	public void setReverbEnabled(boolean enabled) {
		reverb.setEnabled(enabled);
	}
	/**
	 * Not implemented
	 * @return 0
	 */
	public int getReverbStrength() {
		return 0;
	}
	/**
	 * Not implemented
	 */
	public void setReverbStrength(float strength) {
	}
}
