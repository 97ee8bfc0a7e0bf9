/*
 * Lets the tween engine animate a Color as three floats through getValues and setValues; any other
 * tween type gives -1 and leaves the colour alone.
 */
package com.cynedex.stack;

import com.badlogic.gdx.graphics.Color;

import aurelienribon.tweenengine.TweenAccessor;

/**
 * Tween type 1 moves a colour's red, green and blue.
 */
public class ColorAccessor implements TweenAccessor<Color> {

	@Override
	public int getValues(Color target, int tweenType, float[] returnValues) {
		if (tweenType != 1) {
			return -1;
		}
		returnValues[0] = target.r;
		returnValues[1] = target.g;
		returnValues[2] = target.b;
		return 3;
	}

	@Override
	public void setValues(Color target, int tweenType, float[] newValues) {
		if (tweenType == 1) {
			// Alpha is taken from the colour itself, so tweens never change transparency.
			target.set(newValues[0], newValues[1], newValues[2], target.a);
		}
	}
}
