/*
 * Runs a block-stacking game on libGDX, with Bullet physics. A kinematic block sweeps back and
 * forth above a tower, and each tap cuts it against the block below while the cut-off piece falls
 * as a dynamic body. create() sets up rendering, the physics world, particles, the menu stage, the
 * background and sounds. The play button calls startGame(), which resets state, rebuilds the base
 * tower and moves input from the menu stage to this class. After that each touch reaches
 * placeBlock() through onTap(), and render() repositions the two last entries of blocks every
 * frame, steps physics and draws. The blocks array is shared with the physics world, the model
 * batch and ContactCallback, and its last entry is treated as the moving block and the second last
 * as the tower top.
 */
package com.cynedex.stack;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffectLoader;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.particles.batches.PointSpriteParticleBatch;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.Bullet;
import com.badlogic.gdx.physics.bullet.collision.Collision;
import com.badlogic.gdx.physics.bullet.collision.btBoxShape;
import com.badlogic.gdx.physics.bullet.collision.btBroadphaseInterface;
import com.badlogic.gdx.physics.bullet.collision.btCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.dynamics.btConstraintSolver;
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import utils.GameData;
import utils.GameEventListener;
import utils.GradientSprite;

/**
 * Serves as both the application listener and the InputProcessor used during play; buildMenu() and
 * the crash branch of placeBlock() hand input back to gameStage.
 */
public class StackGame extends ApplicationAdapter implements InputProcessor {

	/**
	 * Holds the PhysicsBlock for the latest moving block; addTopBlock() replaces it on every
	 * placement.
	 */
	private PhysicsBlock topBlock;

	private float lastY;

	private float lastZ;

	/**
	 * deltaX and deltaZ are previous minus current position, so a negative value means the moving
	 * block stopped on the positive side of the block below.
	 */
	private float deltaZ;
	private Environment environment;
	private ModelBatch modelBatch;
	private btCollisionConfiguration collisionConfig;
	private btDynamicsWorld dynamicsWorld;
	private btCollisionDispatcher dispatcher;
	private btBroadphaseInterface broadphase;
	private btConstraintSolver solver;
	private ContactCallback contactListener;
	/**
	 * Static and falling blocks get this prefix plus blocks.size at the moment they are built, so
	 * the suffix is their index at creation.
	 */
	private String blockPrefix = "block_";
	private PerspectiveCamera camera;
	private Model blockModel;
	private Vector3 gravity = new Vector3(0, -10f, 0);
	private String groundName = "ground";
	/**
	 * startGame() builds this many base blocks before the first moving block, and each one raises
	 * the camera by blockHeight.
	 */
	private final int initialBlockCount = 13;
	private long score = 0;
	/**
	 * Sweep angle in degrees: render() places the moving block at spawnOffset times sin(rotation),
	 * so 90 gives +5, 270 gives -5 and 0 or 180 give the centre.
	 */
	private float rotation = 90;
	private float stackDepth = 4.5f;
	private float blockHeight = 0.75f;
	private float stackWidth = 4.5f;
	/**
	 * Order matters: render() and placeBlock() read the last entry as the moving block and the
	 * second last as the top of the tower.
	 */
	private Array<BlockBody> blocks = new Array<BlockBody>();
	
    Array<ModelInstance> bodies = new Array<ModelInstance>();

	private PaletteColors palette;

	/**
	 * startX, startY and startZ are the point the camera looks at initially; initX, initY and
	 * initZ are where the camera itself starts and where resetGame() returns it.
	 */
	private float startX = 0.0f;
	private float startY = 4f;
	private float startZ = 0.0f;
	private float camStartX = startX;
	private float camStartY = startY;
	private float camStartZ = startZ;
	float initX = 9f;
	float initY = 10f;
	float initZ = 9f;

	float cameraX = initX;
	float cameraY = initY;
	float cameraZ = initZ;

	/**
	 * resetGame() restores stackWidth, blockHeight and stackDepth from these.
	 */
	private final float baseWidth = 4.5f;
	private final float baseHeight = 0.75f;
	private final float baseDepth = 4.5f;

	// amplitude of the moving block's sweep
	private float spawnOffset = stackWidth + 0.5f;
	private boolean gameOver = false;
	/**
	 * Set on a crash; the next render() starts a single zoom-out tween and clears it.
	 */
	private boolean cameraMoving = false;
	/**
	 * While true, taps stop placing blocks and render() stops moving the top two blocks;
	 * resetGame() clears it.
	 */
	private boolean crashed = false;
	/**
	 * Axis of the current moving block; onTap() flips it after each tap, so consecutive blocks
	 * alternate between x and z.
	 */
	private boolean alongX = false;

	/**
	 * Sizes from before the latest cut; a perfect placement restores them, and a crash drops a
	 * falling block of this size.
	 */
	private float prevDepth = stackDepth;
	private float prevWidth = stackWidth;
	private float prevHeight = blockHeight;

	private float speedStep = .1f;
	private float gravityStep = .0006f;
	private float offsetX = 0;
	private float offsetZ = 0;

	private String newBlockName = "new_block_";
	private float prevX = 0;
	private float prevY = 0;
	private float prevZ;

	/**
	 * rotationSpeed is in degrees per second and starts at baseRotation. A miss adds rotationStep
	 * and stores the result in savedSpeed, while a perfect adds 5. The first miss after perfects
	 * falls back to savedSpeed first: from 90, two perfects give 100, then a miss gives 90.05.
	 */
	private float baseRotation = 90;
	private float rotationStep = .05f;

	private float rotationSpeed = baseRotation;

	private float savedSpeed = baseRotation;
	private SpriteBatch spriteBatch;
	private SpriteBatch uiSpriteBatch;

	private BitmapFont scoreFont;
	private FreeTypeFontGenerator fontGenerator;
	private FreeTypeFontGenerator.FreeTypeFontParameter fontParameter;
	private GlyphLayout glyphLayout;
	/**
	 * Height of the latest block centre. addBaseBlock() and addTopBlock() add blockHeight before
	 * placing, while static and falling blocks are placed at the current value without raising it.
	 */
	private float heightOffset = .0f;
	private PhysicsBlock baseBlock;
	private BitmapFont bestFont;
	private int bodyIdA = 0;
	/**
	 * Each body gets the next value as its user value; resetGame() does not reset it, so ids keep
	 * rising across games.
	 */
	private int bodyIdCounter = 0;
	/**
	 * The play button sets this; the score is drawn only while it is true, while the best score is
	 * drawn regardless.
	 */
	private boolean showScore = false;
	Vector3 topPosition;
	private boolean paused = false;
	/**
	 * Log tag used by logStatus(); each method or listener overwrites it before logging.
	 */
	private String statusTag = "PLAYING";
	private AssetManager assetManager;
	private float overlapWidth;
	private float overlapDepth;
	private float fallingWidth;
	private float fallingDepth;
	private float previousHeight;
	private float fallingX = 0;
	private float fallingZ = 0;
	/**
	 * Counts consecutive perfect placements. Each perfect adds the new count to score, so three
	 * perfects in a row add 1+2+3 = 6, and a miss scores 1 and resets the count.
	 */
	private long comboCount = 0;
	/**
	 * Tower offsets before the latest placement, restored on a perfect so the trim is undone.
	 */
	private float prevOffsetX = 0;
	private float prevOffsetZ = 0;
	private TweenManager tweenManager;
	/**
	 * Target camera height, raised by blockHeight for every base or top block added.
	 */
	private float cameraPosY;
	/**
	 * Set by a perfect placement; renderParticles() plays the burst while it is true and clears it
	 * when the effect completes.
	 */
	private boolean landed = false;
	
	private float lastX;
	private float deltaX;
	/**
	 * The first start skips the camera tween in startGame(), since the camera has not been zoomed
	 * out yet.
	 */
	private boolean firstGame = true;
	
	private float lookAtY ;

	/**
	 * render() moves blocks only while this is true.
	 */
	private boolean playing = false;
	
	private ShapeRenderer shapeRenderer;
	
	// true while the placements stay perfect
	private boolean perfectStreak = true;

	private GradientSprite background;
	private TextureRegion textureRegion;
	/**
	 * Both colors are tweened in place by placeBlock(); render() uses them for the clear color,
	 * the gradient rectangle and the background sprite.
	 */
	private Color topColor;
	private Color bottomColor;
	private Stage gameStage;
	private ImageButton playButton;
	private ImageButton rateButton;
	private ImageButton soundButton;
	private ImageButton marketButton;
	private ImageButton shareButton;
	private ImageButton likeButton;
	Image image;
	Table mainTable;
	ImageButton.ImageButtonStyle buttonStyle;
	private Texture texture;
	private Stage backgroundStage;
	/**
	 * Layout size set by updateDisplayInfo(); scaleWidth() and scaleHeight() divide by 720 and
	 * 1280, so these must be set before any layout or fonts are built.
	 */
	private int screenWidth;
	private int screenHeight;
	private Sound soundMiss;
	private Sound soundPerfect;
	private Sound soundClick;
	
	private String likeTexturePath = "data/like_bt.png";
	private String marketTexturePath = "data/market_bt.png";
	private String playTexturePath = "data/play_bt.png";
	private String rateTexturePath = "data/rate_bt.png";
	private String shareTexturePath = "data/share_bt.png";
	private String splashTexturePath = "data/splace.png";
	private String sparkleTexturePath = "data/sparcle.png";
	
	/**
	 * Turns on scene2d debug outlines for both stages and the menu tables.
	 */
	boolean debugMode=false;
	/**
	 * Sizes in 720×1280 layout pixels, passed through scaleWidth() and scaleHeight() before use.
	 */
	int smallButtonSize = 120;
	int buttonSpacing = 40;
	int playButtonSize = 400;
	
	String particlePath = "particle/part3";
	/**
	 * Shared settings object; this class reads and writes highScore and soundEnabled on it.
	 */
	GameData settings = GameData.getInstance();
	/**
	 * Stays null with the no-argument constructor, and every call on it is null-checked.
	 */
	GameEventListener listener;

	public StackGame() 
	{

	}

	/**
	 * Writes the stored high score and sound setting into the shared settings before create()
	 * runs.
	 */
	public StackGame(GameEventListener listener, long highScore, boolean soundOn)
	{
		this.listener = listener;
		settings.highScore = highScore;
		settings.soundEnabled = soundOn;
	}

	/**
	 * Returns the larger of offset and half the stack height, so the crash zoom-out moves the
	 * camera at least as far as half the tower. Example: camera x 9 gives offset 11.7; with
	 * heightOffset 10.5 the half height is 5.25, so 11.7 is used.
	 */
	private float maxHalfHeight(float offset, float stackHeight) {
		logStatus("VALUE : " + offset + " STACKHEIGHT : " + stackHeight + " MAX VALUE : " + Math.max(offset, stackHeight / 2));
		return Math.max(offset, stackHeight / 2);

	}

	/**
	 * Builds a mass-0 box of the given size at (0, heightOffset, 0) and appends it to blocks and
	 * the world; because it is appended before the next top block, render() then moves it to
	 * (offsetX, offsetZ).
	 */
	private void addStaticBlock(float w, float h, float d)
	{
		
		ModelBuilder modelBuilder = new ModelBuilder();
		modelBuilder.begin();
		modelBuilder.node().id = blockPrefix + blocks.size;
		modelBuilder.part(blockPrefix + blocks.size, GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, new Material(ColorAttribute.createDiffuse(palette.getTopColor()))).box(w, h, d);
		blockModel = modelBuilder.end();

		// The box shape takes half extents, hence the halved sizes.
		BlockBody blockBody = new PhysicsBlock(blockModel, blockPrefix + blocks.size, new btBoxShape(new Vector3(w / 2, h / 2, d / 2)), 0f).construct();
		blockBody.transform.trn(0, heightOffset, 0);
		blockBody.getBody().proceedToTransform(blockBody.transform);
		blockBody.getBody().setUserValue(bodyIdCounter);
		bodyIdCounter++;
		// Marked kinematic and kept from deactivating, like the base and top blocks, so it is not
		// pulled down by gravity.
		blockBody.getBody().setCollisionFlags(blockBody.getBody().getCollisionFlags() | btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT);

		blocks.add(blockBody);
		dynamicsWorld.addRigidBody(blockBody.getBody());

		blockBody.getBody().setContactCallbackFlag(0);
		blockBody.getBody().setContactCallbackFilter(0);
		blockBody.getBody().setActivationState(Collision.DISABLE_DEACTIVATION);

	}

	/**
	 * Skips playback when the sound is not loaded or sound is turned off in settings.
	 */
	private void playSound(Sound sound) {
		if (sound != null && settings.soundEnabled) {
			sound.play(1f);
		}
	}

	/**
	 * Loads the effect synchronously through finishLoading(), so particleEffect is ready when
	 * create() continues; particleCopy is the instance that renderParticles() positions, draws and
	 * resets.
	 */
	private void initParticles(PerspectiveCamera camera)
	{
		
		particleSystem = new ParticleSystem();

		particleBatch = new PointSpriteParticleBatch();
		particleBatch.setCamera(camera);
		particleSystem.add(particleBatch);
		particleAssets = new AssetManager();
		particleLoadParam = new ParticleEffectLoader.ParticleEffectLoadParameter(particleSystem.getBatches());
		particleAssets.load(particlePath, ParticleEffect.class, particleLoadParam);
		particleAssets.finishLoading();
		particleEffect = particleAssets.get(particlePath);
		particleCopy = particleEffect.copy();
		particleCopy.init();
		particleCopy.start();
		particleSystem.add(particleCopy);

		
	}

	/**
	 * Builds a mass-1 box at (fallingX, heightOffset, fallingZ) without the kinematic flag, so
	 * gravity drops it; fallingX and fallingZ must be set by placeBlock() before the call.
	 */
	private void addDynamicBlock(float w, float h, float d)
	{
		
		ModelBuilder modelBuilder = new ModelBuilder();
		modelBuilder.begin();
		modelBuilder.node().id = blockPrefix + blocks.size;
		modelBuilder.part(blockPrefix + blocks.size, GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, new Material(ColorAttribute.createDiffuse(palette.getTopColor()))).box(w, h, d);
		blockModel = modelBuilder.end();

		BlockBody blockBody = new PhysicsBlock(blockModel, blockPrefix + blocks.size, new btBoxShape(new Vector3(w / 2, h / 2, d / 2)), 1f).construct();
		// heightOffset is not raised here, so the falling piece starts at the height the moving
		// block had.
		blockBody.transform.trn(fallingX, heightOffset, fallingZ);
		blockBody.getBody().proceedToTransform(blockBody.transform);
		blockBody.getBody().setUserValue(bodyIdCounter);
		bodyIdCounter++;
		blockBody.getBody().setCollisionFlags(blockBody.getBody().getCollisionFlags() | btCollisionObject.CollisionFlags.CF_CUSTOM_MATERIAL_CALLBACK);

		blocks.add(blockBody);
		dynamicsWorld.addRigidBody(blockBody.getBody());

		blockBody.getBody().setContactCallbackFlag(0);
		blockBody.getBody().setContactCallbackFilter(0);

	}

	// scales a value laid out for a 1280 px tall screen
	private int scaleHeight(int y)
	{
		// Multiplies before dividing so integer truncation loses less. With a layout height of
		// 1920, scaleHeight(160) = 240.
		return (screenHeight* y) / 1280;
	}

	// scales a value laid out for a 720 px wide screen
	private int scaleWidth(int x)
	{
		// Example: a 1080 px wide screen gives scaleWidth(50) = 75.
		return (screenWidth * x) / 720;
	}
	
	/**
	 * Loaded last in create(); playSound() skips sounds that are still null.
	 */
	private void loadSounds()
	{
		soundMiss = Gdx.audio.newSound(Gdx.files.internal(soundMissPath));
		soundPerfect = Gdx.audio.newSound(Gdx.files.internal(soundPerfectPath));
		soundClick = Gdx.audio.newSound(Gdx.files.internal(soundClickPath));
	}
	
	/**
	 * Builds a stage of 20 sparkle images that keep pulsing, fading and spinning at random
	 * positions behind the 3D scene.
	 */
	private void createBackgroundStage()
	{
		backgroundStage = new Stage(new ScreenViewport());

		if (debugMode)
		{
			backgroundStage.setDebugAll(true);
		}
		
		texture = new Texture(Gdx.files.internal(sparkleTexturePath));
		
		// Margins are 50 layout pixels in from each screen edge, scaled to the real screen.
		final int MARGIN_START = scaleWidth(50);
		final int MARGIN_END = Gdx.graphics.getWidth() - scaleWidth(50);
		
		final int MIN_Y = scaleHeight(50);
		final int MAX_Y = Gdx.graphics.getHeight() - scaleHeight(50);

		for (int i = 0; i < 20; i++)
		{
			final Image particle = new Image(texture);
			float fullScaleX = 1;
			float fullScaleY = 1;
			float smallScaleX = .2f;
			float smallScaleY = .2f;
			float size;
			// Size is in raw screen pixels, from 20 to 50, not scaled to the layout.
			size = MathUtils.random(20, 50);

			particle.setSize(size, size);
			particle.setOrigin(particle.getWidth() / 2f, particle.getHeight() / 2f);
			particle.setPosition(MathUtils.random(MARGIN_START, MARGIN_END),MathUtils.random(MIN_Y, MAX_Y));

			// Growing and shrinking take 1.5 s each, so one pulse lasts 3 s, matching the 3 s full
			// turn run in parallel.
			float delay = 3 / 2f;
			// Each image starts hidden and becomes visible only when the run step of its first
			// cycle moves it. The pause after each cycle is drawn once when the action is built,
			// so every image keeps its own fixed pause of 7 to 15 s.
			particle.setVisible(false);
			
			// pulse, fade and spin, then reappear at a random place after a random pause
			particle.addAction(Actions.forever(Actions.sequence(Actions.parallel(Actions.sequence(Actions.scaleTo(fullScaleX,
					fullScaleY, delay, Interpolation.linear), Actions.scaleTo(
					smallScaleX, smallScaleY, delay, Interpolation.linear)),
					Actions.sequence(Actions.fadeIn(delay, Interpolation.linear),
							Actions.fadeOut(delay,
									Interpolation.linear)), Actions.rotateBy(
									360, 3f, Interpolation.linear)),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							particle.setVisible(true);

							particle.setPosition(MathUtils.random(
									MARGIN_START, MARGIN_END),MathUtils.random(
											MIN_Y, MAX_Y));

						}
					}), Actions.delay(MathUtils.random(7f, 15f)))));
			
			backgroundStage.addActor(particle);
		}

	}
	
	/**
	 * Stretches the background image over the whole screen and creates the ShapeRenderer that
	 * render() uses for the gradient fill.
	 */
	private void loadBackground() 
	{
		
		texture = new Texture(Gdx.files.internal("data/final_bg.png"));
		textureRegion = new TextureRegion(texture);
		background = new GradientSprite(textureRegion);
		background.setBounds(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		shapeRenderer = new ShapeRenderer();
	}

	/**
	 * Lays out the menu as the play button, then a row of rate, sound and market buttons, then a
	 * row of share and like buttons. It makes gameStage the input processor. Every button plays
	 * the click sound on press and does its work in touchUp, before calling super.
	 */
	private void buildMenu()
	{
		gameStage = new Stage(new ScreenViewport());
		
		if (debugMode)
		{
			gameStage.setDebugAll(true);
		}
		mainTable = new Table();
		mainTable.setFillParent(true);

		if (debugMode)
		{
			mainTable.setDebug(true);
		}
		buttonStyle = new ImageButton.ImageButtonStyle();

		texture = new Texture(Gdx.files.internal(playTexturePath));
		textureRegion = new TextureRegion(texture);
		image = new Image(textureRegion);
		playButton = new ImageButton(buttonStyle);
		playButton.add(image).size(scaleWidth(playButtonSize), scaleHeight(playButtonSize)).expand();

		mainTable.add(playButton).padBottom(scaleHeight(200));
		mainTable.row();

		Table middleRow = new Table();
		
		if (debugMode)
		{
			middleRow.setDebug(true);
		}
		

		texture = new Texture(Gdx.files.internal(rateTexturePath));
		textureRegion = new TextureRegion(texture);
		image = new Image(textureRegion);
		rateButton = new ImageButton(buttonStyle);
		rateButton.add(image).size(scaleWidth(smallButtonSize), scaleHeight(smallButtonSize)).expand();

		middleRow.add(rateButton).pad(scaleWidth(buttonSpacing)).expand();

		soundButton = new ImageButton(buttonStyle);
		
		if (settings.soundEnabled)
		{
			texture = new Texture(Gdx.files.internal(soundOnTexturePath));
			textureRegion = new TextureRegion(texture);
			image = new Image(textureRegion);
			soundButton.add(image).size(scaleWidth(smallButtonSize), scaleHeight(smallButtonSize)).expand();
		} 
		
		else 
		{
			texture = new Texture(Gdx.files.internal(soundOffTexturePath));
			textureRegion = new TextureRegion(texture);
			image = new Image(textureRegion);
			soundButton.add(image).size(scaleWidth(smallButtonSize), scaleHeight(smallButtonSize)).expand();
		}

		middleRow.add(soundButton).expand().pad(scaleWidth(buttonSpacing));
		
		texture = new Texture(Gdx.files.internal(marketTexturePath));
		textureRegion = new TextureRegion(texture);
		image = new Image(textureRegion);
		marketButton = new ImageButton(buttonStyle);
		marketButton.add(image).size(scaleWidth(smallButtonSize), scaleHeight(smallButtonSize)).expand();
		middleRow.add(marketButton).expand().pad(scaleWidth(buttonSpacing));

		Table bottomRow = new Table();
		
		if (debugMode)
		{
			bottomRow.setDebug(true);
		}
		
		texture = new Texture(Gdx.files.internal(shareTexturePath));
		textureRegion = new TextureRegion(texture);
		image = new Image(textureRegion);
		shareButton = new ImageButton(buttonStyle);
		shareButton.add(image).size(scaleWidth(smallButtonSize),scaleHeight(smallButtonSize)).expand();

		bottomRow.add(shareButton).expand().pad(scaleWidth(buttonSpacing));

		texture = new Texture(Gdx.files.internal(likeTexturePath));
		textureRegion = new TextureRegion(texture);
		
		image = new Image(textureRegion);
		likeButton = new ImageButton(buttonStyle);
		likeButton.add(image).size(scaleWidth(smallButtonSize),scaleHeight(smallButtonSize)).expand();

		bottomRow.add(likeButton).expand().pad(scaleWidth(buttonSpacing));

		mainTable.add(middleRow).padBottom(scaleHeight(25));
		
		mainTable.row();

		mainTable.add(bottomRow);
		gameStage.addActor(mainTable);
		
		Gdx.input.setInputProcessor(gameStage);
		
		// Keeps render() from moving blocks while the menu is shown before the first game.
		playing = false;
		
		playButton.addListener(new ClickListener() {
			@Override
			public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event,
					float x, float y, int pointer, int button) {
				statusTag = "playButton";

				logStatus("CLICK DOWN");

				playSound(soundClick);

				return super.touchDown(event, x, y, pointer, button);
			}

			@Override
			public void touchUp(com.badlogic.gdx.scenes.scene2d.InputEvent event,
					float x, float y, int pointer, int button) {
				statusTag = "playButton";

				logStatus("CLICK UP");
				// Hides the menu before startGame() takes over input, so the buttons are not drawn
				// during play.
				mainTable.setVisible(false);

				showScore = true;
				startGame();

				super.touchUp(event, x, y, pointer, button);
			}
		});
		
		marketButton.addListener(new ClickListener()
		{
			@Override
			public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event,
					float x, float y, int pointer, int button) 
			{
				statusTag="btnLeaderBoard";

				logStatus("CLICK DOWN");

				playSound(soundClick);

				return super.touchDown(event, x, y, pointer, button);
			}

			@Override
			public void touchUp(com.badlogic.gdx.scenes.scene2d.InputEvent event,float x, float y, int pointer, int button)
			{
				statusTag="btnLeaderBoard";

				logStatus("CLICK UP");
				
				// The market button opens the leaderboard through the listener.
				if (listener!=null)
				{
					listener.showLeaderboard();
				}
				
				super.touchUp(event, x, y, pointer, button);
			}

		});


		likeButton.addListener(new ClickListener()
		{
			@Override
			public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event,
					float x, float y, int pointer, int button)
			{
				statusTag="btnLike";

				logStatus("CLICK DOWN");
				
				playSound(soundClick);

				return super.touchDown(event, x, y, pointer, button);
			}

			@Override
			public void touchUp(com.badlogic.gdx.scenes.scene2d.InputEvent event,
					float x, float y, int pointer, int button)
			{
				statusTag="btnLike";

				logStatus("CLICK UP");
				
				if (listener!=null)
				{
					listener.likeApp();
				}
				
				super.touchUp(event, x, y, pointer, button);
			}

		});

		shareButton.addListener(new ClickListener()
		{
			@Override
			public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button) 
			{
				statusTag="btnShare";

				logStatus("CLICK DOWN");
				
				playSound(soundClick);
				
				return super.touchDown(event, x, y, pointer, button);
			}

			@Override
			public void touchUp(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button)
			{
				statusTag="btnShare";

				logStatus("CLICK UP");
				
				if (listener!=null)
				{
					listener.shareApp();
				}
				
				super.touchUp(event, x, y, pointer, button);
			}

		});

		soundButton.addListener(new ClickListener()
		{
			@Override
			public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button)
			{
				statusTag="btnSound";
			
				logStatus("CLICK DOWN");
				
				playSound(soundClick);
				
				return super.touchDown(event, x, y, pointer, button);
			}

			@Override
			public void touchUp(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button) 
			{
				statusTag="btnSound";

				logStatus("CLICK UP");
				
				// Flips the setting first, so the icon chosen below and the value passed to the
				// listener both reflect the new state.
				settings.soundEnabled = !settings.soundEnabled;

				// Removes the old icon, so only the newly loaded one remains in the button.
				soundButton.clearChildren();

				if (settings.soundEnabled)
				{

					statusTag="btnSound";
					logStatus("IS CHECKED TRUE");
					
					texture = new Texture(Gdx.files.internal(soundOnTexturePath));
					textureRegion = new TextureRegion(texture);
					image = new Image(textureRegion);
					soundButton.add(image).size(scaleWidth(smallButtonSize), scaleHeight(smallButtonSize)).expand();
					
				}
				
				else 
				{
					statusTag="btnSound";
					
					logStatus("IS CHECKED FALSE");
					
					texture = new Texture(Gdx.files.internal(soundOffTexturePath));
					textureRegion = new TextureRegion(texture);
					image = new Image(textureRegion);
					soundButton.add(image).size(scaleWidth(smallButtonSize), scaleHeight(smallButtonSize)).expand();
				}

				if (listener!=null)
				{
					listener.onSoundToggled(settings.soundEnabled);
				}
				
				super.touchUp(event, x, y, pointer, button);
				
			}

		});

		rateButton.addListener(new ClickListener()
		{
			@Override
			public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button)
			{
				statusTag="btnRateUs";

				logStatus("CLICK DOWN");
				playSound(soundClick);
				
				return super.touchDown(event, x, y, pointer, button);
			}

			@Override
			public void touchUp(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button)
			{
				statusTag="btnRateUs";

				logStatus("CLICK UP");
				
				if (listener!=null)
				{
					listener.rateApp();
				}
				
				super.touchUp(event, x, y, pointer, button);
			}

		});
	}

	/**
	 * Rebuilds the tower for a new game in this order: resetGame() clears all bodies and state, 13
	 * base blocks raise the camera, then the first moving block is added. Tap input goes to this
	 * class from here on.
	 */
	private void startGame()
	{
		resetGame();
		
		if (!firstGame)
		{
			// On a restart, tweens the camera back from the zoomed-out crash view toward its reset
			// position.
			Tween.to(camera, 1, .2f).target(cameraX, cameraPosY, cameraZ).start(tweenManager);
		}

		else 
		{
			firstGame = false;
		}

		Gdx.input.setInputProcessor(this);
		for (int i = 0; i < initialBlockCount; i++) 
		{
			addBaseBlock();
		}

		addTopBlock();
		
		topColor = palette.getTopColor();
		bottomColor = palette.getBottomColor();
		
		playing = true;
	}

	/**
	 * Generates both fonts from one generator by reusing the parameter object. A 120 px score font
	 * and a 40 px best font are scaled by width, so a 1080 px wide screen gives 180 px and 60 px.
	 */
	private void loadFonts()
	{
		fontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/myriad.otf"));
		
		fontParameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
		glyphLayout = new GlyphLayout();
		

		fontParameter.size = scaleWidth(120);
		fontParameter.color = Color.WHITE;

		fontParameter.borderColor = Color.BLACK;
		fontParameter.borderWidth = scaleWidth(4);

		scoreFont = fontGenerator.generateFont(fontParameter);

		fontParameter.size = scaleWidth(40);
		fontParameter.color = Color.WHITE;

		fontParameter.borderColor = Color.BLACK;
		fontParameter.borderWidth = scaleWidth(2);

		bestFont = fontGenerator.generateFont(fontParameter);

	}

	/**
	 * Order matters here. updateDisplayInfo() must run before fonts and menu scaling,
	 * Bullet.init() before any Bullet object, and the camera before initParticles(). blocks is
	 * created before ContactCallback receives it and is only cleared afterwards, never replaced,
	 * so the callback keeps seeing the live array.
	 */
	@Override
	public void create() 
	{
		titleShown = false;
		showScore = false;
		
		updateDisplayInfo();
		
		tweenManager = new TweenManager();

		assetManager = new AssetManager();
		Tween.registerAccessor(PerspectiveCamera.class, new CameraAccessor());
		Tween.registerAccessor(Color.class, new ColorAccessor());

		Bullet.init();

		loadFonts();
		palette = new PaletteColors();

		firstGame = true;

		modelBatch = new ModelBatch();
		spriteBatch = new SpriteBatch();
		uiSpriteBatch = new SpriteBatch();

		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, .4f, .4f,.4f, 1f));
		environment.add(new DirectionalLight().set(0.9f, 0.9f, 0.9f, -.5f,-0.7f, -0.6f));
		camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(),Gdx.graphics.getHeight());

		camera.position.set(cameraX, cameraY, cameraZ);
		camera.lookAt(camStartX, camStartY, camStartZ);

		// Near and far planes of 1 and 300 bound what the perspective camera draws.
		camera.near = 1f;
		camera.far = 300f;
		camera.update();

		collisionConfig = new btDefaultCollisionConfiguration();
		dispatcher = new btCollisionDispatcher(collisionConfig);
		broadphase = new btDbvtBroadphase();
		solver = new btSequentialImpulseConstraintSolver();
		dynamicsWorld = new btDiscreteDynamicsWorld(dispatcher, broadphase,solver, collisionConfig);
		dynamicsWorld.setGravity(gravity);

		blocks = new Array<BlockBody>();

		contactListener = new ContactCallback(blocks);

		topColor = palette.getTopColor();
		bottomColor = palette.getBottomColor();

		initParticles(camera);

		buildMenu();
		
		loadBackground();
		
		createBackgroundStage();
		
		loadSounds();
	}

	/**
	 * Logs through the libGDX application logger under the current statusTag.
	 */
	void logStatus(String message) 
	{
		Gdx.app.log(statusTag," :  " + message);
	}

	@Override
	public boolean keyTyped(char character) 
	{
		return false;
	}

	private void onTap()
	{

		// After a crash the tap still flips the axis and resets the sweep angle, but no block is
		// placed.
		if (!crashed)
		{
			placeBlock();
		}
		rotation = 270; //start the next block from the far end of its sweep
		alongX = !alongX; //switch the axis the next block moves along
	}

	@Override
	public boolean keyUp(int keycode) { return false; }

	/**
	 * Consumes releases so they are not passed on while playing.
	 */
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return true;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) { return false; }

	@Override
	public boolean keyDown(int keycode) { return false; }

	@Override
	public boolean mouseMoved(int screenX, int screenY) { return false; }

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }

	/**
	 * Any touch or click anywhere places the moving block.
	 */
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		onTap();
		return true;
	}

	/**
	 * Cuts the moving block against the tower top and updates score, combo and speed. On a crash
	 * it drops the whole moving block and hands input back to the menu. On a miss it drops the
	 * cut-off piece and stacks the trimmed block. On a perfect it stacks a full-size block.
	 */
	private void placeBlock()
	{
		final Color nextTopColor = palette.getTopColor();

		if (soundMiss != null)
		{
			soundMiss.stop();
		}
		
		if (soundPerfect != null)
		{
			soundPerfect.stop();
		}
		
		Color nextBottomColor = palette.getBottomColor();
		
		// Starts half-second tweens of the gradient colors toward the next palette colors;
		// render() picks up the changes each frame.
		Tween.to(topColor, 1, .5f).target(nextTopColor.r, nextTopColor.g, nextTopColor.b).start(tweenManager);
		Tween.to(bottomColor, 1, .5f).target(nextBottomColor.r, nextBottomColor.g, nextBottomColor.b).start(tweenManager);

		statusTag = "CALCULATE BLOCK";
		landed = false;
		particleCopy.reset();
		// Needs at least two entries: the moving block last and the tower top before it, which
		// startGame() provides.
		ModelInstance blockInstance = blocks.get(blocks.size - 1);
		ModelInstance prevBlockInstance = blocks.get(blocks.size - 2);

		previousPosition = prevBlockInstance.transform.getTranslation(new Vector3());
		topPosition = blockInstance.transform.getTranslation(new Vector3());

		//check past blocks position
		prevX = previousPosition.x;
		prevZ = previousPosition.z;
		prevY = previousPosition.y;
		
		//check current block position
		lastX = topPosition.x;
		lastZ = topPosition.z;
		lastY = topPosition.y;

		//calculate the difference from past block position and current one
		deltaX = prevX - lastX;
		// deltaZ is computed even on an x sweep, where both blocks share offsetZ, so overlapDepth
		// stays the full depth on that axis.
		deltaZ = prevZ - lastZ;

		// Overlap along x. A negative value means the blocks don't touch at all. Example: width
		// 4.5 and deltaX 5 gives -0.5.
		//overlap of the two blocks along x
		overlapWidth = stackWidth - Math.abs(deltaX);

		//overlap of the two blocks along z
		overlapDepth = stackDepth - Math.abs(deltaZ);

		// The offsets are saved before the shift below, so a perfect placement can undo it.
		prevOffsetZ = offsetZ;
		prevOffsetX = offsetX;

		//position of the piece that falls off and centre of the remaining stack
		if (alongX) {

			// Falling-piece centre: offsetX - deltaX - sign(deltaX) * (overlap/2 + 0.2). Example:
			// previous block at 0, top at 1, width 4.5: deltaX = -1, overlap 3.5, so fallingX = 0 + 1
			// + 1.95 = 2.95, which is 0.2 beyond the true piece centre of 2.75. fallingX and fallingZ are
			// read only in the miss and crash branches, where |delta| > 0.3, so the sign division
			// never sees zero.
			fallingX = offsetX+(deltaX-(deltaX/Math.abs(deltaX)*-1) * ((overlapWidth/2) + .20f))*-1;
			
		  // The new tower centre is the midpoint of the overlap. Example: previous block at 0 and
		  // top at 1 with width 4.5 give deltaX -1, so offsetX becomes 0.5, the centre of the
		  // overlap from -1.25 to 2.25.
		  offsetX-=deltaX/2f;
		  
		  fallingZ=offsetZ;
		 } else {
			 fallingX=offsetX;
			 
			  // Same formula as for x, applied to the z axis.
			  fallingZ=offsetZ+(deltaZ-(deltaZ/Math.abs(deltaZ)*-1) * ((overlapDepth/2) + .20f))*-1;
			
		  offsetZ-=deltaZ/2f;
		 }

		previousHeight = blockHeight;
		prevHeight = blockHeight;
		
		if(alongX)
		{

			// On a cut along x the falling piece is as wide as the part that missed: width 4.5
			// with overlap 3.5 gives 1, and it keeps the full depth.
			fallingWidth  =  Math.abs(stackWidth - overlapWidth);
			fallingDepth =  overlapDepth;

			prevWidth = stackWidth;
			stackWidth = overlapWidth;

			//preserve the depth of current block
			prevDepth = stackDepth;
		}

		if(!alongX)
		{
			fallingWidth=overlapWidth;
			fallingDepth=Math.abs(stackDepth - overlapDepth);

			//preserve the depth of current block
			prevDepth = stackDepth;
			
			//how much distance from block to the other
			stackDepth =  overlapDepth;
			
			//preserve the width of current block
			prevWidth = stackWidth;
		}

		//if the stack Depth or stackWidth is less than 0;
		if (stackDepth < 0 || stackWidth < 0)
		{
			// A negative overlap on either axis means the blocks do not touch. An overlap of
			// exactly 0 does not count as a crash.
			stackDepth = 0;
			stackWidth = 0;
			blockHeight =0;
			

			crashed = true;
			cameraMoving = true;
			
			// The moving block is removed from the world before it is disposed and taken out of
			// the array.
			dynamicsWorld.removeRigidBody(blocks.get(blocks.size - 1).getBody());
			blocks.get(blocks.size - 1).dispose();
			blocks.removeIndex(blocks.size - 1);
			
			addDynamicBlock(prevWidth, prevHeight, prevDepth);
			
			if(listener!=null)
			{
				// drawScore() raises settings.highScore every frame once the score reaches it, so
				// this value already includes a record from this game.
				listener.onGameOver(settings.highScore);
			}
			
			
			Gdx.input.setInputProcessor(gameStage);
			
			mainTable.setVisible(true);
		}
		else
		{
			dynamicsWorld.removeRigidBody(blocks.get(blocks.size - 1).getBody());
			blocks.get(blocks.size - 1).dispose();
			blocks.removeIndex(blocks.size - 1);

			//check if the distance is greater than a certain value AKA miss blocks
			if ((Math.abs(deltaX) > .3f) || (Math.abs(deltaZ) > .3f))
			{

				//the current block has missed by a bit so we play this sound for a missed block
				playSound(soundMiss);
				// A miss scores a flat 1, whatever the combo was.
				score++;
				comboCount = 0;
				
				if (perfectStreak)
				{
					perfectStreak = false;
					rotationSpeed = savedSpeed;
				}

				rotationSpeed = rotationSpeed + rotationStep;
				savedSpeed = rotationSpeed;
				
				// Appended in this order so that the trimmed static block ends up second last and
				// the new moving block last, as render() expects.
				addDynamicBlock(fallingWidth, previousHeight, fallingDepth);
				addStaticBlock(stackWidth, blockHeight, stackDepth);
				addTopBlock();

			} 
			
			//otherwise
			else 
			{
				// A miss within 0.3 on both axes counts as perfect and keeps perfectStreak true for the
				// streak.
				perfectStreak = true;
				
				// Triggers the particle burst on the new tower top in renderParticles().
				landed = true;
				
				rotationSpeed = rotationSpeed + 5;

				//add the combo count to the score
				comboCount++;
				// The n-th perfect in a row adds n to the score.
				score+=comboCount;
				
		        // Undoes the trim: the block keeps the size and centre of the block below, so a
		        // near miss within 0.3 snaps into place.
		        stackWidth = prevWidth;
		        stackDepth = prevDepth;

		        blockHeight = prevHeight;

		        offsetX = prevOffsetX;
		        offsetZ = prevOffsetZ;

				playSound(soundPerfect);

				//if bonus
				if(comboCount > 4)
				{
					// From the 5th consecutive perfect this branch runs, but growth stays 0 until
					// the 10th. From then on each perfect widens the stack by 0.3 on the current
					// axis: combo 10 along x turns width 4.5 into 4.8.
					float bonusGrowth = 0;

					if (comboCount > 9)
					{
						bonusGrowth = .3f;
					}
					
					if (alongX)
					{
						stackWidth = stackWidth + bonusGrowth;
					}
					else
					{
						stackDepth = stackDepth + bonusGrowth;
					}
					
				}

				//place the block and a new moving block on top
				addStaticBlock(stackWidth, blockHeight, stackDepth);
				// The static block was appended just before this, so it becomes the second-last
				// entry that render() pins to the tower offset.
				addTopBlock();
			}
		}

		gameOver = true;
	}

	private Vector3 previousPosition;
	
	private String soundPerfectPath = "sound/sound4.mp3";
	private String soundMissPath = "sound/sound2.mp3";
	private String soundClickPath = "sound/buttonClick.mp3";
	ParticleSystem particleSystem;
	ParticleEffect particleEffect;
	ParticleEffect particleCopy;
	ParticleEffectLoader.ParticleEffectLoadParameter particleLoadParam;
	AssetManager particleAssets;
	PointSpriteParticleBatch particleBatch;
	private boolean titleShown;
	private String soundOnTexturePath = "data/sound_on_bt.png";
	private String soundOffTexturePath = "data/sound_off_bt.png";
	/**
	 * Must run between modelBatch.begin() and end(). The transform is reset from the tower top
	 * block every frame before scaling, so the stackWidth by stackDepth scale does not build up
	 * across frames.
	 */
	private void renderParticles()
	{
			if (landed && blocks.size>2)
			{
				particleCopy.setTransform(blocks.get(blocks.size - 2).transform);
				particleCopy.scale(stackWidth, 1,stackDepth );
				particleSystem.update();
				particleSystem.begin();
				particleSystem.draw();
				particleSystem.end();
				modelBatch.render(particleSystem);

				if (particleCopy.isComplete() && landed)
				{
					landed = false;
					particleCopy.reset();
				}
			}
	}
	
	/**
	 * Restores geometry, camera targets, speeds, combo and score, then removes every body. alongX,
	 * perfectStreak, rotation and bodyIdCounter keep their values from the previous game.
	 */
	private void resetGame() 
	{
		
		heightOffset = 0f;
		cameraX = initX;
		cameraY = initY;
		cameraZ = initZ;
		camStartX = startX;
		camStartZ = startZ;
		camStartY = startY;
		cameraPosY = cameraY;
		lookAtY = camStartY;
		stackWidth = baseWidth;
		blockHeight = baseHeight;
		stackDepth = baseDepth;
		speedStep = .1f;
		crashed = false;
		savedSpeed = baseRotation;
		score = 0;
		comboCount = 0;
		fallingX = 0;
		fallingZ = 0;
		offsetX = 0;
		offsetZ = 0;
		prevOffsetZ = 0;
		prevOffsetX = 0;
		rotationSpeed = baseRotation;
		removeAllBodies();
		// The array is cleared rather than replaced, so ContactCallback keeps the same reference.
		blocks.clear();

	}

	/**
	 * Each body leaves the world before its block is disposed; callers must clear the array
	 * afterwards.
	 */
	private void removeAllBodies() 
	{

		for (int i = 0; i < blocks.size; i++) 
		{
			dynamicsWorld.removeRigidBody(blocks.get(i).getBody());
			blocks.get(i).dispose();
		}
		
	}

	/**
	 * Adds a kinematic mass-0 base block one layer above the last. The first centre sits at 0.75
	 * and the 13th at 9.75. The camera moves straight up by one layer without a tween: after 13
	 * blocks the camera y goes from 10 to 19.75 and the look-at y from 4 to 13.75.
	 */
	private void addBaseBlock() 
	{
		ModelBuilder modelBuilder = new ModelBuilder();
		modelBuilder.begin();
		modelBuilder.node().id = groundName + blocks.size;
		modelBuilder.part(groundName + blocks.size, GL20.GL_TRIANGLES,VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, new Material(ColorAttribute.createDiffuse(palette.getBlockColor()))).box(stackWidth, blockHeight, stackDepth);
		blockModel = modelBuilder.end();

		heightOffset += blockHeight;
		baseBlock = null;
		baseBlock = new PhysicsBlock(blockModel, groundName + blocks.size,new btBoxShape(new Vector3(stackWidth / 2, blockHeight / 2,stackDepth / 2)), 0f);

		BlockBody groundBody = baseBlock.construct();
		groundBody.transform.trn(0, heightOffset, 0);
		groundBody.getBody().proceedToTransform(groundBody.transform);
		groundBody.getBody().setCollisionFlags(groundBody.getBody().getCollisionFlags()|btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT);
		groundBody.getBody().setUserValue(bodyIdCounter);
		
		bodyIdCounter++;
		
		blocks.add(groundBody);

		dynamicsWorld.addRigidBody(groundBody.getBody());

		groundBody.getBody().setContactCallbackFlag(0);
		groundBody.getBody().setContactCallbackFilter(0);
		groundBody.getBody().setActivationState(Collision.DISABLE_DEACTIVATION);

		cameraPosY += blockHeight;
		lookAtY += blockHeight;
		camera.position.set(cameraX, cameraPosY, cameraZ);
		camera.lookAt(0, lookAtY, 0);
		camera.update();
	}

	/**
	 * Adds the moving block one layer above the tower. Its id has no numeric suffix, which is what
	 * render() checks before sweeping it. The camera rises through a 0.2 s tween while its aim is
	 * set at once.
	 */
	private void addTopBlock()
	{
		ModelBuilder modelBuilder = new ModelBuilder();
		modelBuilder.begin();
		modelBuilder.node().id = newBlockName;
		modelBuilder.part(newBlockName, GL20.GL_TRIANGLES,VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal, new Material(ColorAttribute.createDiffuse(palette.getBlockColor()))).box(stackWidth, blockHeight, stackDepth);
		blockModel = modelBuilder.end();

		heightOffset += blockHeight;
		topBlock = null;
		topBlock = new PhysicsBlock(blockModel, newBlockName,new btBoxShape(new Vector3(stackWidth / 2, blockHeight / 2,stackDepth / 2)), 1f);

		BlockBody topBlockBody = topBlock.construct();
		topBlockBody.transform.trn(0, heightOffset, 0);
		topBlockBody.getBody().proceedToTransform(topBlockBody.transform);
		topBlockBody.getBody().setUserValue(bodyIdCounter);
		bodyIdCounter++;
		topBlockBody.getBody().setCollisionFlags(topBlockBody.getBody().getCollisionFlags()|btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT);
		blocks.add(topBlockBody);
		
		dynamicsWorld.addRigidBody(topBlockBody.getBody());
		
		topBlockBody.getBody().setContactCallbackFlag(0);
		topBlockBody.getBody().setContactCallbackFilter(0);

		topBlockBody.getBody().setActivationState(Collision.DISABLE_DEACTIVATION);

		cameraPosY += blockHeight;
		lookAtY += blockHeight;

		Tween.to(camera, 1, .2f).target(cameraX, cameraPosY, cameraZ).start(tweenManager);
		camera.lookAt(0, lookAtY, 0);
		
		camera.update();
	}

	/**
	 * Per frame, in order: one first-render callback, tween updates, sweep update, block
	 * placement, a physics step, then drawing the gradient, sparkles, 3D blocks with particles,
	 * text and finally the menu stage on top.
	 */
	@Override
	public void render() 
	{
		
		if (!titleShown)
		{
			titleShown = true;
			
			if (listener!=null)
			{
				listener.onFirstRender();
			}
		}
		
		tweenManager.update(Gdx.graphics.getDeltaTime());
		camera.update();

		
		// Caps the step at 1/30 s, so a long frame moves the sweep at most 3 degrees at 90 degrees
		// per second.
		float dTime = Math.min(.033333335f, Gdx.graphics.getDeltaTime());

		// Example: at speed 90, rotation moves from 270 to 360 in one second, carrying the block
		// from -5 to the centre.
		rotation = (rotation + (dTime * rotationSpeed)) % 360;
		
		float sweepSine = MathUtils.sinDeg(rotation);
		
		float sweepPosition = spawnOffset * sweepSine;
		
		
		if(playing)
		{
			if (cameraMoving) 
			{
				//zoom out so the whole stack is visible
				 Tween.to(camera, 1, 1f).target(maxHalfHeight(camera.position.x*1.3f, heightOffset), camera.position.y,maxHalfHeight(camera.position.z*1.3f, heightOffset)).start(tweenManager);
				
				// Cleared at once, so the zoom-out tween is started only once per crash.
				cameraMoving = false;
				
			}
			
			else if (!crashed) 
			{
				// Pins the tower top to the current offsets, one blockHeight below the moving
				// block.
				blocks.get(blocks.size - 2).transform.setTranslation(offsetX, heightOffset - blockHeight, offsetZ); 
				
				// Only a block created by addTopBlock() sweeps; any other last entry is left to
				// physics.
				if (blocks.get(blocks.size - 1).getName().equalsIgnoreCase(newBlockName))
				{
					
					if (alongX)
					{
						blocks.get(blocks.size - 1).transform.setTranslation(sweepPosition, heightOffset, offsetZ);//translate the last block 
					}
					
					else
					{
						blocks.get(blocks.size - 1).transform.setTranslation(offsetX, heightOffset, sweepPosition);//translate the last block
					}
				}
			}
		}
		 
		// Steps Bullet with up to 5 fixed 1/60 s substeps to cover the clamped frame time.
		dynamicsWorld.stepSimulation(dTime, 5, 1f / 60f);
		Gdx.gl.glClearColor(topColor.r,topColor.g, topColor.b, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.rect(0, 0, Gdx.graphics.getWidth(),Gdx.graphics.getHeight(), topColor, topColor,bottomColor, bottomColor);
		shapeRenderer.end();
		
		backgroundStage.act(Gdx.graphics.getDeltaTime());
		backgroundStage.draw();

		modelBatch.begin(camera);
		modelBatch.render(blocks, environment);
		
		renderParticles();

		modelBatch.end();
		
		background.setGradientColors(bottomColor, topColor, false);
		
		spriteBatch.begin();
		drawScore();
		
		background.draw(spriteBatch);
		spriteBatch.end();
		
		gameStage.act(Gdx.graphics.getDeltaTime());
		gameStage.draw();
		
	}

	/**
	 * Draws the live score centred 160 layout pixels below the top and the best score at the top
	 * left. As a side effect it copies the score into settings.highScore once it reaches the
	 * stored best.
	 */
	private void drawScore()
	{
		if (crashed)
		{	
			glyphLayout.setText(scoreFont, ""+score);
		}
		else
		{
			glyphLayout.setText(scoreFont, ""+score);
		}
		
		scoreFont.setColor(Color.WHITE);
		
		if (showScore)
		{
			scoreFont.draw(spriteBatch, glyphLayout, Gdx.graphics.getWidth() / 2
					- (glyphLayout.width / 2f), Gdx.graphics.getHeight()
					- scaleHeight(160));
		}

		// Example: with best 12, reaching 13 updates best to 13 in the same frame.
		if (score >= settings.highScore)
		{
			settings.highScore = score;
		}

		
		glyphLayout.setText(bestFont, "BEST : "+settings.highScore);
		
		bestFont.setColor(Color.WHITE);
		
		bestFont.draw(spriteBatch, glyphLayout, scaleWidth(30),Gdx.graphics.getHeight() - scaleHeight(30));
	}
	
	@Override
	public void dispose() 
	{
		// The world is disposed before the collision configuration, solver and dispatcher it was
		// built from.
		dynamicsWorld.dispose();
		collisionConfig.dispose();
		solver.dispose();
		dispatcher.dispose();
		contactListener.dispose();
		modelBatch.dispose();

		if (blockModel != null)
		{			
			blockModel.dispose();
		}
		
		scoreFont.dispose();
		fontGenerator.dispose();
		spriteBatch.dispose();
		uiSpriteBatch.dispose();
		
		shapeRenderer.dispose();
		
		gameStage.dispose();
		
		texture.dispose();
		
		disposeSounds();
		
	}

	/**
	 * Expects loadSounds() to have run in create(), since no null checks are made here.
	 */
	void disposeSounds()
	{
		soundMiss.dispose();
		soundPerfect.dispose();
		soundClick.dispose();
	}
	
	/**
	 * Replaces the real screen height with width times 16/9, so layout scaling assumes a 16:9
	 * portrait screen: 1080 wide gives 1920 and 720 gives 1280.
	 */
	public void updateDisplayInfo()
	{
		statusTag = "CALCULATE DISPLAY";

		screenWidth = Gdx.graphics.getWidth();
		screenHeight = Gdx.graphics.getHeight();
		
		//layout height for a 16:9 portrait screen of this width
		screenHeight = (int) (screenWidth * (16 / 9d));

		// Used only for the log line below.
		double ratio = 16 / 9d;
		
		logStatus(">>> SCREEN >>> ratio            >>> " + ratio);
		logStatus(">>> SCREEN >>> Width       >>> " + screenWidth);
		logStatus(">>> SCREEN >>> New Height       >>> " + screenHeight);
	}
	
}
