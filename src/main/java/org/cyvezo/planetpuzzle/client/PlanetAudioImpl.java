/*
 * Implements PlanetAudio on Android with a looping MediaPlayer for background music, a SoundPool
 * holding four short effects, and the Vibrator for penalty, life-lost and game-over pulses. All
 * resources are created in the constructor. endMusic always releases the sound pool, but it
 * releases the player only if music is playing.
 */
package org.cyvezo.planetpuzzle.client;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;

import org.cyvezo.planetpuzzle.logic.PlanetAudio;

public class PlanetAudioImpl implements PlanetAudio {

	private SoundPool mSoundPool;

	private MediaPlayer mpMusic;

	/**
	 * IDs returned by SoundPool.load; each play method passes one of them back to the pool.
	 */
	private int vanishID, bitHitID, shootID, bombID;

	private Vibrator vibr;

	public PlanetAudioImpl(Context context) {

		// Held for playPenalty, playLifeLost and playGameOver, which vibrate instead of playing
		// sound.
		this.vibr = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		mpMusic = MediaPlayer.create(context, R.raw.puzzletheonefinal);
		mpMusic.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false reports the error as unhandled, so MediaPlayer goes on to notify
				// its completion listener.
				Log.d(this.getClass().getName(), "MediaPlayer error: what: " + what + " extra: " + extra);
				return false;
			}
		});
		// Looping keeps the theme repeating until it is paused or stopped.
		mpMusic.setLooping(true);

		// Sound pool
		// Param 1: The maximum number of simultaneous streams that can be played.
		// Param 2: Audio stream type, STREAM_MUSIC
		// Param 3: Sample-rate conversion quality. 0 = default
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

		// Load the sounds created for the planet puzzle.
		shootID = mSoundPool.load(context, R.raw.shoot, 1);
		bitHitID = mSoundPool.load(context, R.raw.bithit, 2);
		vanishID = mSoundPool.load(context, R.raw.vanish, 2);
		bombID = mSoundPool.load(context, R.raw.bomb, 2);

	}

	@Override
	public void endMusic() {
		if (mpMusic.isPlaying()) {
			mpMusic.pause();
			mpMusic.release();
		}
		mSoundPool.release();
	}

	@Override
	public void playMusic() {
		if (!mpMusic.isPlaying()) {
			mpMusic.start();
		}
	}

	@Override
	public void pauseMusic() {
		if (mpMusic.isPlaying()) {
			mpMusic.pause();
		}
	}

	@Override
	public void playVanish() {
		// Both channels play at 0.7 volume with priority 1, no loop (0) and normal rate 1.0; the
		// other effects use the same values.
		mSoundPool.play(vanishID, 0.7f, 0.7f, 1, 0, 1.0f);
	}

	@Override
	public void playBitHit() {
		mSoundPool.play(bitHitID, 0.7f, 0.7f, 1, 0, 1.0f);
	}

	@Override
	public void playShoot() {
		mSoundPool.play(shootID, 0.7f, 0.7f, 1, 0, 1.0f);

	}

	@Override
	public void playBomb() {
		mSoundPool.play(bombID, 0.7f, 0.7f, 1, 0, 1.0f);
	}

	@Override
	public void playPenalty() {
		// A 65 ms pulse; the life-lost and game-over pulses last 500 ms.
		vibr.vibrate(65);
	}

	@Override
	public void playGameOver() {
		vibr.vibrate(500);

		// The music is paused and stopped only if it is currently playing.
		if (mpMusic.isPlaying()) {
			mpMusic.pause();
			mpMusic.stop();
		}

	}

	@Override
	public void playLifeLost() {
		vibr.vibrate(500);
	}

}
