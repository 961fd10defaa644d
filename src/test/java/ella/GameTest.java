/*
 * Drives the game MIDlet inside MicroEmulator's headless mode and checks menus, play, pickups,
 * bosses and the high-score table from the outside. Keys go in through DisplayAccess, and the
 * tests wait on the frame counters instead of fixed sleeps. Changes to game state go through onUi,
 * which runs them on the event thread between two paints. The reflection helpers get, set and call
 * reach the private fields and methods of GameScene, with null standing for a static field. The
 * canvas, the display and the static state of GameCanvas, GameScene and MenuScreen are shared by
 * every test, so backToMainMenu resets them before each one.
 */
package ella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet in MicroEmulator's headless mode: keys go through the emulator's event queue to
 * the canvas, and the frame loop runs as in the window.
 */
public class GameTest {

	/**
	 * Key codes as the canvas receives them; GameCanvas.keyBit maps -1 to -7 through ARROW_BITS,
	 * so SELECT (-5) becomes bit 20 and RIGHT_SOFT (-7) becomes bit 5.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Set by start and shared by every test in this class and by ExitTest, which calls start
	 * itself in its own JVM.
	 */
	static GameCanvas canvas;
	static DisplayAccess display;

	static void start() {
		// Headless.main returns while the MIDlet keeps running on its own threads, so the canvas
		// is not available yet when it comes back.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ella.SupperHeat"});
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// The canvas becomes current asynchronously, so the cast below waits until the display
		// holds the GameCanvas.
		until(() -> display.getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) display.getCurrent();
	}

	/**
	 * Only one MIDlet is started per JVM; the tests that follow reuse it and never end it.
	 */
	@BeforeClass
	public static void startMidlet() {
		start();
	}

	/** Each test starts on the main menu, item 0, sound on, with the default high-score table. */
	@Before
	public void backToMainMenu() {
		// These writes run on the event thread so that they never land in the middle of a paint.
		// When a game is running, clearing GameScene.running makes GameCanvas.run drop the scene
		// and build a new MenuScreen on its next frame.
		onUi(() -> {
			GameScene.running = false;
			MenuScreen.currentState = MenuScreen.STATE_MAIN_MENU;
			GameCanvas.muted = false;
			// Only names and scores are reset; levels and extras keep whatever an earlier test
			// left in them.
			for (int i = 0; i < GameCanvas.names.length; i++) {
				GameCanvas.names[i] = "AAA";
				GameCanvas.scores[i] = 0;
			}
		});
		// menuIndex is set only after the wait, because the frame loop may have replaced the menu
		// object while the wait was running.
		until(() -> canvas.menu != null);
		onUi(() -> canvas.menu.menuIndex = 0);
	}

	// ----- helpers -----

	static void until(BooleanSupplier condition) {
		// Gives up after 10 seconds; fail throws an AssertionError, which ends the loop and the
		// test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The menu is read once into a local, because the frame thread can set canvas.menu to null
	 * between the check and the read.
	 */
	static long frame() {
		MenuScreen menu = canvas.menu;
		return menu != null ? menu.frameCounter : GameScene.frameCounter;
	}

	/**
	 * Each pass waits for the counter to move on from the value it just saw, so n counts changes
	 * of the counter. With the 80 ms frame time, frames(3) takes about 240 ms.
	 */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			long f = frame();
			until(() -> frame() != f);
		}
	}

	/** Runs r on the emulator's event thread, between two frames. */
	static void onUi(Runnable r) {
		// The latch and the one-slot array carry completion and any exception back from the event
		// thread. Without them, a failure inside r would be lost on that thread and the test would
		// pass.
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] error = new Throwable[1];
		// callSerially queues r on the same event thread that calls paint and the key handlers, so
		// r never runs at the same time as a frame.
		Display.getDisplay(SupperHeat.instance).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				error[0] = t;
			}
			done.countDown();
		});
		try {
			// Fails the test if r has not run within 10 seconds.
			assertTrue(done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Rethrows the event-thread failure here, so it fails the test on the test thread.
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}

	/**
	 * The release comes at once, yet the frame still sees the key. keyPressed sets the bit in both
	 * keys and keysPressed, keyReleased clears only keys, and paint clears keysPressed after one
	 * frame.
	 */
	static void press(int key) {
		display.keyPressed(key);
		display.keyReleased(key);
		frames(3);
	}

	/**
	 * The key stays in GameCanvas.keys for n frames, so code that reads held keys acts on every
	 * one of them. The two extra frames let the release take effect before the test checks
	 * anything.
	 */
	static void hold(int key, int n) {
		display.keyPressed(key);
		frames(n);
		display.keyReleased(key);
		frames(2);
	}

	/**
	 * Reads a declared field of GameScene only. Pass null as scene for a static field, as for
	 * buffer and menuIndex.
	 */
	@SuppressWarnings("unchecked")
	static <T> T get(Object scene, String name) {
		try {
			Field f = GameScene.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(scene);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object scene, String name, Object value) {
		try {
			Field f = GameScene.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(scene, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Takes the first declared method whose name matches, whatever its parameters are, so args
	 * must fit that method. Boxed ints are unboxed by invoke.
	 */
	static void call(GameScene scene, String name, Object... args) {
		try {
			for (Method m : GameScene.class.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					m.invoke(scene, args);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Reached only when no declared method has that name.
		fail("no method " + name);
	}

	/**
	 * Widens a boxed byte, short, int or long field to int, so assertEquals can compare it with an
	 * int literal.
	 */
	static int number(GameScene scene, String name) {
		return ((Number) get(scene, name)).intValue();
	}

	/** 开始游戏 from the main menu: the loading bar, then stage 0 waiting for a key. */
	static GameScene newGame() {
		// SELECT on menu item 0 starts the game. sceneState 2 is the state in which stage 0 waits
		// for a key.
		press(SELECT);
		until(() -> canvas.menu == null && GameScene.sceneState == 2);
		return canvas.scene;
	}

	static GameScene play() {
		GameScene scene = newGame();
		// RIGHT_SOFT starts play; startGameLoadsTheSpritesAndStageZero shows that KEY_NUM0 starts
		// it too.
		press(RIGHT_SOFT);
		until(() -> scene.started);
		return scene;
	}

	/** Adds b to a row as spawnWaves does, with its image and behaviour. */
	static Body add(GameScene scene, int row, Body b, int image, int behaviour) {
		// image and behaviour are set before addSprite runs, so the sprite enters its row already
		// fully set up.
		b.image = (byte) image;
		b.behaviour = (byte) behaviour;
		onUi(() -> call(scene, "addSprite", row, b));
		return b;
	}

	/** A behaviour-7 shooter centred on (x, y), in row 1. */
	static Body shooter(GameScene scene, int x, int y) {
		// For shooter(64, 12) this builds Body(55, 23, 18, 22). countdown 50 keeps it from firing
		// at once; anEnemyThatFiresCostsHealth sets countdown to 0 to make it fire.
		Body b = new Body(x - 9, y + 11, 18, 22);
		b.countdown = 50;
		b.countdownStart = 50;
		return add(scene, 1, b, 10, 7);
	}

	/** Puts the crosshair on (x, y); the top of the screen is clear of every spawn of stage 0. */
	static void aim(GameScene scene, int x, int y) {
		onUi(() -> ((Body) get(scene, "player")).setPosition((short) x, (short) y));
	}

	static Image renderMenu() {
		// Renders into an offscreen 128 x 128 image on the event thread, so the menu cannot change
		// halfway through the drawing.
		Image img = Image.createImage(128, 128);
		onUi(() -> canvas.menu.render(img.getGraphics()));
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte and keeps 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** The highest red level in the box: text is drawn smoothed, so this tells its colour. */
	static int brightest(Image img, int x0, int y0, int x1, int y1) {
		int max = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// With alpha masked off, shifting right by 16 leaves only the red byte.
				max = Math.max(max, pixel(img, x, y) >> 16);
			}
		}
		return max;
	}

	static String output(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Uses an autoflushing stream so that every println lands in bytes. The finally block puts
		// System.out back even when r fails.
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	// ----- the jobs -----

	@Test
	public void startShowsTheMainMenu() {
		assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.currentState);
		Image img = renderMenu();
		// The menu rows are spaced by the font height, so the item at y 82 and its neighbours
		// above and below are found from h.
		int h = Font.getDefaultFont().getHeight();
		assertEquals(0x182848, pixel(img, 64, 5));			// background
		assertEquals(0xffffff, pixel(img, 2, 82 + h / 2));	// the rule left of the item
		assertEquals(0xffffff, pixel(img, 125, 82 + h / 2));
		assertTrue(brightest(img, 40, 82, 88, 82 + h) > 0xc0);			// the selected item, white
		int before = brightest(img, 0, 82 - h - 2, 128, 80);
		int after = brightest(img, 0, 84 + h, 128, 84 + 2 * h);
		// Both neighbour rows must be grey: brighter than 0x40 but no brighter than 0x88.
		assertTrue(before > 0x40 && before <= 0x88 && after > 0x40 && after <= 0x88);	// in grey
		assertEquals(0xc8c8c8, pixel(img, 5, 122));			// soft-key icon
	}

	@Test
	public void menuSelectionWrapsBothWays() {
		// UP from item 0 wraps to 5, so the main menu has six items. KEY_NUM8 and KEY_NUM2 act as
		// DOWN and UP.
		press(UP);
		assertEquals(5, canvas.menu.menuIndex);
		press(DOWN);
		assertEquals(0, canvas.menu.menuIndex);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		assertEquals(2, canvas.menu.menuIndex);
		press(Canvas.KEY_NUM2);
		assertEquals(1, canvas.menu.menuIndex);
		onUi(() -> canvas.menu.menuIndex = 5);
		press(DOWN);
		assertEquals(0, canvas.menu.menuIndex);
	}

	@Test
	public void settingsToggleSound() {
		// DOWN selects item 1 and LEFT_SOFT opens it. Inside the settings, LEFT_SOFT and SELECT
		// each toggle muted.
		press(DOWN);
		press(LEFT_SOFT);
		assertEquals(MenuScreen.STATE_SETTINGS, MenuScreen.currentState);
		press(LEFT_SOFT);
		assertTrue(GameCanvas.muted);
		press(SELECT);
		assertFalse(GameCanvas.muted);
		press(RIGHT_SOFT);
		assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.currentState);
		assertFalse(GameCanvas.muted);
	}

	@Test
	public void helpWrapsAndScrollsWithinItsPages() {
		press(DOWN);
		press(DOWN);
		press(SELECT);
		assertEquals(MenuScreen.STATE_HELP, MenuScreen.currentState);
		Font font = Font.getDefaultFont();
		// Every wrapped help line must fit in 120 pixels of the 128-pixel screen.
		for (int i = 0; i < MenuScreen.helpLines.size(); i++) {
			assertTrue(font.stringWidth((String) MenuScreen.helpLines.elementAt(i)) < 120);
		}
		// last is the largest scroll: the line count minus the lines that fit in 90 pixels. For
		// example, 20 lines with a 15-pixel font give 20 - 6 = 14.
		int last = MenuScreen.helpLines.size() - 90 / font.getHeight();
		assertTrue(last > 1);
		press(UP);
		assertEquals(0, MenuScreen.helpScroll);
		press(DOWN);
		assertEquals(1, MenuScreen.helpScroll);
		// Starting one step below the end, two DOWNs must stop at last.
		onUi(() -> MenuScreen.helpScroll = (short) (last - 1));
		press(DOWN);
		press(DOWN);
		assertEquals(last, MenuScreen.helpScroll);
		press(UP);
		assertEquals(last - 1, MenuScreen.helpScroll);
		press(RIGHT_SOFT);
		assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.currentState);
		// Leaving the help screen releases the wrapped lines.
		assertNull(MenuScreen.helpLines);
	}

	@Test
	public void highScoresSlideInAndTheNewRowBlinks() {
		onUi(() -> canvas.menu.menuIndex = 3);
		press(SELECT);
		assertEquals(MenuScreen.STATE_SCORES, MenuScreen.currentState);
		int h = Font.getDefaultFont().getHeight();
		Image even = Image.createImage(128, 128);
		Image odd = Image.createImage(128, 128);
		onUi(() -> {
			// rank 0 marks row 0 as the new entry. The two renders that follow must show it bright
			// once and dim once, while row 1 at y 54 stays bright.
			GameScene.rank = 0;
			MenuScreen.scoresScroll = 60;	// at rest
			canvas.menu.render(even.getGraphics());
			canvas.menu.render(odd.getGraphics());
		});
		assertTrue(brightest(even, 10, 38, 40, 38 + h) > 0x80);
		assertTrue(brightest(odd, 10, 38, 40, 38 + h) < 0x80);
		assertTrue(brightest(odd, 10, 54, 40, 54 + h) > 0x80);
		press(RIGHT_SOFT);
		assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.currentState);
		// rank is static, so it is put back to -1 for the tests that follow.
		GameScene.rank = -1;
	}

	@Test
	public void aboutScrollsAndLoops() {
		onUi(() -> canvas.menu.menuIndex = 4);
		press(SELECT);
		assertEquals(MenuScreen.STATE_ABOUT, MenuScreen.currentState);
		int scroll = MenuScreen.aboutScroll;
		frames(3);
		assertTrue(MenuScreen.aboutScroll > scroll);
		// past the last credit the lines start again
		onUi(() -> MenuScreen.aboutScroll = (short) (MenuScreen.creditLines.length * 40));
		frames(3);
		press(RIGHT_SOFT);
		assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.currentState);
		assertNull(MenuScreen.creditLines);
	}

	@Test
	public void startGameLoadsTheSpritesAndStageZero() {
		GameScene scene = newGame();
		// loadImages leaves loadProgress at the last index it loaded, so 26 means 27 sprites.
		assertEquals(26, GameScene.loadProgress);
		for (int i = 0; i < GameScene.sprites.length; i++) {
			assertNotNull(GameScene.sprites[i]);
		}
		assertEquals(0, number(scene, "stage"));
		assertFalse(scene.started);
		frames(3);
		assertFalse(scene.started);
		press(Canvas.KEY_NUM0);
		assertTrue(scene.started);
	}

	@Test
	public void everyStageLoadsItsImagesAndDrawsItsTileMap() {
		GameScene scene = play();
		java.util.Set<Integer> tiles = new java.util.HashSet<>();
		// For each stage, the test sets the stage number and puts sceneState back to 1 so the
		// scene loads that stage. It then waits for state 2 and samples the static buffer at (5,
		// 5).
		for (int stage = 0; stage < 4; stage++) {
			byte number = (byte) stage;
			onUi(() -> {
				set(scene, "stage", number);
				GameScene.sceneState = 1;
			});
			until(() -> GameScene.sceneState == 2);
			for (byte[] entry : GameScene.imageLayout[stage]) {
				assertNotNull(scene.bigImages[entry[1]]);
			}
			tiles.add(pixel(get(null, "buffer"), 5, 5));
			press(RIGHT_SOFT);
			assertTrue(scene.started);
			Image frame = Image.createImage(128, 128);
			onUi(() -> scene.render(frame.getGraphics()));	// a failing frame throws here
		}
		// Four distinct samples, none of them white, show that each stage draws its own tile map
		// into the buffer.
		assertEquals(4, tiles.size());
		assertFalse(tiles.contains(0xffffff));
	}

	@Test
	public void playMovesFiresReloadsAndScores() {
		GameScene scene = play();
		Body player = get(scene, "player");
		aim(scene, 20, 40);
		display.keyPressed(RIGHT);
		frames(4);
		// While RIGHT is held, moveX must grow beyond accelY. After the release, the player must
		// have moved more than 15 pixels and moveX must be back at 0.
		assertTrue(player.moveX > player.accelY);	// the speed grows while the key is held
		display.keyReleased(RIGHT);
		frames(2);
		assertTrue(player.posX > 20 + 15);
		assertEquals(0, player.moveX);
		short x = player.posX, y = player.posY;
		// KEY_NUM3 moves the player up and right at once.
		hold(Canvas.KEY_NUM3, 2);	// up and right
		assertTrue(player.posX > x && player.posY < y);

		aim(scene, 64, 12);
		press(Canvas.KEY_NUM5);
		// One shot costs one round, 6 to 5. When ammo is 0, SELECT reloads to 6 instead of firing.
		assertEquals(5, number(scene, "ammo"));
		onUi(() -> set(scene, "ammo", (byte) 0));
		press(SELECT);
		assertEquals(6, number(scene, "ammo"));		// the empty gun reloads instead of firing

		Body target = shooter(scene, 64, 12);
		press(SELECT);
		assertTrue(target.hit);
		assertEquals(1, number(scene, "kills"));
		// The score is waited for, not read at once, because it reaches 800 only after some frames
		// have passed.
		until(() -> number(scene, "score") == 800);
	}

	@Test
	public void bombHitsEverySpriteOnce() {
		GameScene scene = play();
		Body a = shooter(scene, 20, 12);
		Body b = shooter(scene, 100, 12);
		Body[][] slots = get(scene, "slots");
		Body cover = slots[4][0];
		press(Canvas.KEY_NUM0);
		// One bomb is used, 3 to 2. After the blast, both shooters are hit and the cover has taken
		// exactly one hit.
		assertEquals(2, number(scene, "bombs"));
		until(() -> !(Boolean) get(scene, "bombActive"));
		assertTrue(a.hit && b.hit);
		assertEquals(1, cover.hitCount);
		press(Canvas.KEY_NUM0);
		// Three more presses starting from 2 give 1, 0 and 0, so the bomb count stays at zero.
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		assertEquals(0, number(scene, "bombs"));
	}

	@Test
	public void anEnemyThatFiresCostsHealth() {
		GameScene scene = play();
		Body b = shooter(scene, 64, 40);
		onUi(() -> b.countdown = 0);
		// The shot costs exactly one point, 10 to 9. The four frames after it check that no second
		// loss follows.
		until(() -> number(scene, "health") == 9);
		frames(4);
		assertEquals(9, number(scene, "health"));
	}

	@Test
	public void pauseMenu() {
		GameScene scene = play();
		press(LEFT_SOFT);
		assertTrue(GameScene.paused);
		// The pause menu has four items, since UP from 0 wraps to 3. From there DOWN goes to 0 and
		// then to 1 (sound), the next DOWN goes to 2 (help, sceneState 6), and the last DOWN goes
		// to 3 (back to the menu).
		onUi(() -> set(null, "menuIndex", 0));
		press(SELECT);						// 继续
		assertFalse(GameScene.paused);
		press(LEFT_SOFT);
		press(UP);
		assertEquals(3, number(null, "menuIndex"));
		press(DOWN);
		press(DOWN);
		press(SELECT);						// 音效
		assertTrue(GameCanvas.muted);
		press(DOWN);
		press(SELECT);						// 帮助
		assertEquals(6, GameScene.sceneState);
		press(RIGHT_SOFT);
		assertEquals(2, GameScene.sceneState);
		assertTrue(GameScene.paused);
		press(DOWN);
		press(SELECT);						// 返回菜单
		until(() -> canvas.menu != null);
		assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.currentState);
	}

	@Test
	public void stagesEndByTheirOwnRules() {
		GameScene scene = play();
		// A score of 16000 ends stage 0. In stage 1, 31000 with both spawn phases off must bring
		// in a boss with 20 hits.
		onUi(() -> set(scene, "score", 16000L));
		until(() -> GameScene.sceneState == 5);
		assertEquals(1, number(scene, "stage"));
		press(SELECT);
		until(() -> GameScene.sceneState == 2);
		assertNotNull(scene.bigImages[4]);
		press(RIGHT_SOFT);
		onUi(() -> {
			set(scene, "spawnPhaseA", false);
			set(scene, "spawnPhaseB", false);
			set(scene, "score", 31000L);
		});
		until(() -> get(scene, "boss") != null);
		Body boss = get(scene, "boss");
		assertEquals(20, boss.hitsLeft);
		onUi(() -> {
			// Put at x 121 while moving right, the boss must turn back within four frames.
			boss.setPosition((short) 121, boss.posY);
			boss.moveX = 1;
		});
		frames(4);
		assertTrue(boss.moveX < 0 && boss.posX < 121);	// it turns back past x 120
		onUi(() -> {
			boss.hitsLeft = 1;
			boss.setPosition((short) 64, boss.posY);
		});
		// The aim is set again before each shot, because the boss keeps moving between the two
		// shots.
		for (int i = 0; i < 2; i++) {
			aim(scene, boss.posX, boss.posY);
			press(SELECT);
		}
		until(() -> GameScene.sceneState == 5);
		assertEquals(2, number(scene, "stage"));
	}

	@Test
	public void gameOverRestartsTheStageWhenTheScoreDoesNotRank() {
		GameScene scene = play();
		// With no health left the scene stays in state 2. RIGHT_SOFT then restarts stage 0 with
		// health 10, not yet started. An all-zero table gives no rank to a zero score.
		onUi(() -> set(scene, "health", (byte) 0));
		frames(3);
		assertEquals(2, GameScene.sceneState);
		press(RIGHT_SOFT);
		until(() -> number(scene, "health") == 10);
		assertEquals(-1, GameScene.rank);
		assertEquals(0, number(scene, "stage"));
		assertFalse(scene.started);
	}

	@Test
	public void victoryReturnsToTheMenuWhenTheScoreDoesNotRank() {
		GameScene scene = winLastStage(0);
		assertEquals(-1, GameScene.rank);
		until(() -> canvas.menu != null);
		assertEquals(MenuScreen.STATE_MAIN_MENU, MenuScreen.currentState);
	}

	/**
	 * Moves to stage 3, waits for the reload to finish and for the player to exist, then sets the
	 * score and marks the stage finished. The RIGHT_SOFT press after that ends the game.
	 */
	static GameScene winLastStage(long score) {
		GameScene scene = play();
		onUi(() -> {
			set(scene, "stage", (byte) 3);
			GameScene.sceneState = 1;
		});
		until(() -> GameScene.sceneState == 2 && get(scene, "player") != null);
		assertNotNull(scene.bigImages[4]);
		onUi(() -> {
			set(scene, "score", score);
			set(scene, "finished", true);
		});
		frames(2);
		press(RIGHT_SOFT);
		return scene;
	}

	@Test
	public void nameEntryRecordsARankedScore() {
		// 9000 stays first, so 5000 takes rank 1 and the scene enters name entry (state 7).
		onUi(() -> GameCanvas.scores[0] = 9000);
		GameScene scene = winLastStage(5000);
		assertEquals(7, GameScene.sceneState);
		assertEquals(1, GameScene.rank);
		assertEquals(9000, GameCanvas.scores[0]);
		assertEquals(5000, GameCanvas.scores[1]);
		assertEquals(4, GameCanvas.levels[1]);
		// Trace of the initials: UP makes A into B; two DOWNs go B, A, Z. RIGHT, DOWN (A to Z) and
		// RIGHT then reach index 2, where UP makes B. Three LEFTs go 2, 1, 0 and stop at 0, so the
		// name is ZZB.
		press(UP);
		assertEquals('B', scene.initials[0]);
		press(DOWN);
		press(DOWN);
		assertEquals('Z', scene.initials[0]);	// A wraps to Z
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		assertEquals(2, scene.initialIndex);
		press(UP);
		press(LEFT);
		press(LEFT);
		press(LEFT);
		assertEquals(0, scene.initialIndex);
		// After two SELECTs name entry is still open; the third ends it and opens the high-score
		// screen.
		press(SELECT);
		press(SELECT);
		assertEquals(7, GameScene.sceneState);
		press(SELECT);
		until(() -> canvas.menu != null);
		assertEquals(MenuScreen.STATE_SCORES, MenuScreen.currentState);
		assertEquals("ZZB", GameCanvas.names[1]);
	}

	@Test
	public void recordsAreReadBackAtTheNextStart() {
		// After the save, the fields are changed back so that only the record store can restore
		// them. The GameCanvas constructor calls loadRecords, which reads the saved record back
		// into the static arrays.
		onUi(() -> {
			GameCanvas.names[2] = "XYZ";
			GameCanvas.levels[2] = 3;
			GameCanvas.scores[2] = 123456;
			GameCanvas.muted = true;
			GameCanvas.saveRecords();
			GameCanvas.names[2] = "AAA";
			GameCanvas.scores[2] = 0;
			GameCanvas.muted = false;
			new GameCanvas();
		});
		assertEquals("XYZ", GameCanvas.names[2]);
		assertEquals(3, GameCanvas.levels[2]);
		assertEquals(123456, GameCanvas.scores[2]);
		assertTrue(GameCanvas.muted);
	}

	@Test
	public void firingAndPickupsPlayTheirTonesOnlyWithSoundOn() {
		GameScene scene = play();
		aim(scene, 64, 12);
		// The Sound class prints its byte count and loops on each play, so the captured output
		// shows whether a tone was played.
		assertTrue(output(() -> press(SELECT)).contains("Sound: 22 bytes, 1 loop(s)"));
		onUi(() -> GameCanvas.muted = true);
		assertFalse(output(() -> press(SELECT)).contains("Sound:"));
		onUi(() -> GameCanvas.muted = false);
		pause(scene);
		Body bomb = pickup(scene, 16);
		assertTrue(output(() -> onUi(() -> call(scene, "onSpriteEvent", bomb))).contains("Sound: 29 bytes"));
	}

	// ----- the rules under the enemies: the scene is paused and its methods called between frames -----

	static void pause(GameScene scene) {
		// Sets the static pause flag, then lets two frames pass before the test calls scene
		// methods by hand.
		onUi(() -> GameScene.paused = true);
		frames(2);
	}

	static Body pickup(GameScene scene, int image) {
		// A 16 x 16 body at (60, 60) in row 13 with behaviour 9.
		return add(scene, 13, new Body(60, 60, 16, 16), image, 9);
	}

	static Body find(GameScene scene, int row, int image) {
		Body[][] slots = get(scene, "slots");
		for (Body b : slots[row]) {
			if (b != null && b.image == image) {
				return b;
			}
		}
		return null;
	}

	static int count(GameScene scene, int row) {
		// slotCounts holds the number of sprites in each row.
		return ((byte[]) get(scene, "slotCounts"))[row];
	}

	@Test
	public void shootingABehaviour8SpriteDropsAPickupOncePerCooldown() {
		GameScene scene = play();
		pause(scene);
		Body cloud = new Body(10, 60, 25, 16);
		// With cooldown at 0, the first hit adds one sprite to row 13 and sets moveX from 4 to 9.
		// The second hit adds nothing.
		cloud.moveX = 4;
		onUi(() -> set(scene, "cooldown", (short) 0));
		add(scene, 13, cloud, 11, 8);
		int before = count(scene, 13);
		onUi(() -> call(scene, "onSpriteEvent", cloud));
		assertEquals(before + 1, count(scene, 13));
		assertEquals(9, cloud.moveX);
		onUi(() -> call(scene, "onSpriteEvent", cloud));
		assertEquals(before + 1, count(scene, 13));
		assertTrue(find(scene, 13, 16) != null || find(scene, 13, 25) != null);
	}

	@Test
	public void pickupsGiveABombAHealthPointOrPowerButNotDuringABomb() {
		GameScene scene = play();
		pause(scene);
		int before = count(scene, 13);
		Body bomb = pickup(scene, 16);
		Body health = pickup(scene, 25);
		Body power = pickup(scene, 15);
		onUi(() -> {
			call(scene, "onSpriteEvent", bomb);
			call(scene, "onSpriteEvent", health);
			call(scene, "onSpriteEvent", power);
		});
		// From 3 bombs, 10 health and power 0, the three pickups give 4, 11 and 1, and row 13 is
		// back to its old count. With power on, reloadAmmo fills to 12.
		assertEquals(4, number(scene, "bombs"));
		assertEquals(11, number(scene, "health"));
		assertEquals(1, number(scene, "powerMode"));
		assertEquals(before, count(scene, 13));
		onUi(() -> call(scene, "reloadAmmo"));
		assertEquals(12, number(scene, "ammo"));
		Body late = pickup(scene, 16);
		onUi(() -> {
			set(scene, "bombActive", true);
			call(scene, "onSpriteEvent", late);
		});
		// While a bomb is active the pickup is not taken: the bomb count stays at 4 and the sprite
		// stays in row 13.
		assertEquals(4, number(scene, "bombs"));
		assertEquals(before + 1, count(scene, 13));
	}

	@Test
	public void aProjectileThatReachesTheGroundCostsHealthAndLeavesAFlare() {
		GameScene scene = play();
		pause(scene);
		int flares = count(scene, 14);
		Body shot = new Body(60, 140, 12, 16);
		// updatePeriod 1 with the body at y 140 makes a single updateSprite call reach the ground,
		// costing one health point and adding an image-24 sprite to row 14.
		shot.updatePeriod = 1;
		add(scene, 14, shot, 13, 16);
		onUi(() -> call(scene, "updateSprite", shot));
		assertEquals(9, number(scene, "health"));
		assertEquals(flares + 1, count(scene, 14));
		assertNotNull(find(scene, 14, 24));
	}

	@Test
	public void barriersAndCoversFallAfterTheirHits() {
		GameScene scene = play();
		pause(scene);
		Body[][] slots = get(scene, "slots");
		Body barrier = slots[12][0];
		int barriers = count(scene, 12);
		onUi(() -> call(scene, "onSpriteEvent", barrier));
		// The first hit drops the barrier to screenY + 24 with halfHeight 10. After the third hit
		// it leaves row 12.
		assertEquals(barrier.screenY + 24, barrier.posY);
		assertEquals(10, barrier.halfHeight);
		onUi(() -> {
			call(scene, "onSpriteEvent", barrier);
			call(scene, "onSpriteEvent", barrier);
		});
		assertEquals(barriers - 1, count(scene, 12));

		Body cover = slots[4][1];	// image 81: its fall ends spawnPhaseA
		// The cover survives six hits and dies on the seventh, which turns spawnPhaseA off and
		// spawnPhaseB on.
		for (int i = 0; i < 6; i++) {
			onUi(() -> call(scene, "onSpriteEvent", cover));
		}
		assertFalse(cover.dead);
		onUi(() -> call(scene, "onSpriteEvent", cover));
		assertTrue(cover.dead);
		assertFalse((Boolean) get(scene, "spawnPhaseA"));
		assertTrue((Boolean) get(scene, "spawnPhaseB"));
	}

	@Test
	public void aLittleStage2WalkerReleasesNoSpawnMaskBit() {
		GameScene scene = play();
		pause(scene);
		Body[] walker = new Body[1];
		// spawnWaves is retried with the scene briefly unpaused, until a row-3 sprite with image 9
		// appears at stage 2, frame 30.
		until(() -> {
			onUi(() -> {
				GameScene.paused = false;
				set(scene, "stage", (byte) 2);
				GameScene.frameCounter = 30;
				call(scene, "spawnWaves");
				GameScene.paused = true;
				walker[0] = find(scene, 3, 9);
			});
			return walker[0] != null;
		});
		onUi(() -> {
			GameScene.spawnMask = 1;	// a big walker is out
			call(scene, "onSpriteEvent", walker[0]);
		});
		assertEquals(1, GameScene.spawnMask);
	}

	@Test
	public void bossesLoseOneHitAShotAndThreeABomb() {
		GameScene scene = play();
		pause(scene);
		// A behaviour-11 body with 5 hits: a shot leaves 4, a bomb then leaves 1, and only a hit
		// at 0 sets finished.
		Body boss = new Body(0, 35, 72, 29);
		boss.behaviour = 11;
		boss.hitsLeft = 5;
		onUi(() -> call(scene, "onSpriteEvent", boss));
		assertEquals(4, boss.hitsLeft);
		onUi(() -> {
			set(scene, "bombActive", true);
			call(scene, "onSpriteEvent", boss);
		});
		assertEquals(1, boss.hitsLeft);
		assertFalse((Boolean) get(scene, "finished"));
		onUi(() -> {
			boss.hitsLeft = 0;
			call(scene, "onSpriteEvent", boss);
		});
		assertTrue((Boolean) get(scene, "finished"));
	}

	@Test
	public void hittingABehaviour14SpriteIsAMissedKillThatCosts1600() {
		GameScene scene = play();
		aim(scene, 64, 12);
		onUi(() -> set(scene, "score", 2000L));
		// A behaviour-14 sprite in row 9; updatePeriod 100 keeps it still while it is shot. The
		// shot counts as a missed kill and takes the score from 2000 to 400.
		Body heli = new Body(50, 37, 29, 51);
		heli.updatePeriod = 100;
		add(scene, 9, heli, 12, 14);
		press(SELECT);
		assertTrue(heli.hit);
		assertEquals(1, number(scene, "missedKills"));
		assertEquals(0, number(scene, "kills"));
		until(() -> number(scene, "score") == 400);
	}

	@Test
	public void recordScoreRanksBelowEqualScoresAndShiftsTheTable() {
		GameScene scene = play();
		pause(scene);
		onUi(() -> {
			// The table becomes 5000, 4000, 3000, 2000, 1000 with names ABA to ABE. A new 3000
			// goes below the equal entry, at rank 3, and the rows below it move down one place.
			for (int i = 0; i < 5; i++) {
				GameCanvas.scores[i] = 5000 - i * 1000;
				GameCanvas.names[i] = "AB" + (char) ('A' + i);
			}
			set(scene, "score", 3000L);
			call(scene, "recordScore");
		});
		assertEquals(3, GameScene.rank);
		assertEquals(3000, GameCanvas.scores[3]);
		assertEquals(2000, GameCanvas.scores[4]);
		assertEquals(1000, GameCanvas.scores[5]);
		assertEquals("ABD", GameCanvas.names[4]);
		assertEquals('A', scene.initials[0]);
		assertEquals('D', scene.initials[2]);
		// With the table now 5000, 4000, 3000, 3000, 2000, 1000, 0, a score of 1000 gets no rank.
		onUi(() -> {
			set(scene, "score", 1000L);
			call(scene, "recordScore");
		});
		assertEquals(-1, GameScene.rank);
		GameScene.rank = -1;
	}
}
