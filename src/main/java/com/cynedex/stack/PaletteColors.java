/*
 * Hues come from HSV as step times 12 degrees plus an offset, wrapped at 360, each with fixed
 * saturation and value.
 */
package com.cynedex.stack;

import com.badlogic.gdx.graphics.Color;

/**
 * Colours of the sky and the blocks. Each call of getTopColor steps the hue along the palette;
 * the other colours belong to the current step. Every call returns a new Color, since the game
 * tweens the colours it gets in place.
 */
public class PaletteColors {

	private static final float HUE_STEP = 12f;

	private int step = 0;

	private Color colorAt(float hueOffset, float saturation, float value) {
		// Example: at step 30 the top hue is 360 % 360 = 0 and the bottom hue is 390 % 360 = 30.
		return new Color().fromHsv((step * HUE_STEP + hueOffset) % 360f, saturation, value);
	}

	public Color getTopColor() {
		// Step is raised before the colour is made, so the first top colour already uses step 1
		// (hue 12).
		step++;
		return colorAt(0f, .45f, .95f);
	}

	public Color getBottomColor() {
		return colorAt(30f, .6f, .7f);
	}

	public Color getBlockColor() {
		return colorAt(0f, .55f, .9f);
	}
}
