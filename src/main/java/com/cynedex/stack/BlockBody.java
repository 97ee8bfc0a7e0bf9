/*
 * The constructor builds the rigid body from construction info the caller owns and gives it a
 * motion state that holds this instance's transform matrix. Bullet's pose and the drawn pose are
 * therefore one matrix, and the game does no copying between them. dispose frees the shape, the
 * body, the motion state and the model together.
 */
package com.cynedex.stack;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.physics.bullet.linearmath.btMotionState;
import com.badlogic.gdx.utils.Disposable;

/**
 * One block of the stack: the drawn instance of a model node and the rigid body that stands for
 * it in the physics world.
 */
public class BlockBody extends ModelInstance implements Disposable {

	private final String name;
	private final btRigidBody body;
	private final SyncedMotionState motionState;

	public BlockBody(Model model, String nodeId, btRigidBody.btRigidBodyConstructionInfo constructionInfo) {
		super(model, nodeId);
		name = nodeId;
		// transform is the ModelInstance's own matrix, ready only after super, and the motion
		// state keeps that same object.
		motionState = new SyncedMotionState(transform);
		body = new btRigidBody(constructionInfo);
		// Once a motion state is set, Bullet takes the body's starting pose from
		// getWorldTransform, that is from the instance's current transform.
		body.setMotionState(motionState);
	}

	public btRigidBody getBody() {
		return body;
	}

	public String getName() {
		return name;
	}

	@Override
	public void dispose() {
		// The shape is fetched before the body is freed, because it can no longer be asked of a
		// disposed body.
		body.getCollisionShape().dispose();
		body.dispose();
		motionState.dispose();
		model.dispose();
	}

	/**
	 * Keeps the instance transform and the body in step: Bullet reads the transform of kinematic
	 * bodies from it and writes the simulated pose of dynamic ones back into it.
	 */
	static class SyncedMotionState extends btMotionState {
		private final Matrix4 transform;

		SyncedMotionState(Matrix4 transform) {
			this.transform = transform;
		}

		@Override
		public void getWorldTransform(Matrix4 worldTrans) {
			worldTrans.set(transform);
		}

		@Override
		public void setWorldTransform(Matrix4 worldTrans) {
			transform.set(worldTrans);
		}
	}
}
