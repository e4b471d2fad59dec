/*
 * Loads seven tone sequences at construction and plays them on one shared Sound, but only when
 * sound is on in optionFlags[0]. Each sound has a priority. A new sound plays only if its priority
 * is above that of the one playing, and the stop callback resets the priority to 0 so anything can
 * play again.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public class SoundPlayer implements SoundListener {

	private volatile int playState = Sound.SOUND_STOPPED;
	private Sound sound = null;
	private volatile int currentPriority=0; 
	static int soundCount = 7;
	/**
	 * Ott.dat holds the sequences back to back, with lengths given by soundSizes in order.
	 */
	static byte soundData[][] = new byte[soundCount][]; 
	int soundSizes[] = { 100,32, 39, 51, 34, 19, 27 }; 	
	byte soundPriorities[] = { 4,4,2,2,2,2,3 };
	
	/**
	 * Only events from this player's own Sound clear the playing state and priority.
	 */
	public void soundStateChanged(Sound s, int state) {
		if (s == sound) {
			if (state == Sound.SOUND_STOPPED) {
				this.setPlayState (Sound.SOUND_STOPPED);
				currentPriority = 0;
			}
		}		
	}	
	
	private synchronized void setPlayState(int _playState) {
		playState = _playState;
	}	
	
	public void stopSound() {
		sound.stop();
		currentPriority = 0;
	}
	
	public void playSound(int index) {
		if (!BombCanvas.optionFlags[0])
			return;
		// Strictly greater: while sound 6 (priority 3) plays, sound 2 (priority 2) is ignored, but
		// sound 0 (priority 4) interrupts it. Equal priorities never interrupt.
		if (soundPriorities[index] > currentPriority) 
			try {
				if (playState == Sound.SOUND_PLAYING) 
					sound.stop();
				sound.init(soundData[index], Sound.FORMAT_TONE);
				sound.setGain(255);
				sound.setSoundListener(this);
				sound.play(1);
				setPlayState (Sound.SOUND_PLAYING);
				currentPriority = soundPriorities[index];
			} catch (Exception e) {
			}
	}
	
	/**
	 * amount and length are passed straight to DeviceControl.startVibra.
	 */
	void vibrate(int amount, long length) {
		// optionFlags[1] gates vibration, while optionFlags[0] gates sound.
		if (!BombCanvas.optionFlags[1])
			return;
    	try {
    		DeviceControl.startVibra(amount, length);
    	} catch (Exception e) {
    	}
	}
	
	public SoundPlayer() {
		loadSounds();
    	sound = new Sound(soundData[0], Sound.FORMAT_TONE);
    	sound.setSoundListener(this);
    	currentPriority = 0;		
	}
	
	public void loadSounds() {
		
		try {
			DataInputStream sfxIn = new DataInputStream(this.getClass().getResourceAsStream("Ott.dat"));
			for (int s = 0; s < soundCount; ++s) {
				soundData[s] = new byte[soundSizes[s]];
				sfxIn.readFully(soundData[s]);
			}
			sfxIn.close();
			System.gc();
			
		} catch (Exception e) {}
	}
    
}
