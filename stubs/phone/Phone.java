package phone;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.cynedex.stack.AndroidLauncher;

/**
 * Stand-in for the phone: Robolectric plays Android; this class starts AndroidLauncher from the
 * manifest as Android does, plays the GL thread's part on a thread of its own (surface created,
 * 720 x 1280 px, then about 60 frames a second on the stand-in GPU driver), and touches the
 * game's view. Run alone it plays the tap script named by -Dtaps and prints what a person would
 * learn from the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static final int WIDTH = 720;
	public static final int HEIGHT = 1280;

	private ActivityController<AndroidLauncher> controller;
	private AndroidLauncher launcher;
	private Thread glThread;
	private volatile boolean surfaceUp;
	private volatile Throwable glFailure;
	private int toastsSeen;

	/** Starts the app, then its GL thread, and waits for the game's first frame. */
	public static Phone launch() {
		return boot().surface();
	}

	/** Starts the app as Android does, before its surface exists. */
	public static Phone boot() {
		Phone phone = new Phone();
		phone.controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
		phone.launcher = phone.controller.get();
		return phone;
	}

	/** Starts the GL thread and waits for the game's first frame. */
	public Phone surface() {
		startGlThread();
		while (graphics().getFrameId() < 1) {
			idle(10);
		}
		return this;
	}

	public AndroidLauncher launcher() {
		return launcher;
	}

	/** The game's view, on which the app draws and takes touches. */
	public View view() {
		return graphics().getView();
	}

	private AndroidGraphics graphics() {
		return (AndroidGraphics) launcher.getGraphics();
	}

	private void startGlThread() {
		final Object driver = StandInGL.create();
		final GL10 gl = (GL10) driver;
		surfaceUp = true;
		glThread = new Thread(() -> {
			try {
				graphics().setGL20((GL20) driver);
				// Passes null as the EGLConfig, where Android's GLSurfaceView passes the config it
				// chose.
				graphics().onSurfaceCreated(gl, null);
				graphics().onSurfaceChanged(gl, WIDTH, HEIGHT);
				// Frames keep coming through pause and stop until close clears surfaceUp, whereas
				// GLSurfaceView stops drawing while it is paused.
				while (surfaceUp) {
					graphics().onDrawFrame(gl);
					Thread.sleep(16);
				}
			} catch (Throwable t) {
				glFailure = t;
			}
		}, "GLThread");
		glThread.start();
	}

	/** Lets the given time pass on the main thread, running what is posted to it. */
	public void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (glFailure != null) {
				throw new AssertionError("the GL thread stopped", glFailure);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Touches down and up at screen pixel x, y of the game's view. */
	public void tap(int x, int y) {
		View view = view();
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			// Dispatched straight to the view on the calling thread, even the GL thread in
			// tapWhenOffset; on a phone, touches reach the view on the main thread.
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Finishes the activity as the back key does: the game is paused and disposed, then the GL thread ends. */
	public void close() {
		idle(0);
		launcher.finish();
		controller.pause().stop().destroy();
		surfaceUp = false;
		try {
			glThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		idle(0);
	}

	private void report() {
		for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
			System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
		}
		Intent intent;
		while ((intent = shadowOf(launcher.getApplication()).getNextStartedActivity()) != null) {
			String via = "";
			if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
				intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				via = "chooser of ";
			}
			System.out.println("STARTED: " + via + intent.getAction() + " " + intent.getDataString() + " "
					+ intent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void play() throws IOException {
		ShadowLog.stream = System.out;
		Phone phone = launch();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("taps")))) {
			String[] step = line.trim().split("\\s+");
			if (step[0].isEmpty() || step[0].startsWith("#")) {
				continue;
			}
			if (step[0].equals("close")) {
				phone.close();
			} else {
				phone.idle((long) (Double.parseDouble(step[0]) * 1000));
				phone.tap(Integer.parseInt(step[1]), Integer.parseInt(step[2]));
				phone.idle(100);
			}
			phone.report();
		}
		Map<String, ?> stored = phone.launcher.getSharedPreferences("myGamePreferences", Context.MODE_PRIVATE).getAll();
		System.out.println("STORED: " + new TreeMap<>(stored));
	}
}
