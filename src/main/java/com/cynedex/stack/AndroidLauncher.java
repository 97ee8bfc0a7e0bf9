/*
 * Starts the game inside an Android activity and carries out what the game asks of the phone.
 * onCreate hands StackGame the stored best score and sound setting. It then lays a full-screen
 * splash image over the game's view in a FrameLayout, and the splash stays until onFirstRender
 * removes it. The callbacks that do work post it to the UI thread with runOnUiThread. There they
 * save settings through PreferenceManager, show a toast with the best score, or start view and
 * share intents for the app's store page.
 */
package com.cynedex.stack;

import java.io.IOException;
import java.io.InputStream;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import utils.GameEventListener;
import utils.PreferenceManager;

/**
 * The activity that starts the game and does on the phone what the game asks of it.
 */
public class AndroidLauncher extends AndroidApplication implements GameEventListener {

	private static final String SPLASH_PATH = "data/splace.png";

	private FrameLayout layout;
	private ImageView splash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		// StackGame gets the stored best and sound setting only once, here; later changes reach
		// storage only through onGameOver and onSoundToggled.
		View gameView = initializeForView(new StackGame(this, PreferenceManager.getHighScore(), PreferenceManager.isSoundEnabled()), config);

		layout = new FrameLayout(this);
		layout.addView(gameView);
		splash = new ImageView(this);
		// FIT_XY stretches the image over the whole layout, ignoring its aspect ratio.
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		try (InputStream in = getAssets().open(SPLASH_PATH)) {
			splash.setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			// If the asset can't be opened, the error is logged and the ImageView is still added
			// with no image, so onFirstRender removes it the same way.
			log("AndroidLauncher", "no splash image", e);
		}
		// Added after the game view, so it is drawn on top and hides the game until onFirstRender
		// takes it out.
		layout.addView(splash);
		setContentView(layout);
	}

	/**
	 * Built from getPackageName, so it follows the id the app is installed under; likeApp opens it
	 * and shareApp sends it as text.
	 */
	private String storePage() {
		return "https://play.google.com/store/apps/details?id=" + getPackageName();
	}

	@Override
	public void onGameOver(final long highScore) {
		// The value the game passes is saved as it is; no comparison with the stored best is made
		// here.
		runOnUiThread(() -> PreferenceManager.saveHighScore(highScore));
	}

	@Override
	public void onSoundToggled(final boolean soundEnabled) {
		runOnUiThread(() -> PreferenceManager.saveSound(soundEnabled));
	}

	@Override
	public void onFirstRender() {
		// removeView has to run on the UI thread, which owns the view tree.
		runOnUiThread(() -> layout.removeView(splash));
	}

	@Override
	public void showLeaderboard() {
		// Reads storage when the toast is built, so a best saved by onGameOver since launch is
		// shown.
		runOnUiThread(() -> Toast.makeText(this, "BEST : " + PreferenceManager.getHighScore(), Toast.LENGTH_LONG).show());
	}

	@Override
	public void rateApp() {
		runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))));
	}

	@Override
	public void likeApp() {
		runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage()))));
	}

	@Override
	public void shareApp() {
		runOnUiThread(() -> {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, storePage());
			// The shared text is the web page, not the market: link that rateApp opens.
			startActivity(Intent.createChooser(share, "Share"));
		});
	}

	@Override
	public void onScoreChanged(long score) {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
