/*
 * Sound and music callbacks that the game logic calls.
 */
package org.cyvezo.planetpuzzle.logic;

public interface PlanetAudio {

	void playLifeLost();

	void endMusic();

	void playMusic();

	void playShoot();

	void playBomb();

	void playBitHit();

	void playPenalty();

	void playVanish();

	void pauseMusic();

	void playGameOver();

}
