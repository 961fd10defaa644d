package ella;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas that runs the game: a frame loop paints the current screen, a MenuScreen
 * or a GameScene, and hands the keys to it.
 */
public class GameCanvas extends Canvas implements Runnable {

	private static final int FRAME_TIME = 80;	// 每帧毫秒数
	private static final String RECORD_STORE = "SupperHeat";

	// Bits of the keys -1 to -7: UP, DOWN, LEFT, RIGHT, SELECT, left soft, right soft.
	private static final byte[] ARROW_BITS = {0, 1, 2, 3, 20, 4, 5};

	public static int keys = 0;			// 按住的键
	public static long keysPressed = 0;	// 上一帧以来按下的键
	public static boolean muted = false;	// 为真时关闭音效

	// 高分榜，按分数从高到低；recordScore 会把第6项移到第7项
	public static String names[] = new String[7];
	public static int levels[] = new int[7];
	public static int extras[] = new int[7];
	public static long scores[] = new long[7];

	private static Random random = new Random();

	MenuScreen menu = null;	// 当前屏幕：菜单，或为空时的游戏
	GameScene scene = null;

	public GameCanvas() {
		setFullScreenMode(true);
		for (int i = 0; i < names.length; i++) {
			names[i] = "AAA";
		}
		loadRecords();
		menu = new MenuScreen();
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			if (menu != null && !menu.running) {
				if (menu.quit) {
					SupperHeat.quit();
					return;
				}
				scene = new GameScene(this);
				menu = null;
				scene.startGame();
			} else if (menu == null && !GameScene.running) {
				menu = new MenuScreen();
				scene = null;
			}
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Paint and key events come on the same event thread, so clearing keysPressed here hands a key
	 * to exactly one frame.
	 */
	protected void paint(Graphics g) {
		MenuScreen current = menu;
		if (current != null) {
			current.render(g);
		} else {
			scene.render(g);
		}
		keysPressed = 0;
	}

	private static int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM1 + 8);
		}
		if (keyCode == KEY_NUM0) {
			return 1 << 17;
		}
		if (keyCode < 0 && keyCode >= -ARROW_BITS.length) {
			return 1 << ARROW_BITS[-keyCode - 1];
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		keys |= keyBit(keyCode);
		keysPressed |= keyBit(keyCode);
	}

	protected void keyReleased(int keyCode) {
		keys &= ~keyBit(keyCode);
	}

	/**
	 * Loads GameScene.sprites and repaints after each image, so the loading bar advances.
	 */
	public void loadImages() {
		for (int i = 0; i < GameScene.sprites.length; i++) {
			GameScene.sprites[i] = GameScene.loadImage(i + ".png");
			GameScene.loadProgress = (byte) i;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Shows the w x h frame at (srcX, srcY) of img at (x, y). The clip stays set.
	 */
	public static void drawSprite(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, 0);
	}

	public static void drawOutlinedString(Graphics g, int r, int gr, int b, String text,
			int r2, int g2, int b2, int x, int y, int anchor, Font font) {
		g.setFont(font);
		g.setColor(r2, g2, b2);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				g.drawString(text, x + dx, y + dy, anchor);
			}
		}
		g.setColor(r, gr, b);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * A random int from lo to hi, both included.
	 */
	public static int randomInt(int lo, int hi) {
		return lo + random.nextInt(hi - lo + 1);
	}

	/**
	 * Writes the high-score table and muted as one record.
	 */
	public static void saveRecords() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(muted);
			for (int i = 0; i < names.length; i++) {
				out.writeUTF(names[i]);
				out.writeInt(levels[i]);
				out.writeInt(extras[i]);
				out.writeLong(scores[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads back what saveRecords wrote; without a record the default table stays.
	 */
	private static void loadRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				muted = in.readBoolean();
				for (int i = 0; i < names.length; i++) {
					names[i] = in.readUTF();
					levels[i] = in.readInt();
					extras[i] = in.readInt();
					scores[i] = in.readLong();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
