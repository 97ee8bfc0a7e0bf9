/*
 * Each test launches its own Phone, drives it with taps at screen pixels and polls until the
 * expected state appears. @After closes whatever is still open. Waiting goes through awaitValue,
 * which runs the main looper 20 ms at a time for up to 20 seconds while frames are drawn on the GL
 * thread. Private StackGame fields such as blocks, score, playing and stackWidth are read by
 * reflection, so renaming them breaks the tests at run time, not at compile time.
 */
package com.cynedex.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.dynamics.btDynamicsWorld;
import com.badlogic.gdx.utils.Array;

import phone.Phone;
import utils.PreferenceManager;

/**
 * The game's jobs on the stand-in phone, through AndroidLauncher and StackGame as the program
 * joins them, and the placing rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StackGameTest {

	// screen pixels of the menu's buttons
	private static final int[] PLAY = {360, 328};
	/**
	 * Pixels in the 720 x 1280 view that Phone sets up; moving a menu button means changing its
	 * pair here.
	 */
	private static final int[] RATE = {160, 828};
	private static final int[] SOUND = {360, 828};
	private static final int[] SCORES = {560, 828};
	private static final int[] SHARE = {260, 1053};
	private static final int[] LIKE = {460, 1053};

	private Phone phone;

	@After
	public void closePhone() {
		// closingDisposesTheGame closes the phone itself, so the destroyed check keeps @After from
		// closing it a second time.
		if (phone != null && !phone.launcher().isDestroyed()) {
			phone.close();
		}
	}

	private StackGame game() {
		// The running ApplicationListener is the StackGame that AndroidLauncher.onCreate built.
		return (StackGame) phone.launcher().getApplicationListener();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) {
		// Walks up from the runtime class so inherited fields are found; the nearest class that
		// declares the name wins.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	private Array<BlockBody> blocks() {
		return field(game(), "blocks");
	}

	private <T> T gameField(String name) {
		return field(game(), name);
	}

	private void await(BooleanSupplier condition) {
		// False is mapped to null, so awaitValue keeps polling until the condition holds.
		awaitValue(() -> condition.getAsBoolean() ? true : null);
	}

	private <T> T awaitValue(Supplier<T> value) {
		// The deadline is checked after each failed poll, and between polls phone.idle runs
		// main-looper tasks for 20 ms.
		long end = System.currentTimeMillis() + 20000;
		T found;
		while ((found = value.get()) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			phone.idle(20);
		}
		return found;
	}

	private void tap(int[] at) {
		phone.tap(at[0], at[1]);
	}

	private Intent nextStartedActivity() {
		// The launcher starts intents through runOnUiThread, so they appear only after the main
		// looper has run the posted task.
		return awaitValue(() -> shadowOf(phone.launcher()).getNextStartedActivity());
	}

	private void assertMenuShown() {
		assertTrue(game().mainTable.isVisible());
		// The menu stage owns input while the menu is shown; during play the game itself does, as
		// playBuildsStackAndMovingBlock checks.
		assertEquals(gameField("gameStage"), Gdx.input.getInputProcessor());
	}

	private SharedPreferences store() {
		// Tests read high_score and _sound from this file directly to see what was saved.
		return phone.launcher().getSharedPreferences("myGamePreferences", Context.MODE_PRIVATE);
	}

	private void play() {
		tap(PLAY);
		// A round counts as started at 14 blocks with playing set; each placed block adds one, so
		// three hits give 17.
		await(() -> blocks().size == 14 && (Boolean) gameField("playing"));
	}

	/**
	 * Taps, on the GL thread between frames, at the first frame where the moving block lies between
	 * min and max from the block below, so the game places it where it was seen. Returns that
	 * distance once the frame that placed it is over.
	 */
	private float tapWhenOffset(float min, float max) {
		CompletableFuture<Float> placed = new CompletableFuture<>();
		phone.launcher().postRunnable(new Runnable() {
			@Override
			public void run() {
				Array<BlockBody> blocks = blocks();
				// peek is the moving block and size - 2 the one it lands on; the larger of the x
				// and z gaps covers movement along either axis.
				Vector3 top = blocks.peek().transform.getTranslation(new Vector3());
				Vector3 below = blocks.get(blocks.size - 2).transform.getTranslation(new Vector3());
				float offset = Math.max(Math.abs(top.x - below.x), Math.abs(top.z - below.z));
				if (offset >= min && offset <= max) {
					phone.tap(Phone.WIDTH / 2, Phone.HEIGHT / 2);
					phone.launcher().postRunnable(() -> placed.complete(offset));
				} else {
					// Not in range: it posts itself again, so there is one check per frame and the
					// GL thread never blocks.
					phone.launcher().postRunnable(this);
				}
			}
		});
		await(placed::isDone);
		// The future is already complete, so join returns at once.
		return placed.join();
	}

	private void placeOneThenMiss() {
		play();
		tapWhenOffset(0f, 4f);
		// Width is 4.5 at the start, so a first tap within 4 lands a block and a second at 4.6 or
		// more has no overlap: score 1, then game over.
		tapWhenOffset(4.6f, 10f);
	}

	private List<?> soundsPlayed() {
		SoundPool pool = field(phone.launcher().getAudio(), "soundPool");
		// Reflection reaches into the libGDX audio's SoundPool and Robolectric's record of plays;
		// clearing this list resets the count.
		return field(shadowOf(pool), "playedSounds");
	}

	@Test
	public void menuOpensWithStoredBestAndSound() {
		// Saved before launch so that onCreate reads them into StackGame.
		PreferenceManager.saveHighScore(42);
		PreferenceManager.saveSound(false);
		phone = Phone.launch();
		assertEquals(42, game().settings.highScore);
		assertFalse(game().settings.soundEnabled);
		assertMenuShown();
	}

	@Test
	public void playBuildsStackAndMovingBlock() {
		phone = Phone.launch();
		play();
		assertEquals("new_block_", blocks().peek().getName());
		assertEquals(game(), Gdx.input.getInputProcessor());
		Vector3 before = blocks().peek().transform.getTranslation(new Vector3());
		// The test waits for the position to move by more than 0.01 with no tap, which shows the
		// block slides on its own.
		await(() -> !before.epsilonEquals(blocks().peek().transform.getTranslation(new Vector3()), 0.01f));
	}

	@Test
	public void tapPlacesBlockAndScores() {
		phone = Phone.launch();
		play();
		float level = blocks().peek().transform.getTranslation(new Vector3()).y;
		// Cleared after the menu tap, so only the placement's sound is counted.
		soundsPlayed().clear();
		tapWhenOffset(0f, 4f);
		assertEquals(1L, (long) gameField("score"));
		assertEquals(1, soundsPlayed().size());
		assertEquals("new_block_", blocks().peek().getName());
		// The new moving block sits 0.75 above the previous one.
		assertEquals(level + 0.75f, blocks().peek().transform.getTranslation(new Vector3()).y, 1e-4f);
	}

	@Test
	public void missEndsGameStoresBestAndShowsMenu() {
		phone = Phone.launch();
		placeOneThenMiss();
		assertTrue((Boolean) gameField("crashed"));
		// The save runs through runOnUiThread, so the test waits for the key; 1 is the score of
		// the one placed block.
		await(() -> store().contains("high_score"));
		assertEquals(1L, store().getLong("high_score", -1));
		assertMenuShown();
	}

	@Test
	public void nextLaunchShowsTheBest() {
		phone = Phone.launch();
		placeOneThenMiss();
		phone.close();
		phone = Phone.launch();
		// The best outlives the destroyed activity and is read back into settings by the next
		// onCreate.
		assertEquals(1L, game().settings.highScore);
	}

	@Test
	public void soundButtonStoresSettingAndSilencesTaps() {
		phone = Phone.launch();
		tap(SOUND);
		await(() -> store().contains("_sound"));
		// The sound button's own tap records a sound; only after that does the stored setting turn
		// false and a placement play nothing.
		assertFalse(soundsPlayed().isEmpty());
		assertFalse(store().getBoolean("_sound", true));
		assertFalse(game().settings.soundEnabled);
		soundsPlayed().clear();
		play();
		tapWhenOffset(0f, 4f);
		assertTrue(soundsPlayed().isEmpty());
	}

	@Test
	public void rateLikeAndShareStartTheirIntents() {
		phone = Phone.launch();
		String page = "https://play.google.com/store/apps/details?id=com.cynedex.stack";
		tap(RATE);
		Intent rate = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.cynedex.stack", rate.getDataString());
		tap(LIKE);
		Intent like = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, like.getAction());
		assertEquals(page, like.getDataString());
		tap(SHARE);
		// Share goes through a chooser, so the SEND intent is the chooser's EXTRA_INTENT.
		Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void scoresShowsTheStoredBest() {
		PreferenceManager.saveHighScore(7);
		phone = Phone.launch();
		tap(SCORES);
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("BEST : 7", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void splashGoesAtFirstFrame() {
		// boot builds the activity without starting the GL thread, so no frame exists yet and the
		// splash is still the top child.
		phone = Phone.boot();
		ViewGroup layout = (ViewGroup) phone.view().getParent();
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof ImageView);
		phone.surface();
		// surface has already waited for the first frame, and idling runs the removal that
		// onFirstRender posted.
		phone.idle(50);
		assertEquals(1, layout.getChildCount());
		assertEquals(phone.view(), layout.getChildAt(0));
	}

	@Test
	public void closingDisposesTheGame() {
		phone = Phone.launch();
		btDynamicsWorld world = gameField("dynamicsWorld");
		phone.close();
		assertTrue(world.isDisposed());
	}

	@Test
	public void overhangIsCutOffAndFalls() {
		phone = Phone.launch();
		play();
		// An offset of 1 to 3 leaves both overlap and overhang; for example, offset 2 cuts one
		// side from 4.5 to 2.5 and keeps the other at 4.5.
		float offset = tapWhenOffset(1f, 3f);
		float width = gameField("stackWidth");
		float depth = gameField("stackDepth");
		assertEquals(4.5f - offset, Math.min(width, depth), 1e-3f);
		assertEquals(4.5f, Math.max(width, depth), 1e-3f);
		assertEquals(1L, (long) gameField("score"));
		// The cut piece lies below the placed block and the new moving block, which puts it third
		// from the top.
		BlockBody piece = blocks().get(blocks().size - 3);
		// The inverse of invMass is the mass: 1, so the piece is a dynamic body.
		assertEquals(1f, 1f / piece.getBody().getInvMass(), 1e-4f);
		float top = piece.transform.getTranslation(new Vector3()).y;
		// A drop of more than 0.5 shows that Bullet moves the piece and the motion state copies
		// its pose into the drawn transform.
		await(() -> piece.transform.getTranslation(new Vector3()).y < top - 0.5f);
	}

	@Test
	public void perfectHitsKeepTheSizeAndScoreTheCombo() {
		phone = Phone.launch();
		play();
		long[] scores = new long[3];
		for (int i = 0; i < 3; i++) {
			// Offsets up to 0.3 count as perfect: the size stays 4.5 and each hit scores one more
			// than the last, 1 + 2 + 3 giving 1, 3, 6.
			tapWhenOffset(0f, 0.3f);
			scores[i] = gameField("score");
		}
		assertEquals("1 3 6", scores[0] + " " + scores[1] + " " + scores[2]);
		assertEquals(4.5f, (Float) gameField("stackWidth"), 1e-4f);
		assertEquals(4.5f, (Float) gameField("stackDepth"), 1e-4f);
		assertEquals(17, blocks().size);
		// the landing effect plays to its end and is cleared
		await(() -> !(Boolean) gameField("landed"));
		// a crash ends the combo: the next game's first perfect hit scores 1
		tapWhenOffset(4.6f, 10f);
		play();
		tapWhenOffset(0f, 0.3f);
		assertEquals(1L, (long) gameField("score"));
	}
}
