/*
 * Loads every TheSound clip into one shared SoundPool when constructed, then plays them on request
 * if the SOUND preference allows it, at the music stream's current volume. The constructor stores
 * itself as the static instance, so getInstance returns null until a SoundMng has been built, and
 * later builds replace it.
 */
package com.norleto.chessandroidlib.coc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.norleto.chessandroidlib.R;

public class SoundMng {

	public static enum TheSound {
		ALERT1(R.raw.alert1), 
		ALERT2(R.raw.alert2), 
		CAP(R.raw.cap), 
		CHECK(R.raw.check), 
		ERROR(R.raw.error), 
		MOVE(R.raw.move), 
		TICK(R.raw.tick),
		WIN(R.raw.win); 

		private int resId;
		/**
		 * Pool sound id set by load. play uses it, so load must have run on the same pool.
		 */
		private int soundId;
		/** Stream id of the latest play, which stop needs. */
		private int streamId;
		private TheSound(int resId) {
			this.resId = resId;
		}
		
		public void load(SoundPool soundPool) {
			soundId = soundPool.load(BasicActivity.getInstance(), resId, 1);
		}
		
		public void play(SoundPool soundPool) {
			final AudioManager am = (AudioManager) BasicActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
		    // The float cast keeps the division from truncating, so a music volume of 7 of 15
		    // gives about 0.47 for both the left and right channels.
		    final float valume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			streamId = soundPool.play(soundId, valume, valume, 1, 0, 1f);
		}
		
		public void stop(SoundPool soundPool) {
			// Only the most recent stream of this sound is stopped, because each play overwrites
			// streamId.
			soundPool.stop(streamId);
		}
	};

	private SoundPool soundPool;
	
	private static SoundMng instance;
	
	public static synchronized SoundMng getInstance() {
		return instance;
	}
	
	public SoundMng(Activity activity) {
		instance = this;
		initializeSoundPool(activity);
	}
	
	public void initializeSoundPool(Activity activity) {
		// Allows up to 10 sounds to play at once on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        
        for (TheSound theSound : TheSound.values()) {
        	theSound.load(soundPool);
        }
	}

	public boolean isPlaySound() {
		final Boolean result = (Boolean) PreferenceMng.getInstance().get(PreferenceMng.PrefKey.SOUND);
		// This unboxes the stored value, so the SOUND preference must hold a Boolean.
		return result;
	}
	
	public void playSound(TheSound theSound) {
		if (isPlaySound()) {
			theSound.play(soundPool);
		}
	}
	
	public void release() {
	    if (soundPool != null) {
	        soundPool.release();
	    }
	}
	
	public void stop() {
		if (soundPool != null) {
	        for (TheSound theSound : TheSound.values()) {
	        	theSound.stop(soundPool);
	        }
	        
	    }
	}
}
