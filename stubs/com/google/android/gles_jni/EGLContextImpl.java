/*
 * getGL returns null here, whereas Android's own class hands back the context's GL object.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the phone's EGL context, in pure Java: android-all's own calls into a native
 * driver that no machine here has. EGL10 makes its EGL_NO_CONTEXT from this class.
 */
public class EGLContextImpl extends EGLContext {

	final long context;

	public EGLContextImpl(long context) {
		this.context = context;
	}

	@Override
	public GL getGL() {
		return null;
	}
}
