/*
 * Reads and writes the camera position for the tween engine as three floats; other tween types
 * give -1 and change nothing.
 */
package com.cynedex.stack;

import com.badlogic.gdx.graphics.PerspectiveCamera;

import aurelienribon.tweenengine.TweenAccessor;

/**
 * Tween type 1 moves the camera's position.
 */
public class CameraAccessor implements TweenAccessor<PerspectiveCamera> {

	@Override
	public int getValues(PerspectiveCamera target, int tweenType, float[] returnValues) {
		if (tweenType != 1) {
			return -1;
		}
		returnValues[0] = target.position.x;
		returnValues[1] = target.position.y;
		returnValues[2] = target.position.z;
		return 3;
	}

	@Override
	public void setValues(PerspectiveCamera target, int tweenType, float[] newValues) {
		if (tweenType == 1) {
			// Only the position changes; the camera's matrices follow once update is called on it.
			target.position.set(newValues[0], newValues[1], newValues[2]);
		}
	}
}
