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
	private final btRigidBody.btRigidBodyConstructionInfo constructionInfo;

	public PhysicsBlock(Model model, String nodeId, btCollisionShape shape, float mass) {
		this.model = model;
		this.nodeId = nodeId;
		Vector3 localInertia = new Vector3();
		if (mass > 0f) {
			shape.calculateLocalInertia(mass, localInertia);
		}
		constructionInfo = new btRigidBody.btRigidBodyConstructionInfo(mass, null, shape, localInertia);
	}

	public BlockBody construct() {
		return new BlockBody(model, nodeId, constructionInfo);
	}
}
