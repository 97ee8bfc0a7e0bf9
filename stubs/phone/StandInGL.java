package phone;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import com.badlogic.gdx.graphics.GL20;

/**
 * Stand-in for the phone's GPU driver: a GL20 (and the GL10 that AndroidGraphics takes) that
 * hands out ids, reports every shader compiled and linked with no active uniforms or attributes,
 * every framebuffer complete, and draws nothing.
 */
public final class StandInGL implements InvocationHandler {

	private final AtomicInteger nextId = new AtomicInteger(1);

	/** A new driver; it implements both com.badlogic.gdx.graphics.GL20 and javax.microedition.khronos.opengles.GL10. */
	public static Object create() {
		return Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
				new Class<?>[] {GL20.class, javax.microedition.khronos.opengles.GL10.class}, new StandInGL());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "glCreateShader":
		case "glCreateProgram":
		case "glGenBuffer":
		case "glGenTexture":
		case "glGenFramebuffer":
		case "glGenRenderbuffer":
		case "glGetUniformLocation":
		case "glGetAttribLocation":
			return nextId.getAndIncrement();
		case "glGenBuffers":
		case "glGenTextures":
		case "glGenFramebuffers":
		case "glGenRenderbuffers":
			for (int i = 0; i < (Integer) args[0]; i++) {
				put(args, 1, i, nextId.getAndIncrement());
			}
			return null;
		case "glGetShaderiv":
		case "glGetProgramiv": {
			int name = (Integer) args[1];
			// Every other parameter reads 1, so compile and link status always report success,
			// where a driver reports the real outcome.
			put(args, 2, 0, name == GL20.GL_ACTIVE_UNIFORMS || name == GL20.GL_ACTIVE_ATTRIBUTES ? 0 : 1);
			return null;
		}
		case "glGetIntegerv": {
			int name = (Integer) args[0];
			put(args, 1, 0, name == GL20.GL_MAX_TEXTURE_IMAGE_UNITS ? 16 : name == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
			return null;
		}
		case "glCheckFramebufferStatus":
			return GL20.GL_FRAMEBUFFER_COMPLETE;
		case "glGetString":
			// One fixed string for every name, where a driver answers vendor, renderer, version
			// and extensions separately.
			return "OpenGL ES 2.0 stand-in";
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		default:
			return zero(method.getReturnType());
		}
	}

	/** Writes value at index of the IntBuffer or int[] (after its offset) found at args[at]. */
	private static void put(Object[] args, int at, int index, int value) {
		if (args[at] instanceof IntBuffer) {
			IntBuffer buffer = (IntBuffer) args[at];
			buffer.put(buffer.position() + index, value);
		} else {
			((int[]) args[at])[(Integer) args[at + 1] + index] = value;
		}
	}

	private static Object zero(Class<?> type) {
		if (type == int.class) return 0;
		if (type == boolean.class) return false;
		if (type == float.class) return 0f;
		if (type == long.class) return 0L;
		if (type == String.class) return "";
		return null;
	}
}
