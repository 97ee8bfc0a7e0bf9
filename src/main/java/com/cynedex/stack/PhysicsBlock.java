/*
 * Holds one block recipe of model node, collision shape and mass, and makes BlockBody instances
 * from it. Every construct call shares the same model and shape, and the inertia is worked out
 * once in the constructor and reused.
 */
package com.cynedex.stack;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;

/**
 * What a block's body is made from: the model node, its shape and its mass.
 */
public class PhysicsBlock {

	private final Model model;
	private final String nodeId;
	private final btCollisionShape shape;
	private final float mass;
	private final Vector3 localInertia = new Vector3();

	public PhysicsBlock(Model model, String nodeId, btCollisionShape shape, float mass) {
		this.model = model;
		this.nodeId = nodeId;
		this.shape = shape;
		this.mass = mass;
		// A mass of 0 or below leaves the inertia at zero, which Bullet treats as a body that the
		// simulation does not move.
		if (mass > 0f) {
			shape.calculateLocalInertia(mass, localInertia);
		}
	}

	/** A new block; its body copies what it needs from the construction info, which is freed here. */
	public BlockBody construct() {
		// The null motion state is replaced by BlockBody's own SyncedMotionState as soon as the
		// body is made.
		btRigidBody.btRigidBodyConstructionInfo constructionInfo = new btRigidBody.btRigidBodyConstructionInfo(mass, null, shape, localInertia);
		BlockBody block = new BlockBody(model, nodeId, constructionInfo);
		constructionInfo.dispose();
		return block;
	}
}
