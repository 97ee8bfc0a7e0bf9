/*
 * A Bullet contact listener built on the game's block list; it keeps that same Array, not a copy.
 */
package com.cynedex.stack;

import com.badlogic.gdx.physics.bullet.collision.ContactListener;
import com.badlogic.gdx.utils.Array;

/**
 * The world's contact listener, made on the game's blocks.
 */
public class ContactCallback extends ContactListener {

	private final Array<BlockBody> blocks;

	public ContactCallback(Array<BlockBody> blocks) {
		this.blocks = blocks;
	}
}
