package org.cyvezo.planetpuzzle.client;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

import org.cyvezo.planetpuzzle.logic.Game;

/**
 * Stand-in for the game's OpenGL renderer, which is not part of this code: a frame only clears
 * the screen to one plain colour and marks the textures as loaded. It draws no board.
 */
public class PlanetGLRenderer implements GLSurfaceView.Renderer {

	public Game game;
	public boolean texturesLoaded;

	public PlanetGLRenderer(PlanetActivity planetActivity) {
	}

	public void setGame(Game game) {
		this.game = game;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0.05f, 0.05f, 0.2f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		texturesLoaded = true;
	}
}
