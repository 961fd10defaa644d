/*
 * Runs one play session of a 128x128 shooting game as a state machine held in the static
 * sceneState, advanced by each call to render: a loading bar, level setup, the play screen, stage
 * results, help, name entry and a message screen. During play a frame draws the tile background
 * that loadTiles painted, then spawnWaves adds scenery, bosses and timed enemies into the slot
 * table, drawSprites resolves hits through onSpriteEvent, moves sprites through updateSprite,
 * draws them and settles score popups, and drawPlayer, drawBombBlast and drawHud follow. Key state
 * is read from GameCanvas.keys and GameCanvas.keysPressed, and static flags such as paused,
 * running, sceneState, frameCounter and spawnMask are shared with GameCanvas and MenuScreen.
 * loadLevel must run before any play frame, because it allocates the slot rows and the player that
 * the later steps dereference.
 */
package ella;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {

    // ===== Configuration / State =====
    private GameCanvas canvas = null;
    public static boolean ready = false;
    /**
     * While true, spawnWaves and drawSprites return at once and the play state draws the pause
     * menu instead of the player. render sets it from one key mask at the end of every frame, and
     * the pause menu clears it.
     */
    public static boolean paused = false;
    /**
     * The constructor sets running, and this class clears it to end the session: after the last
     * stage's result, from the message screen, when name entry is done, or from the pause menu's
     * fourth entry.
     */
    public static boolean running = false;
    public static boolean loaded = false;
    /**
     * Set by the constructor only when sound is not muted.
     */
    public static boolean musicPending = false;
    /**
     * When true, the player and every drawn sprite also get a red rectangle showing their
     * half-size collision box around posX, posY.
     */
    public static boolean showBounds = false;
    /**
     * Screen state read by render: 1 builds the level, 2 plays, 3 shows the message screen, 4 the
     * loading bar, 5 stage results, 6 help, 7 name entry. Any other value draws nothing.
     */
    public static byte sceneState = 0;
    /**
     * 128x128 off-screen image. loadTiles paints the whole stage map into it once, and every play
     * frame copies it to the screen as the background before sprites are drawn.
     */
    private static Image buffer = null;
    /**
     * message and level are only shown by state 3; this class never assigns them.
     */
    private static String message = null;
    private static byte level = 0;

    // Tile map parameters
    private short tileWidth;
    /**
     * Tile cells are 12x12 pixels; mapWidth and mapRows come from the map file header and
     * tilesPerRow is the number of tile columns in the tile sheet, 11.
     */
    private short tileHeight;
    private short mapWidth;
    private short mapRows;
    private short tilesPerRow;

    // Gameplay state
    private boolean spawnsBuilt = false;
    /**
     * attackQueued is set by fire and keeps the player in attack frames 2 and 3; while it is set
     * drawSprites tests the player against sprites for a hit, and hitThisFrame lets only the first
     * overlapping sprite in a frame be hit.
     */
    private boolean attackQueued = false;
    private boolean hitThisFrame = false;
    /**
     * bombActive stays true while cooldown counts down from 20 after a bomb, so blasts are drawn
     * and drawSprites hits every sprite once when cooldown reaches 18.
     */
    private boolean bombActive = false;
    /**
     * False after each loadLevel until the first key press; until then spawning, movement and hit
     * tests do not run and a start prompt is shown.
     */
    public boolean started = false;
    /**
     * flashing is set when an enemy fires; drawSprites then fills the screen for three frames and
     * takes one health point, with flashCount counting those frames.
     */
    private boolean flashing = false;
    private byte flashCount = 0;
    /**
     * Stage index 0 to 3. It picks the scenery, spawns, boss and end rule, and with loadLevel also
     * picks the tile map and image set.
     */
    private byte stage = 0;
    /**
     * 0 is normal fire with 6 rounds; 1 is power mode, which uses the 24x24 player sheet,
     * auto-fires while the key is held and reloads to 12 rounds.
     */
    private byte powerMode = 0;
    private byte ammo = 0;
    /**
     * Power mode budget: each power shot takes 3 from it and power mode ends once it goes below 0.
     * From 200 that is the 67th shot, where it reaches -1.
     */
    private short powerTimer = 0;
    private byte bombs = 0;
    private byte health = 0;
    /**
     * Carried across stages and retries, since loadLevel does not reset it; the popup pass resets
     * it to 0 whenever it leaves 0..999999, which keeps it within the six HUD digits.
     */
    private long score = 0;
    /**
     * Decremented once per render while positive. It is shared by the bomb blast, which sets it to
     * 20, and by behaviour-8 hits, which set it to 10 and ignore further hits while it is
     * positive.
     */
    private short cooldown = 0;

    // Stats
    private short kills = 0;
    /**
     * missedKills counts hits on behaviour-14 sprites; spawnCount counts the spawned enemies that
     * make up the kill rate on the results screen, so scenery, popups and pickups are not counted.
     */
    private short missedKills = 0;
    private short spawnCount = 0;

    // Sprite matrix
    private Body[][] slots = new Body[16][];
    /**
     * slots holds 16 rows of sprites, each row indexed by a sprite's kind and given 8 entries by
     * loadLevel; rows are drawn in ascending order, so a higher row appears in front. slotCounts
     * holds the number of live entries per row, which lets the loops stop once every live sprite
     * in a row has been visited.
     */
    private byte[] slotCounts = new byte[slots.length];
    private Body player = null;
    /**
     * The boss created most recently; the play screen draws its hitsLeft as pips.
     */
    private Body boss = null;

    // Menu selection
    private static int menuIndex;

    /**
     * Shared images filled elsewhere. Indices used here include 3 for the ammo icon, 4 for blasts,
     * 5 and 6 for the two player sheets, 16 for the bomb icon, 23 for the 8x8 digit strip and 25
     * for the health icon.
     */
    public static Image[] sprites = new Image[27];
    /**
     * Drives the loading bar width in state 4: (loadProgress + 1) * 4 pixels.
     */
    public static byte loadProgress = 0;

    /**
     * Five stage images, reached by sprites whose image is 80 or more; loadLevel replaces the
     * array for each stage and loadImages fills the slots named in imageLayout.
     */
    public Image[] bigImages = null;

    /**
     * The three letters edited on the name entry screen; recordScore seeds them from the high
     * score table.
     */
    public char[] initials = new char[3];
    public byte initialIndex = 0;
    /**
     * Counts frames on the name entry screen; the letter under the cursor is hidden while
     * blinkTimer % 8 is 4 to 7, so it blinks at four frames on, four off.
     */
    public byte blinkTimer = 0;
    /**
     * High score row taken by the last recordScore call, or -1 when the score did not place; state
     * 7 writes the initials into that row.
     */
    public static byte rank = -1;
    /**
     * Bit set of occupied spawn spots, cleared by loadLevel. Stage 2 uses bits 0 and 1 for its two
     * big walkers; stage 0 after the boss phase uses one bit per shooter position.
     */
    public static int spawnMask = 0;

    // Sound
    private Sound[] sounds = null;
    private byte[][] soundData = null;
    private byte soundFlag = 0;

    /**
     * Score and stage are reset only here, so they survive loadLevel; the sounds are built once
     * per scene.
     */
    public GameScene(GameCanvas owner) {
        this.canvas = owner;
        running = true;
        ready = false;
        paused = false;
        buffer = Image.createImage(128, 128);
        stage = 0;
        score = 0;
        loadSounds();
        if (!GameCanvas.muted) {
            musicPending = true;
        }
    }

    /**
     * sceneState is 4 while canvas.loadImages runs, the state render uses for the loading bar;
     * afterwards state 1 makes the next render call build the level.
     */
    public void startGame() {
        sceneState = 4;
        loadProgress = 0;
        canvas.loadImages();
        sceneState = 1;
    }

    /**
     * Resets everything for one stage but keeps score and stage. phase must be 0 to 3 because
     * loadImages indexes imageLayout with it directly. Between the first loop and the last, every
     * row is null, so nothing may touch slots until loadLevel returns.
     */
    private void loadLevel(int phase) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
            slotCounts[i] = 0;
        }
        player = null;
        bigImages = null;
        // The old rows, player and stage images are released before the garbage collector runs, so
        // the next stage's tiles and images are loaded with that memory free.
        System.gc();
        kills = 0;
        missedKills = 0;
        spawnCount = 0;
        powerMode = 0;
        // Six rounds matches what reloadAmmo gives in normal mode.
        ammo = 6;
        spawnMask = 0;
        bossSpawned = false;
        finished = false;
        spawnsBuilt = false;
        started = false;
        // loadTiles paints the new map into the static background image before the stage images
        // are loaded.
        loadTiles(phase % 4);
        bigImages = new Image[5];
        loadImages(phase);
        health = 10;
        bombs = 3;
        player = new Body(54, 75, 23, 21);
        // With halfWidth and halfHeight 2 the player's bounds rectangle drawn in showBounds mode
        // is 4x4 around posX, posY.
        player.halfWidth = 2;
        player.halfHeight = 2;
        player.speedX = 0;
        player.accelY = 5;
        player.maxSpeed = 25;
        // Every row gets 8 entries; addSprite silently drops a sprite when its row is full, so at
        // most 8 sprites of one kind exist at a time.
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Body[8];
        }
    }

    /**
     * Reads the stage images named by imageLayout[phase] out of /p2.bin, where images lie back to
     * back with the byte lengths in sizes. Each pair is {file image index, bigImages slot}, and
     * the pairs must be in ascending file order because the stream only moves forward. Example for
     * phase 1, {0,3},{1,4},{5,0},{6,1}: image 0 goes to slot 3, image 1 to slot 4, then 417 + 1290
     * + 1205 bytes for images 2 to 4 are skipped and images 5 and 6 go to slots 0 and 1.
     */
    private void loadImages(int phase) {
        short[] sizes = {532, 877, 417, 1290, 1205, 1186, 600, 797, 527, 553, 564, 1125};
        try {
            InputStream in = this.getClass().getResourceAsStream("/p2.bin");
            int skipped = 0;
            for (int i = 0; i < imageLayout[phase].length; i++) {
                byte index = imageLayout[phase][i][0];
                // skipped is the index of the next image at the stream position; this loop skips
                // whole images until it reaches the wanted one.
                for (; skipped < index; skipped++) {
                    in.skip(sizes[skipped]);
                }
                byte[] buffer = new byte[sizes[index]];
                in.read(buffer);
                bigImages[imageLayout[phase][i][1]] = Image.createImage(buffer, 0, buffer.length);
                // Counts the image just read, so the next skip starts from the image after it.
                skipped++;
            }
            in.close();
        } catch (Exception ex) {
            // Any failure stops the loop, so the remaining slots of bigImages stay null.
            ex.printStackTrace();
        }
        System.gc();
    }

    private void addSprite(int type, Body sprite) {
        int i = 0;
        while (i < this.slots[type].length && this.slots[type][i] != null) {
            i++;
        }
        // i equals the row length only when every entry is taken; the sprite is then dropped and
        // its slot and kind fields are left as they were.
        if (i == this.slots[type].length) {
            return;
        }
        this.slots[type][i] = sprite;
        // The slot index is kept in slot so removeSprite can clear the entry without searching.
        sprite.slot = (short) i;
        sprite.kind = (byte) type;
        slotCounts[sprite.kind]++;
    }

    /**
     * Expects a sprite that is currently in its row, with kind and slot set by addSprite; the
     * count is decremented without any check.
     */
    private void removeSprite(Body sprite) {
        this.slotCounts[sprite.kind]--;
        this.slots[sprite.kind][sprite.slot] = null;
    }

    /**
     * Paths are taken from the resource root by prefixing a slash; a missing or unreadable image
     * gives null rather than an exception.
     */
    public static Image loadImage(String path) {
        Image result = null;
        try {
            result = Image.createImage("/" + path);
        } catch (IOException e) {
            result = null;
        }
        return result;
    }

    /**
     * Reads a signed big-endian 16-bit value. The low byte is masked with 255 so its sign does not
     * spread into the high bits. Example: bytes 0x01 and 0xF4 give 256 | 244 = 500.
     */
    public static short readShort(InputStream in) throws IOException {
        byte[] buffer = new byte[2];
        in.read(buffer);
        return (short) (buffer[0] << 8 | buffer[1] & 255);
    }

    /**
     * Returns the single byte read, sign-extended into a short, so bytes 128 to 255 come back as
     * -128 to -1.
     */
    public static short readByte(InputStream in) throws IOException {
        byte[] buffer = new byte[1];
        in.read(buffer);
        return buffer[0];
    }

    /**
     * Draws ammo icons, the six-digit score, the health counter with its icon and the bomb counter
     * with its icon; health and bombs are clamped at 0 first.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, 128, 37);
        // One ammo icon per round, placed 3 pixels apart starting at x 3.
        for (int i = 0; i < this.ammo; i++) {
            g.drawImage(sprites[3], (i + 1) * 3, 2, 0);
        }
        // The clamps stop the digit arithmetic below from producing negative cell offsets in the
        // digit strip.
        if (this.health < 0) {
            this.health = 0;
        }
        if (this.bombs < 0) {
            this.bombs = 0;
        }
        // Splits score into six decimal digits, each drawn from the 8-pixel cells of the digit
        // strip at x digit * 8. Example: 12345 gives 0,1,2,3,4,5.
        byte[] digits = new byte[6];
        digits[0] = (byte) (score / 100000L);
        digits[1] = (byte) (score % 100000L / 10000L);
        digits[2] = (byte) (score % 10000L / 1000L);
        digits[3] = (byte) (score % 1000L / 100L);
        digits[4] = (byte) (score % 100L / 10L);
        digits[5] = (byte) (score % 10L);
        int i = 0;
        while (i < digits.length) {
            GameCanvas.drawSprite(g, sprites[23], 43 + i * 8, 2, 0, digits[i] * 8, 8, 8);
            i++;
        }
        GameCanvas.drawSprite(g, sprites[25], 94, 0, 0, 0, 16, 16);
        // Health and bombs use two digits, so a value of 100 or more shows only its last two
        // digits; 105 shows 05.
        digits[0] = (byte) (health % 100 / 10);
        digits[1] = (byte) (health % 10);
        int i1 = 0;
        while (i1 < 2) {
            GameCanvas.drawSprite(g, sprites[23], 110 + i1 * 8, 2, 0, digits[i1] * 8, 8, 8);
            i1++;
        }
        GameCanvas.drawSprite(g, sprites[16], 0, 112, 0, 0, 16, 16);
        digits[0] = (byte) (bombs % 100 / 10);
        digits[1] = (byte) (bombs % 10);
        int i2 = 0;
        while (i2 < 2) {
            GameCanvas.drawSprite(g, sprites[23], 16 + i2 * 8, 116, 0, digits[i2] * 8, 8, 8);
            i2++;
        }
    }

    /**
     * Paints one world's map into the static background. The tile sheet for world is read from
     * /t.bin by skipping the earlier sheets by their sizes, and the map from /m.bin, whose earlier
     * worlds are skipped as 125 bytes each. Each map byte minus 1 is a tile index in an 11-column
     * sheet of 12x12 tiles. Example: byte 15 gives tile 14, read from column 3 and row 1 of the
     * sheet, so x 36 and y 12.
     */
    private void loadTiles(int world) {
        Image layer = null;
        // This Graphics belongs to the static background image; the byte array declared below
        // reuses the name buffer and hides the field for the rest of the method.
        Graphics gc = buffer.getGraphics();
        short[] sizes = {2068, 3990, 2562, 2206};
        InputStream in = this.getClass().getResourceAsStream("/t.bin");
        byte[] buffer = new byte[sizes[world]];
        try {
            int j = 0;
            while (j < world) {
                in.skip(sizes[j]);
                j++;
            }
            in.read(buffer);
            layer = Image.createImage(buffer, 0, buffer.length);
            in.close();
            buffer = null;
        } catch (IOException e) {
        }
        in = this.getClass().getResourceAsStream("/m.bin");
        this.tileWidth = 12;
        this.tileHeight = 12;
        try {
            in.skip(125 * world);
            this.mapWidth = readShort(in);
            this.mapRows = readShort(in);
            this.tilesPerRow = 11;
            // Tiles are stored row by row, mapWidth bytes per row, and cursor walks them in that
            // order.
            byte[] tiles = new byte[mapRows * mapWidth];
            in.read(tiles);
            int cursor = 0;
            int j = 0;
            while (j < this.mapRows) {
                int k = 0;
                while (k < this.mapWidth) {
                    gc.setClip(k * this.tileWidth, j * this.tileHeight, this.tileWidth, this.tileHeight);
                    // Map bytes are read as unsigned values 1 to 255 before the 1 is subtracted.
                    short tileId = (short) ((tiles[cursor] & 255) - 1);
                    int srcX = tileId % this.tilesPerRow * this.tileWidth;
                    int srcY = tileId / this.tilesPerRow * this.tileHeight;
                    // The clip limits drawing to one cell, and the whole sheet is drawn shifted by
                    // the tile's source position so only that tile lands in the cell.
                    gc.drawImage(layer, k * this.tileWidth - srcX, j * this.tileHeight - srcY, 0);
                    cursor++;
                    k++;
                }
                j++;
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        layer = null;
    }

    /**
     * Called once per frame; it advances the frame counter and cooldown, then draws and updates
     * the screen for the current sceneState and checks the pause key.
     */
    public void render(Graphics g) {
        // frameCounter is reset to 0 before it can overflow; the spawn timers and updatePeriod
        // checks all take it modulo a period.
        frameCounter++;
        if (frameCounter == Integer.MAX_VALUE) {
            frameCounter = 0;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        switch (sceneState) {
            // Loading screen. The bar is sprites.length * 4 = 108 pixels wide and starts at x 10;
            // it is full when loadProgress is 26.
            case 4: {
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xf0f0f0);
                g.drawString("载入中...", (128 - g.getFont().stringWidth("载入中...")) >> 1, 85, 0);
                g.setColor(0xffffff);
                int barWidth = sprites.length * 4;
                int x = (128 - barWidth) >> 1;
                g.drawRect(x - 1, 100, barWidth + 1, 7);
                g.setColor(0xf00000);
                g.fillRect(x, 101, (loadProgress + 1) * 4, 6);
            }
            break;
            // Builds the stage in one frame, drawing nothing, and moves straight to play.
            case 1: {
                loadLevel(this.stage);
                sceneState = 2;
                break;
            }
            case 2: {
                // A finished stage 3 blinks the completion text on alternate frames and waits for
                // one key mask; the score is then recorded and a placing score leads to name
                // entry, otherwise the session ends. Earlier stages move to the results screen,
                // whose key leads through state 1 to the next stage.
                if (finished) {
                    MenuScreen.drawChrome(g);
                    g.setClip(0, 0, 128, 128);
                    if (stage == 3) {
                        if (frameCounter % 2 == 0) {
                            g.setColor(0xffffff);
                            g.drawString("任务完成", (128 - g.getFont().stringWidth("任务完成")) >> 1, 60, 0);
                        }
                        if ((GameCanvas.keysPressed & 0x20L) != 0L) {
                            int rank = recordScore();
                            if (rank != -1) {
                                sceneState = 7;
                            } else {
                                running = false;
                            }
                        }
                    } else {
                        // The stage number wraps at 4, in step with the four tile maps and image
                        // layouts.
                        stage = (byte) ((stage + 1) % 4);
                        sceneState = 5;
                    }
                    return;
                }
                // Health at 0 shows the failure text; the same key records the score and either
                // opens name entry or rebuilds the same stage with the score kept.
                if (health <= 0) {
                    MenuScreen.drawChrome(g);
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0xffffff);
                    if (frameCounter % 2 == 0) {
                        g.drawString("任务失败", (128 - g.getFont().stringWidth("任务失败")) >> 1, 60, 0);
                    }
                    if ((GameCanvas.keysPressed & 0x20L) != 0L) {
                        int rank = recordScore();
                        if (rank != -1) {
                            sceneState = 7;
                        } else {
                            sceneState = 1;
                        }
                    }
                    return;
                }
                // Play frame order: background, spawns, sprite update and draw, then the player,
                // the bomb blast, the HUD and the boss pips.
                g.setClip(0, 0, 128, 128);
                g.drawImage(buffer, 0, 0, 0);
                spawnWaves();
                drawSprites(g);
                // Until the first key press only scenery is drawn with the start prompt. Setting
                // frameCounter to -1 makes the increment at the next render give 0, so every spawn
                // timer starts from a known phase.
                if (!started) {
                    if (GameCanvas.keysPressed != 0) {
                        started = true;
                        frameCounter = -1;
                    } else {
                        g.setClip(0, 0, 128, 128);
                        g.setColor(0xffffff);
                        g.drawString("按任意键开始", 64, 50, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // Pausing returns before the HUD; spawnWaves and drawSprites already returned
                    // early, so the menu appears over the background only.
                    if (paused) {
                        drawPauseMenu(g);
                        return;
                    }
                    drawPlayer(g);
                    g.setClip(0, 0, 128, 128);
                    drawBombBlast(g);
                }
                g.setClip(0, 0, 128, 37);
                drawHud(g);
                // In normal mode an empty magazine blinks the reload text between red and yellow
                // on alternate frames until the fire key reloads.
                if (powerMode == 0 && ammo <= 0) {
                    if (frameCounter % 2 == 0) {
                        GameCanvas.drawOutlinedString(g, 255, 0, 0, "装弹", 255, 255, 255, 64, 60, Graphics.HCENTER | Graphics.TOP, g.getFont());
                    } else {
                        GameCanvas.drawOutlinedString(g, 255, 255, 0, "装弹", 255, 255, 255, 64, 60, Graphics.HCENTER | Graphics.TOP, g.getFont());
                    }
                }
                g.setClip(0, 0, 128, 128);
                // Stage 0 sets bossSpawned without creating a boss, so the pips are drawn only for
                // stages 1 to 3.
                if (stage != 0 && bossSpawned) {
                    // The boss's remaining hits are drawn as pips 4 pixels apart, 30 per row.
                    // Example hitsLeft 45: 30 pips on the row at y 120 and 15 on the row
                    // above at y 112.
                    if (boss.hitsLeft > 30) {
                        int i = 0;
                        while (i < 30) {
                            g.setColor(0xffffff);
                            g.drawRect(3 + 4 * i, 120, 3, 5);
                            g.setColor(0xff0000);
                            g.fillRect(3 + 4 * i + 1, 121, 2, 4);
                            i++;
                        }
                        int j = 0;
                        while (j < boss.hitsLeft - 30) {
                            g.setColor(0xffffff);
                            g.drawRect(3 + 4 * j, 112, 3, 5);
                            g.setColor(0xff0000);
                            g.fillRect(3 + 4 * j + 1, 113, 2, 4);
                            j++;
                        }
                    } else {
                        int k = 0;
                        while (k < boss.hitsLeft) {
                            g.setColor(0xffffff);
                            g.drawRect(3 + 4 * k, 120, 3, 5);
                            g.setColor(0xff0000);
                            g.fillRect(3 + 4 * k + 1, 121, 2, 4);
                            k++;
                        }
                    }
                }
            }
            break;
            // A screen showing level and message until any key is pressed.
            case 3: {
                g.setClip(0, 0, 128, 128);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 128);
                g.drawString(String.valueOf(level), 5, 20, 0);
                g.drawString(message, 5, 50, 0);
                if (GameCanvas.keysPressed != 0) {
                    running = false;
                }
            }
            break;
            default:
                break;
            // Results screen: lines start at y 5 with 18 pixels between them, labels at x 16 and
            // values right-aligned 16 pixels from the right edge.
            case 5: {
                MenuScreen.drawChrome(g);
                g.setClip(0, 0, 128, 128);
                int y = 5;
                int lineHeight = 18;
                int leftMargin = 16;
                g.setColor(0xf0f0f0);
                g.drawString("任务完成", (128 - g.getFont().stringWidth("任务完成")) / 2, y, 0);
                y = y + 24;
                g.drawString("杀敌数:", leftMargin, y, 0);
                g.drawString("" + kills, 128 - leftMargin - g.getFont().stringWidth("" + kills), y, 0);
                y = y + lineHeight;
                g.drawString("误杀数:", leftMargin, y, 0);
                g.drawString("" + missedKills, 128 - leftMargin - g.getFont().stringWidth("" + missedKills), y, 0);
                y = y + lineHeight;
                // The kill rate line is shown only when something was spawned.
                if (spawnCount > 0) {
                    g.drawString("杀伤率:", leftMargin, y, 0);
                    String rateText = spawnCount == 0 ? "0%" : (kills * 100 / spawnCount) + "%";
                    g.drawString(rateText, 128 - leftMargin - g.getFont().stringWidth(rateText), y, 0);
                    y = y + lineHeight;
                }
                g.drawString("总分数:", leftMargin, y, 0);
                g.drawString("" + score, 128 - leftMargin - g.getFont().stringWidth("" + score), y, 0);
                y = y + lineHeight;
                g.drawString("评  价:", leftMargin, y, 0);
                int grade;
                // A stage with no spawns is counted as one spawn here, which avoids division by
                // zero; the field keeps the value until loadLevel resets it.
                if (spawnCount == 0) {
                    spawnCount = 1;
                }
                // Grade from the integer rate kills * 100 / spawnCount: S needs above 98 with no
                // missed kills, A above 98, B above 90, C above 80, D otherwise. Example: 45 kills
                // of 50 gives 90, which is not above 90, so C.
                if (missedKills <= 0 && kills * 100 / spawnCount > 98) {
                    grade = 0;
                } else if (kills * 100 / spawnCount > 98) {
                    grade = 1;
                } else if (kills * 100 / spawnCount > 90) {
                    grade = 2;
                } else if (kills * 100 / spawnCount > 80) {
                    grade = 3;
                } else {
                    grade = 4;
                }
                String gradeText = new String[]{"S", "A", "B", "C", "D"}[grade];
                g.setColor(0xf0f000);
                g.drawString(gradeText, 128 - leftMargin - g.getFont().stringWidth(gradeText), y, 0);
                // Any key in this mask starts the next stage through state 1, which calls
                // loadLevel.
                if ((GameCanvas.keysPressed & 0x100030) != 0) {
                    sceneState = 1;
                }
            }
            break;
            case 6: {
                MenuScreen.drawChrome(g);
                MenuScreen.drawHelp(g, 1);
            }
            break;
            // Name entry for the high score row in rank. The letter row sits at y 16 * 5 + 3 + 18
            // = 101, framed by asterisks, with each letter 8 pixels apart from x 46.
            case 7: {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                int top = 3;
                int fontHeight = 16;
                int lineY = fontHeight * 5 + top + 18;
                int baseY = top;
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0xffffff);
                g.drawString("恭喜", (128 - g.getFont().stringWidth("恭喜")) / 2, baseY, 0);
                baseY = baseY + fontHeight;
                g.drawString("进入排行榜第", (128 - g.getFont().stringWidth("进入排行榜第")) / 2, baseY, 0);
                baseY = baseY + fontHeight;
                String rankText = "" + (rank + 1);
                g.drawString(rankText, (128 - g.getFont().stringWidth(rankText)) / 2, baseY, 0);
                baseY = baseY + fontHeight;
                g.drawString("位 !", (128 - g.getFont().stringWidth("位 !")) / 2, baseY, 0);
                baseY = baseY + fontHeight;
                baseY = baseY + 20;
                g.drawString("名字缩写:", (128 - g.getFont().stringWidth("名字缩写:")) / 2, lineY - 18, 0);
                int startX = 30;
                g.drawString("* ", startX, lineY, 0);
                g.drawString(" ", startX + 8, lineY, 0);
                startX = startX + 16;
                int i = 0;
                // Built each frame from initials so each letter can be drawn on its own.
                String inputName = new String(initials, 0, initials.length);
                while (i < 3) {
                    if (!(i == initialIndex && (blinkTimer % 8) >= 4)) {
                        g.drawString(inputName.substring(i, i + 1), startX, lineY, 0);
                    }
                    startX += 8;
                    i++;
                }
                g.drawString(" ", startX, lineY, 0);
                g.drawString("*", startX + 8, lineY, 0);
                // One key mask moves the cursor back, one moves it forward up to the third letter,
                // and two others step the letter up or down, wrapping between A and Z. Any other
                // key moves forward, and moving past the third letter saves the records, selects
                // the score view in MenuScreen and ends the session.
                if ((GameCanvas.keysPressed & 0x804L) != 0L) {
                    if (initialIndex > 0) {
                        initialIndex--;
                    }
                } else if ((GameCanvas.keysPressed & 0x2008L) != 0L && initialIndex < 2) {
                    initialIndex++;
                } else if ((GameCanvas.keysPressed & 0x201L) != 0L) {
                    if (initials[initialIndex] == 'Z') {
                        initials[initialIndex] = 'A';
                    } else {
                        initials[initialIndex] = (char) (initials[initialIndex] + 1);
                    }
                } else if ((GameCanvas.keysPressed & 0x8002L) != 0L) {
                    if (initials[initialIndex] == 'A') {
                        initials[initialIndex] = 'Z';
                    } else {
                        initials[initialIndex] = (char) (initials[initialIndex] - 1);
                    }
                } else if (GameCanvas.keysPressed != 0) {
                    initialIndex++;
                    if (initialIndex == 3) {
                        GameCanvas.saveRecords();
                        MenuScreen.currentState = MenuScreen.STATE_SCORES;
                        running = false;
                    }
                }
                // The row is rewritten every frame; the confirming key does not change the
                // letters, so the record saved in that frame already holds the final initials.
                GameCanvas.names[rank] = new String(initials);
                // blinkTimer is a byte; resetting it at 127 keeps the increment from overflowing.
                if (blinkTimer >= 127) {
                    blinkTimer = 0;
                }
                blinkTimer++;
            }
            break;
        }
        // Checked after every state, so this key mask sets paused on any screen, not just during
        // play.
        if ((GameCanvas.keysPressed & 0x10L) != 0L) {
            paused = true;
        }
    }

    /**
     * A fire press with an empty magazine reloads instead of shooting, so reloading costs one
     * press. Otherwise a round is spent and the attack animation starts, which makes drawSprites
     * test for a hit.
     */
    private void fire() {
        if (ammo == 0) {
            reloadAmmo();
        } else {
            if (!GameCanvas.muted) {
                playSound(0);
            }

            // A power shot costs 3 rounds. Example: 12 rounds give four shots.
            if (powerMode == 1) {
                ammo -= 3;
                powerTimer -= 3;
                if (powerTimer < 0) {
                    powerMode = 0;
                }
            } else {
                ammo--;
            }

            // The clamp matters in power mode, where a shot can take ammo from 1 or 2 below 0.
            if (ammo < 0) {
                ammo = 0;
            }

            // Frame 2 is the first attack frame; drawPlayer then alternates 2 and 3 while
            // attackQueued is set.
            player.frame = 2;
            attackQueued = true;
        }
    }

    /**
     * Magazine size depends on the mode: 12 rounds in power mode, 6 otherwise.
     */
    void reloadAmmo() {
        if (powerMode == 1) {
            ammo = 12;
        } else {
            ammo = 6;
        }
    }

    void triggerBomb() {
        if (this.bombs > 0) {
        }

    }

    /**
     * A new press of this key mask with bombs left starts a blast: cooldown 20, one bomb spent.
     * render lowers cooldown before drawSprites runs, so the hit-everything frame, cooldown 18,
     * comes two frames after the press. Blasts are drawn each frame while cooldown stays positive,
     * and the flag is cleared on the first frame it reads 0.
     */
    private void drawBombBlast(Graphics g) {
        if ((GameCanvas.keysPressed & 0x20000L) != 0L && bombs > 0) {
            bombActive = true;
            cooldown = 20;
            triggerBomb();
            bombs--;
        }
        if (bombActive) {
            if (cooldown > 0) {
                int iter = 0;
                while (iter < 3) {
                    // Three blasts per frame at random screen positions, each using a random
                    // 25-pixel frame of the blast sheet.
                    GameCanvas.drawSprite(g, sprites[4],
                            GameCanvas.randomInt(0, 128),
                            GameCanvas.randomInt(0, 128),
                            25 * GameCanvas.randomInt(0, 3), 0, 25, 25);
                    iter++;
                }
            } else {
                bombActive = false;
            }
        }
    }

    private void drawPlayer(Graphics g) {
        if (!started) {
            return;
        }

        // accelY is the step added to the speed per frame, and maxSpeed the cap. With accelY 5
        // and cap 25 the speed runs 5, 10 ... 30, since the cap is checked before the add.
        if ((GameCanvas.keys & 0x4904) != 0) {
            // moveX holds only the speed and stays positive for both directions; the sign comes
            // from the translate call.
            if (player.moveX <= player.maxSpeed) {
                player.moveX += player.accelY;
            }

            // Reaching the left edge zeroes the speed instead of moving, so the next press starts
            // slow again. The other three edges work the same way, against 0 on the top and 128 on
            // the right and bottom.
            if (player.posX - player.moveX > 0) {
                player.translate(-player.moveX, 0);
            } else {
                player.moveX = 0;
            }
        } else if ((GameCanvas.keys & 0x12408) != 0) {
            if (player.moveX <= player.maxSpeed) {
                player.moveX += player.accelY;
            }

            if (player.posX + player.moveX < 128) {
                player.translate(player.moveX, 0);
            } else {
                player.moveX = 0;
            }
        } else {
            player.moveX = 0;
        }

        // The vertical axis has its own speed in moveY but shares accelY and maxSpeed with the
        // horizontal one.
        if ((GameCanvas.keys & 0x701) != 0) {
            if (player.moveY <= player.maxSpeed) {
                player.moveY += player.accelY;
            }

            if (player.posY - player.moveY > 0) {
                player.translate(0, -player.moveY);
            } else {
                player.moveY = 0;
            }
        } else if ((GameCanvas.keys & 0x1c002) != 0) {
            if (player.moveY <= player.maxSpeed) {
                player.moveY += player.accelY;
            }

            if (player.posY + player.moveY < 128) {
                player.translate(0, player.moveY);
            } else {
                player.moveY = 0;
            }
        } else {
            player.moveY = 0;
        }

        // frame is the animation frame: 0/1 idle, 2/3 attack. In normal mode the attack ends once
        // frame 3 is shown; in power mode it runs while the fire key is held.
        if (attackQueued) {
            player.frame = (byte) (2 + (player.frame + 1) % 2);
            if (powerMode == 0 && player.frame == 3) {
                attackQueued = false;
            }
        } else {
            player.frame = (byte) ((player.frame + 1) % 2);
        }

        // In power mode fire is called every frame the key is held, which gives auto-fire, and
        // releasing the key ends the attack. In normal mode only a new press fires, and only after
        // the previous attack animation has ended.
        if (powerMode > 0) {
            if ((GameCanvas.keys & 0x101000) != 0) {
                fire();
            } else {
                attackQueued = false;
            }
        } else if ((GameCanvas.keysPressed & 0x101000) != 0 && !attackQueued) {
            fire();
        }

        // Normal mode draws 23x21 frames from sheet 5 and power mode 24x24 frames from sheet 6, in
        // each case at x frame * width.
        if (powerMode == 0) {
            player.srcX = (short) (player.frame * 23);
            GameCanvas.drawSprite(g, sprites[5], player.screenX, player.screenY, player.srcX, 0, 23, 21);
        } else if (powerMode == 1) {
            player.srcX = (short) (player.frame * 24);
            GameCanvas.drawSprite(g, sprites[6], player.screenX, player.screenY, player.srcX, 0, 24, 24);
        }

        // The bounds rectangle is drawn around posX, posY, while the sprite itself is drawn at
        // screenX, screenY.
        if (showBounds) {
            g.setColor(0xff0000);
            g.drawRect(player.posX - player.halfWidth, player.posY - player.halfHeight, 2 * player.halfWidth, 2 * player.halfHeight);
        }

    }

    /**
     * spawnPhaseA and spawnPhaseB are set per stage when the scenery is built and cleared when
     * covers are destroyed; while set they allow some walker spawns, and both must be clear for
     * some boss checks.
     */
    private boolean spawnPhaseA = true;
    private boolean spawnPhaseB = true;
    private boolean spawnPhaseC = true;
    /**
     * bossSpawned makes each stage's boss check run once; on stage 0 it also switches the shooter
     * spawns to the numbered positions. finished ends the stage on the next render.
     */
    private boolean bossSpawned = false;
    private boolean finished = false;

    /**
     * Adds scenery once per stage: covers (behaviour 0) in row 4, barriers (behaviour 2) in row
     * 12. Each frame after that, it spawns enemies on frameCounter timers, each also gated by a
     * random draw.
     */
    private void spawnWaves() {
        // A paused game gets neither scenery nor spawns, and the frame timers below do not fire
        // either.
        if (paused) {
            return;
        }

        // Scenery is built once per stage; loadLevel clears spawnsBuilt. Covers use images 80 and
        // 81 and the barriers image 83, which are the first, second and fourth slots of bigImages.
        if (!spawnsBuilt) {
            switch (stage) {
                case 0: {
                    spawnPhaseA = true;
                    spawnPhaseB = true;
                    spawnPhaseC = true;
                    Body coverA = new Body(83, 88, 49, 102);
                    coverA.image = 80;
                    coverA.behaviour = 0;
                    addSprite(4, coverA);
                    Body coverB = new Body(0, 88, 55, 100);
                    coverB.image = 81;
                    coverB.behaviour = 0;
                    addSprite(4, coverB);
                    Body barrierA = new Body(2, 124, 22, 34);
                    barrierA.image = 83;
                    barrierA.behaviour = 2;
                    addSprite(12, barrierA);
                    Body barrierB = new Body(24, 124, 22, 34);
                    barrierB.image = 83;
                    barrierB.behaviour = 2;
                    addSprite(12, barrierB);
                    Body barrierC = new Body(100, 124, 22, 34);
                    barrierC.image = 83;
                    barrierC.behaviour = 2;
                    addSprite(12, barrierC);
                }
                break;
                case 1: {
                    spawnPhaseA = true;
                    spawnPhaseB = true;
                    spawnPhaseC = false;
                    Body coverA = new Body(86, 84, 47, 72);
                    coverA.image = 80;
                    coverA.behaviour = 0;
                    addSprite(4, coverA);
                    Body coverB = new Body(0, 81, 23, 70);
                    coverB.image = 81;
                    coverB.behaviour = 0;
                    addSprite(4, coverB);
                    Body barrierA = new Body(80, 124, 22, 34);
                    barrierA.image = 83;
                    barrierA.behaviour = 2;
                    addSprite(12, barrierA);
                }
                break;
                // Stage 2 covers get zero half sizes, and a third scenery piece, behaviour 1 with
                // image 82, goes into row 6, in front of the row-4 covers.
                case 2: {
                    spawnPhaseA = true;
                    spawnPhaseB = true;
                    spawnPhaseC = true;
                    Body coverA = new Body(0, 115, 48, 54);
                    coverA.image = 80;
                    coverA.halfHeight = 0;
                    coverA.halfWidth = 0;
                    coverA.behaviour = 0;
                    addSprite(4, coverA);
                    Body coverB = new Body(98, 115, 30, 60);
                    coverB.image = 81;
                    coverB.halfHeight = 0;
                    coverB.halfWidth = 0;
                    coverB.behaviour = 0;
                    addSprite(4, coverB);
                    Body coverC = new Body(0, 128, 132, 35);
                    coverC.image = 82;
                    coverC.behaviour = 1;
                    addSprite(6, coverC);
                    Body barrierA = new Body(80, 124, 22, 34);
                    barrierA.image = 83;
                    barrierA.behaviour = 2;
                    addSprite(12, barrierA);
                }
                break;
                case 3: {
                    spawnPhaseA = true;
                    spawnPhaseB = true;
                    spawnPhaseC = false;
                    Body coverA = new Body(47, 95, 83, 46);
                    coverA.image = 80;
                    coverA.behaviour = 0;
                    addSprite(4, coverA);
                    Body coverB = new Body(75, 49, 55, 42);
                    coverB.image = 81;
                    coverB.behaviour = 0;
                    addSprite(4, coverB);
                    Body barrierA = new Body(2, 124, 22, 34);
                    barrierA.image = 83;
                    barrierA.behaviour = 2;
                    addSprite(12, barrierA);
                    Body barrierB = new Body(24, 124, 22, 34);
                    barrierB.image = 83;
                    barrierB.behaviour = 2;
                    addSprite(12, barrierB);
                    Body barrierC = new Body(100, 124, 22, 34);
                    barrierC.image = 83;
                    barrierC.behaviour = 2;
                    addSprite(12, barrierC);
                }
                break;
                default:
                    break;
            }
            // Scenery is built before the started check, so it shows under the start prompt.
            spawnsBuilt = true;
        }

        // Enemy spawns and boss checks start only after the first key press.
        if (!started) {
            return;
        }

        // Stages 2 and 3 skip the shared boss check below
        bossCheck:
        do {
            // The do-while(false) gives the label a block to leave. Stages 2 and 3 jump out with
            // break bossCheck; stages 0 and 1 end the switch with a plain break and fall through
            // to the shared check below.
            if (!this.bossSpawned) {
                switch (stage) {
                    // Stage 0 ends its cover phase when both covers are gone and score passes
                    // 5000, or when score passes 8000. It marks every cover in row 4 dead, up to
                    // the first empty entry, and creates no boss; the shooters then spawn at
                    // numbered positions instead.
                    case 0:
                        if (!this.spawnPhaseA && !this.spawnPhaseB && this.score > 5000L || this.score > 8000L) {
                            this.bossSpawned = true;
                            int i = 0;
                            while (i < this.slots[4].length && this.slots[4][i] != null) {
                                this.slots[4][i].dead = true;
                                i++;
                            }
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        // Stage 2 expects its two covers in the first two entries of row 4, since
                        // it marks both dead without a null check; it then adds a behaviour-12
                        // boss with 30 hits.
                        if (this.score > 64000L) {
                            this.spawnPhaseA = false;
                            this.spawnPhaseB = false;
                            int i = 0;
                            while (i < 2) {
                                this.slots[4][i].dead = true;
                                i++;
                            }
                            boss = new Body(40, 0, 60, 23);
                            boss.image = 84;
                            boss.behaviour = 12;
                            boss.countdown = 30;
                            boss.countdownStart = 80;
                            boss.hitsLeft = 30;
                            boss.moveX = 1;
                            boss.moveY = 0;
                            addSprite(3, boss);
                            this.spawnCount++;
                            this.bossSpawned = true;
                        }
                        break bossCheck;
                    case 3:
                        // Stage 3 needs both covers destroyed and score above 100000, and then
                        // adds a behaviour-10 boss with 45 hits.
                        if (!this.spawnPhaseA && !this.spawnPhaseB && this.score > 100000L) {
                            this.bossSpawned = true;
                            this.spawnCount++;
                            boss = new Body(0, 80, 23, 22);
                            boss.image = 84;
                            boss.behaviour = 10;
                            boss.countdown = 30;
                            boss.countdownStart = 30;
                            boss.hitsLeft = 45;
                            boss.moveX = 2;
                            boss.moveY = 0;
                            addSprite(3, boss);
                        }
                        break bossCheck;
                    default:
                        break bossCheck;
                }

                // Shared check for stages 0 and 1: with both cover phases cleared and score above
                // 30000 it adds a behaviour-11 boss with 20 hits. Stage 0 reaches it in the same
                // frame as its own check.
                if (this.spawnPhaseA || this.spawnPhaseB || this.score <= 30000L) {
                    break;
                }
                boss = new Body(0, 35, 72, 29);
                boss.image = 84;
                boss.behaviour = 11;
                boss.countdown = 25;
                boss.countdownStart = 25;
                boss.hitsLeft = 20;
                boss.moveX = 1;
                boss.moveY = 0;
                addSprite(3, boss);
                this.spawnCount++;
                this.bossSpawned = true;
                break;
            }
        } while (false);

        // Timed spawns fire once per period at a fixed remainder of frameCounter and then pass a
        // random draw. These walkers enter from the right every 100 frames at remainder 2, into
        // row 10.
        if (frameCounter % 100 == 2 && GameCanvas.randomInt(0, 2) > 0) {
            Body enemyRight = new Body(120, 117, 30, 42);
            enemyRight.image = 7;
            enemyRight.behaviour = 4;
            enemyRight.countdown = 20;
            enemyRight.countdownStart = 20;
            enemyRight.moveX = -1;
            enemyRight.moveY = 0;
            enemyRight.updatePeriod = 2;
            addSprite(10, enemyRight);
            spawnCount++;
        }

        // Walkers from the left every 150 frames at remainder 50; updatePeriod 4 makes them update
        // at half the rate of the right-hand ones.
        if (frameCounter % 150 == 50 && GameCanvas.randomInt(0, 2) > 0) {
            Body enemyLeft = new Body(-10, 117, 30, 42);
            enemyLeft.image = 7;
            enemyLeft.behaviour = 4;
            enemyLeft.countdown = 25;
            enemyLeft.countdownStart = 25;
            enemyLeft.moveX = 1;
            enemyLeft.moveY = 0;
            enemyLeft.updatePeriod = 4;
            addSprite(10, enemyLeft);
            spawnCount++;
        }

        // A behaviour-8 sprite every 200 frames at remainder 10. It is not added to spawnCount,
        // and hitting it drops a pickup.
        if (frameCounter % 200 == 10 && GameCanvas.randomInt(0, 1) == 0) {
            Body cloudV = new Body(0, 128, 25, 16);
            cloudV.image = 11;
            cloudV.behaviour = 8;
            cloudV.moveX = 4;
            cloudV.moveY = 0;
            cloudV.updatePeriod = 2;
            addSprite(13, cloudV);
        }

        // Stage walkers use behaviour 5 on a 180-frame cycle at remainders 80, 30 and 120. Those
        // placed in row 3 are drawn before the row-4 covers, so the covers appear in front of
        // them.
        switch (stage) {
            case 0: {
                if (frameCounter % 180 == 80 && GameCanvas.randomInt(0, 1) == 0) {
                    Body mLeft = new Body(-10, 90, 21, 29);
                    mLeft.image = 9;
                    mLeft.behaviour = 5;
                    mLeft.countdown = 50;
                    mLeft.countdownStart = 50;
                    mLeft.moveX = 1;
                    mLeft.moveY = 0;
                    mLeft.updatePeriod = 5;
                    addSprite(8, mLeft);
                    spawnCount++;
                }
                // state -1 makes this walker drop 5 pixels when its posX is exactly 50, in
                // updateSprite.
                if (spawnPhaseA && frameCounter % 180 == 30 && GameCanvas.randomInt(0, 1) == 0) {
                    Body mA = new Body(20, 82, 21, 29);
                    mA.image = 9;
                    mA.behaviour = 5;
                    mA.countdown = 50;
                    mA.countdownStart = 50;
                    mA.moveX = 1;
                    mA.moveY = 0;
                    mA.state = -1;
                    mA.updatePeriod = 6;
                    addSprite(8, mA);
                    spawnCount++;
                }
                break;
            }
            case 1: {
                if (frameCounter % 180 == 80 && GameCanvas.randomInt(0, 1) == 0) {
                    Body mB = new Body(-10, 90, 21, 29);
                    mB.image = 9;
                    mB.behaviour = 5;
                    mB.countdown = 50;
                    mB.countdownStart = 50;
                    mB.moveX = 1;
                    mB.moveY = 0;
                    mB.updatePeriod = 5;
                    addSprite(8, mB);
                    spawnCount++;
                }
                if (spawnPhaseA && frameCounter % 180 == 30 && GameCanvas.randomInt(0, 1) == 0) {
                    Body mC = new Body(15, 66, 21, 29);
                    mC.image = 9;
                    mC.behaviour = 5;
                    mC.countdown = 50;
                    mC.countdownStart = 50;
                    mC.moveX = 1;
                    mC.moveY = 0;
                    mC.updatePeriod = 6;
                    addSprite(3, mC);
                    spawnCount++;
                }
                if (spawnPhaseB && frameCounter % 180 == 120 && GameCanvas.randomInt(0, 1) == 0) {
                    Body mD = new Body(90, 66, 21, 29);
                    mD.image = 9;
                    mD.behaviour = 5;
                    mD.countdown = 50;
                    mD.countdownStart = 50;
                    mD.moveX = -1;
                    mD.moveY = 0;
                    mD.updatePeriod = 8;
                    addSprite(3, mD);
                    spawnCount++;
                }
                break;
            }
            case 2: {
                // spawnMask bits 0 and 1 allow one of each of these two sprites at a time.
                // onSpriteEvent clears the bit as 1 << (state - 1), so state 1 pairs with bit 0
                // and state 2 with bit 1. The little walkers keep state 0 and hold no bit.
                if (frameCounter % 180 == 80 && GameCanvas.randomInt(0, 2) > 0 && (spawnMask & 1) == 0) {
                    spawnMask |= 1;
                    Body mBig = new Body(0, 80, 21, 29);
                    mBig.state = 1;
                    mBig.image = 9;
                    mBig.behaviour = 5;
                    mBig.countdown = 20;
                    mBig.countdownStart = 20;
                    mBig.updatePeriod = 5;
                    addSprite(8, mBig);
                    spawnCount++;
                }
                if (spawnPhaseA && frameCounter % 180 == 30 && GameCanvas.randomInt(0, 2) > 0) {
                    Body mLittleA = new Body(25, 75, 21, 29);
                    mLittleA.image = 9;
                    mLittleA.behaviour = 5;
                    mLittleA.countdown = 20;
                    mLittleA.countdownStart = 20;
                    mLittleA.moveX = 1;
                    mLittleA.moveY = 0;
                    mLittleA.state = 0;
                    mLittleA.updatePeriod = 6;
                    addSprite(3, mLittleA);
                    spawnCount++;
                }
                if (spawnPhaseB && frameCounter % 180 == 120 && GameCanvas.randomInt(0, 3) > 0 && (spawnMask & 2) == 0) {
                    spawnMask |= 2;
                    Body mBigR = new Body(110, 80, 21, 29);
                    mBigR.state = 2;
                    mBigR.image = 9;
                    mBigR.behaviour = 5;
                    mBigR.countdown = 30;
                    mBigR.countdownStart = 30;
                    mBigR.updatePeriod = 8;
                    addSprite(8, mBigR);
                    spawnCount++;
                }
                if (spawnPhaseA && frameCounter % 180 == 30 && GameCanvas.randomInt(0, 1) == 0) {
                    Body mLittleB = new Body(90, 75, 21, 29);
                    mLittleB.image = 9;
                    mLittleB.behaviour = 5;
                    mLittleB.countdown = 20;
                    mLittleB.countdownStart = 20;
                    mLittleB.moveX = -1;
                    mLittleB.moveY = 0;
                    mLittleB.state = 0;
                    mLittleB.updatePeriod = 6;
                    addSprite(3, mLittleB);
                    spawnCount++;
                }
                break;
            }
            case 3: {
                if (frameCounter % 180 == 80 && GameCanvas.randomInt(0, 1) == 0) {
                    Body mE = new Body(-10, 90, 21, 29);
                    mE.image = 9;
                    mE.behaviour = 5;
                    mE.countdown = 50;
                    mE.countdownStart = 50;
                    mE.moveX = 1;
                    mE.moveY = 0;
                    mE.updatePeriod = 5;
                    addSprite(8, mE);
                    spawnCount++;
                }
                if (spawnPhaseA && frameCounter % 180 == 30 && GameCanvas.randomInt(0, 1) == 0) {
                    Body mF = new Body(84, 49, 21, 29);
                    mF.image = 9;
                    mF.behaviour = 5;
                    mF.countdown = 30;
                    mF.countdownStart = 30;
                    mF.moveX = 1;
                    mF.moveY = 0;
                    mF.state = 1;
                    mF.updatePeriod = 8;
                    addSprite(8, mF);
                    spawnCount++;
                }
                if (spawnPhaseA && frameCounter % 180 == 120 && GameCanvas.randomInt(0, 1) == 0) {
                    Body mG = new Body(35, 86, 21, 29);
                    mG.image = 9;
                    mG.state = -2;
                    mG.behaviour = 5;
                    mG.countdown = 50;
                    mG.countdownStart = 50;
                    mG.moveX = -1;
                    mG.moveY = 0;
                    mG.updatePeriod = 8;
                    addSprite(3, mG);
                    spawnCount++;
                }
                break;
            }
            default:
                break;
        }

        // Behaviour-14 sprites are not counted in spawnCount; hitting one costs 1600 points and
        // counts a missed kill. Stage 2 spawns them lower, at y 110, and with a different random
        // draw.
        if (stage != 2) {
            if (frameCounter % 200 == 10 && GameCanvas.randomInt(0, 3) > 0) {
                Body helA = new Body(-30, 100, 29, 51);
                helA.image = 12;
                helA.behaviour = 14;
                helA.moveX = 2;
                helA.moveY = 0;
                helA.updatePeriod = 2;
                addSprite(9, helA);
            }
        } else if (frameCounter % 200 == 10 && GameCanvas.randomInt(0, 2) > 0) {
            Body helB = new Body(-30, 110, 29, 51);
            helB.image = 12;
            helB.behaviour = 14;
            helB.moveX = 2;
            helB.moveY = 0;
            helB.updatePeriod = 2;
            addSprite(9, helB);
        }

        // Behaviour-6 fighters every 300 frames at remainder 60. Stage 2 puts them in row 3,
        // behind the covers, and stage 3 spawns them lower, at y 110; hitting one drops a bonus
        // pickup.
        if (stage < 2) {
            if (frameCounter % 300 == 60 && GameCanvas.randomInt(0, 2) > 0) {
                Body fighterA = new Body(-10, 90, 22, 28);
                fighterA.image = 19;
                fighterA.behaviour = 6;
                fighterA.moveX = 4;
                fighterA.moveY = 0;
                fighterA.updatePeriod = 2;
                addSprite(7, fighterA);
                spawnCount++;
            }
        } else if (stage == 2) {
            if (frameCounter % 300 == 60 && GameCanvas.randomInt(0, 2) > 0) {
                Body fighterB = new Body(-10, 90, 22, 28);
                fighterB.image = 19;
                fighterB.behaviour = 6;
                fighterB.moveX = 4;
                fighterB.moveY = 0;
                fighterB.updatePeriod = 2;
                addSprite(3, fighterB);
                spawnCount++;
            }
        } else if (frameCounter % 300 == 60 && GameCanvas.randomInt(0, 2) > 0) {
            Body fighterC = new Body(-10, 110, 22, 28);
            fighterC.image = 19;
            fighterC.behaviour = 6;
            fighterC.moveX = 4;
            fighterC.moveY = 0;
            fighterC.updatePeriod = 2;
            addSprite(7, fighterC);
            spawnCount++;
        }

        // Stage 0 shooters use behaviour 7 in row 1. Before the cover phase ends one appears at a
        // fixed spot every 350 frames; afterwards one appears every 100 frames at a random entry
        // of spawnPositions.
        if (stage == 0) {
            if (!bossSpawned) {
                if (frameCounter % 350 == 80 && GameCanvas.randomInt(0, 2) > 0) {
                    Body shooterA = new Body(53, 48, 18, 22);
                    shooterA.image = 10;
                    shooterA.behaviour = 7;
                    shooterA.countdown = 50;
                    shooterA.countdownStart = 50;
                    addSprite(1, shooterA);
                    spawnCount++;
                }
            } else {
                if (frameCounter % 100 == 20 && GameCanvas.randomInt(0, 2) > 0) {
                    byte posIndex = (byte) GameCanvas.randomInt(0, 4);
                    // A position is taken by setting its bit. onSpriteEvent clears spawnMask bits
                    // only for behaviour-5 sprites, so each position is used at most once until
                    // loadLevel clears the mask.
                    if ((spawnMask & (1 << posIndex)) == 0) {
                        spawnMask |= (1 << posIndex);
                        Body shooterB = new Body(spawnPositions[posIndex][0], spawnPositions[posIndex][1], 18, 22);
                        shooterB.image = 10;
                        shooterB.behaviour = 7;
                        shooterB.countdown = 25;
                        shooterB.countdownStart = 35;
                        addSprite(1, shooterB);
                        spawnCount++;
                    }
                }
                // Stage 0 has no boss body, so it finishes on score once the cover phase is over,
                // and stage 2 finishes at 60000. Stages 1 and 3 finish only when onSpriteEvent
                // brings their boss down.
                if (score > 15000L) {
                    finished = true;
                }
            }
        } else if (stage == 2 && score > 60000L) {
            finished = true;
        }
    }

    /**
     * Runs three passes and then the screen flash. Only after the start, rows 14 down to 0 take
     * hits and updates. Then rows 0 up to 14 are drawn and their death and hit sequences advance.
     * Last, the popups in row 15 are moved, scored and drawn. Row 15 is left out of the first two
     * passes because the third one handles it.
     */
    private void drawSprites(Graphics g) {
        if (paused) {
            return;
        }

        int iter;
        if (started) {
            hitThisFrame = false;
            // This pass runs from the front row backwards, so when sprites overlap the player, the
            // sprite drawn in front takes the hit.
            for (iter = slots.length - 2; iter >= 0; iter--) {
                byte total = slotCounts[iter];
                int processed = 0;
                int index = 0;
                // processed stops the scan once every live entry counted in slotCounts has been
                // seen, even if free entries remain after it.
                while (index < slots[iter].length && processed < total) {
                    if (slots[iter][index] != null) {
                        processed++;

                        Body sprite = slots[iter][index];

                        // At cooldown 18 during a blast every sprite gets one event, whether or
                        // not it touches the player; otherwise only the first sprite overlapping
                        // the attacking player is hit.
                        if (bombActive && cooldown == 18) {
                            onSpriteEvent(sprite);
                        } else if (attackQueued && !hitThisFrame && player.overlaps(sprite)) {
                            onSpriteEvent(sprite);
                            hitThisFrame = true;
                        }

                        // updateSprite may take the sprite out of its row; the lines after it only
                        // set fields on the Body.
                        updateSprite(sprite);

                        // Source rectangle in the sheet: x is the frame times width, y is
                        // frameRow times height. Example: frame 2 on a 22-pixel-wide sprite reads
                        // from x 44.
                        sprite.srcX = (short) (sprite.frame * sprite.width);
                        sprite.srcY = (short) (sprite.frameRow * sprite.height);
                    }
                    index++;
                }
            }
        }

        // Drawing in ascending row order decides layering: row 0 is behind, and row 14 is in front
        // of every other sprite.
        for (iter = 0; iter < slots.length - 1; iter++) {
            byte total = slotCounts[iter];
            int processed = 0;
            int index = 0;
            while (index < slots[iter].length && processed < total) {
                if (slots[iter][index] != null) {
                    processed++;

                    Body sprite = slots[iter][index];
                    if (sprite.image >= 0) {
                        Image img;
                        // image picks the image. Values of 80 and above index bigImages (80 is
                        // slot 0, 84 is slot 4), values below 80 index sprites, and a negative
                        // image is never drawn.
                        if (sprite.image >= 80) {
                            img = bigImages[sprite.image - 80];
                        } else {
                            img = sprites[sprite.image];
                        }
                        GameCanvas.drawSprite(g, img, sprite.screenX, sprite.screenY, sprite.srcX, sprite.srcY, sprite.width, sprite.height);

                        if (showBounds) {
                            g.setColor(0xff0000);
                            g.drawRect(sprite.posX - sprite.halfWidth, sprite.posY - sprite.halfHeight, 2 * sprite.halfWidth - 1, 2 * sprite.halfHeight - 1);
                        }

                        // A dead sprite sinks one pixel per frame while its height shrinks, with
                        // width/8 + 1 blasts across it. At height 0 it becomes a behaviour-3 popup,
                        // which matches no score case below and draws no text.
                        if (sprite.dead) {
                            if (sprite.height > 0) {
                                sprite.height--;
                                sprite.translate(0, 1);
                                int step = 0;
                                while (step < sprite.width / 8 + 1) {
                                    GameCanvas.drawSprite(g, sprites[4],
                                            sprite.screenX + 8 * step + GameCanvas.randomInt(0, 8) - 10,
                                            sprite.screenY + sprite.height - GameCanvas.randomInt(15, 16),
                                            25 * GameCanvas.randomInt(0, 3), 0, 25, 25);
                                    step++;
                                }
                            } else {
                                // The death popup is placed at the sprite's screen position, while
                                // hit popups use posX, posY.
                                Body popup = new Body();
                                popup.image = -1;
                                popup.behaviour = 3;
                                popup.originX = 12;
                                popup.originY = 7;
                                popup.setPosition(sprite.screenX, sprite.screenY);
                                popup.moveY = -3;
                                addSprite(15, popup);
                                removeSprite(sprite);
                            }
                        }

                        if (sprite.hit) {
                            // age counts frames since the hit. Frame 1 creates the score popup,
                            // and the sprite is removed after frame 3, or after frame 40 for
                            // behaviour 7.
                            sprite.age++;
                            if (sprite.age == 1) {
                                Body popup = new Body();
                                popup.image = -1;
                                // The popup kind follows the hit sprite's type: popup behaviour 0
                                // gives +400, 1 gives +800, and 2 gives 1600, added when moveY is
                                // negative and subtracted otherwise.
                                switch (sprite.behaviour) {
                                    case 5:
                                    case 7:
                                        popup.behaviour = 1;
                                        popup.moveY = -3;
                                        break;
                                    case 9:
                                    case 15:
                                        popup.behaviour = 2;
                                        popup.moveY = -3;
                                        break;
                                    case 14:
                                        popup.behaviour = 2;
                                        popup.moveY = 3;
                                        break;
                                    default:
                                        popup.behaviour = 0;
                                        popup.moveY = -3;
                                        break;
                                }
                                popup.originX = 12;
                                popup.originY = 7;
                                popup.setPosition(sprite.posX, sprite.posY);
                                addSprite(15, popup);
                            } else if ((sprite.behaviour != 7 && sprite.age > 3) || sprite.age > 40) {
                                removeSprite(sprite);
                            }
                        }
                    }
                }
                index++;
            }
        }

        iter = 0;

        // Popups live in row 15 and are aged here every frame, even before the start, while their
        // own translate step moves them.
        byte total = slotCounts[15];
        int processedEffects = 0;
        while (iter < slots[15].length && processedEffects < total) {
            if (slots[15][iter] != null) {
                processedEffects++;

                Body effect = slots[15][iter];
                effect.age++;
                // Popups drift by (moveX, moveY) for 19 frames, then add their score and go.
                // Example: moveY -3 moves a popup up 57 pixels.
                if (effect.age < 20) {
                    effect.translate(effect.moveX, effect.moveY);
                } else {
                    switch (effect.behaviour) {
                        case 0:
                            score += 400L;
                            break;
                        case 1:
                            score += 800L;
                            break;
                        case 2:
                            if (effect.moveY < 0) {
                                score += 1600L;
                            } else {
                                score -= 1600L;
                            }
                            break;
                    }
                    removeSprite(effect);
                }
                switch (effect.behaviour) {
                    case 0:
                        GameCanvas.drawOutlinedString(g, 0, 255, 0, "+400", 255, 255, 255, effect.screenX, effect.screenY, 0, g.getFont());
                        break;
                    case 1:
                        GameCanvas.drawOutlinedString(g, 255, 220, 0, "+800", 255, 255, 255, effect.screenX, effect.screenY, 0, g.getFont());
                        break;
                    case 2:

                        String scoreText = null;
                        if (effect.moveY < 0) {
                            scoreText = "+1600";
                        } else {
                            scoreText = "-1600";
                        }
                        GameCanvas.drawOutlinedString(g, 255, 128, 0, scoreText, 255, 255, 255, effect.screenX, effect.screenY, 0, g.getFont());
                        break;
                }

                // Example: a score of 800 that takes the -1600 popup becomes -800 and is reset to
                // 0.
                if (score < 0L || score > 999999L) {
                    score = 0L;
                }
            }
            iter++;
        }

        // The flash fills the screen red, white, red on three frames; on the third flashCount
        // passes 2, health drops by one and the flash ends.
        if (this.flashing) {
            g.setClip(0, 0, 128, 128);
            if (this.flashCount % 2 == 0) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0xffffff);
            }
            g.fillRect(0, 0, 128, 128);
            this.flashCount++;
            if (this.flashCount > 2) {
                if (this.health > 0) {
                    this.health--;
                }
                this.flashing = false;
                this.flashCount = 0;
            }
        }

    }

    /**
     * Applies the effect of a hit or a bomb to one sprite according to its behaviour: scenery is
     * damaged, enemies are marked hit and counted, pickups are collected, bosses lose hits and
     * projectiles burst.
     */
    private void onSpriteEvent(Body sprite) {
        // hit marks a sprite that has already been hit; the draw pass then shows its popup and
        // removes it. Returning here keeps one sprite from scoring or counting twice.
        if (sprite.hit) {
            return;
        }

        // behaviour selects what a sprite does both here and in updateSprite.
        switch (sprite.behaviour) {
            // Covers never score; destroying one clears a cover phase flag, which opens boss
            // checks and stops some walker spawns.
            case 0: {
                // Covers count hits in hitCount. Stage 1: cover 81 falls after 4 hits, cover 80 only
                // by the 7-hit rule below. Stage 2: covers never fall from hits. Stage 3: cover 80
                // ignores hits while spawnPhaseA is on, and the covers fall after 4 hits.
                sprite.hitCount++;
                switch (stage) {
                    case 1:
                        if (sprite.image == 81) {
                            if (sprite.hitCount > 3) {
                                sprite.dead = true;
                                this.spawnPhaseA = false;
                            }
                            return;
                        }
                        break;
                    case 2:
                        return;
                    case 3:
                        if (sprite.image == 80 && this.spawnPhaseA) {
                            sprite.hitCount--;
                            return;
                        }
                        if (sprite.hitCount > 3) {
                            if (sprite.image == 81) {
                                this.spawnPhaseA = false;
                            } else {
                                this.spawnPhaseB = false;
                            }
                            sprite.dead = true;
                        }
                        return;
                    default:
                        break;
                }
                if (sprite.hitCount > 6) {
                    if (sprite.image == 81) {
                        this.spawnPhaseA = false;
                    } else {
                        this.spawnPhaseB = false;
                    }
                    sprite.dead = true;
                    return;
                }
                return;
            }
            default:
                return;
            // Barriers sink in steps: each hit raises frame and moves posY down while halfHeight
            // shrinks, and the third hit removes them. Example with height 34, so height / 6 is 5:
            // frame 1 gives posY screenY + 24 and halfHeight 10, frame 2 gives screenY + 29 and
            // halfHeight 5.
            case 2: {
                if (sprite.frame < 2) {
                    sprite.frame++;

                    sprite.posY = (short) (sprite.screenY + sprite.height - sprite.height / 6 * (3 - sprite.frame));

                    sprite.halfHeight = (short) (sprite.screenY + sprite.height - sprite.posY);
                } else {
                    removeSprite(sprite);
                }
                return;
            }
            // Behaviour 5 falls through into case 4 so it is counted as a kill the same way after
            // giving back its spawnMask bit. Example: state 2 clears bit 1, and a walker with
            // state 0 or below holds no bit.
            case 5: {
                if (sprite.state > 0) {
                    GameScene.spawnMask -= 1 << sprite.state - 1;
                }
            }
            // The hit frame stays on screen until the draw pass removes the sprite three frames
            // later.
            case 4: {
                if (!sprite.hit) {
                    sprite.frame = 6;
                    sprite.hit = true;
                    this.kills++;
                }
                return;
            }
            case 6: {
                if (!sprite.hit) {
                    sprite.frame = 4;
                    sprite.hit = true;
                    this.kills++;
                }
                // The bonus pickup uses image 21 and behaviour 9 and starts at y 90 below the
                // fighter.
                Body bonus = new Body(sprite.screenX, 90, 14, 15);
                bonus.image = 21;
                bonus.behaviour = 9;
                addSprite(7, bonus);
                return;
            }
            case 7: {
                if (!sprite.hit) {
                    sprite.frame = 2;
                    sprite.hit = true;
                    kills++;
                }
                return;
            }
            // A behaviour-8 sprite is not destroyed by hits; each hit speeds it up by 5 in its
            // direction of travel and drops one pickup, at most once per 10 frames because of
            // cooldown.
            case 8: {
                if (this.cooldown > 0) {
                    return;
                }
                this.cooldown = 10;
                if (sprite.moveX > 0) {
                    sprite.moveX += 5;
                } else {
                    sprite.moveX -= 5;
                }
                // A draw above 5 drops a pickup with image 25, otherwise one with image 16. Both
                // rise first (moveY -20) and then fall under accelY 4.
                if (GameCanvas.randomInt(0, 10) > 5) {
                    Body healthPickup = new Body(sprite.screenX, 128, 16, 16);
                    healthPickup.image = 25;
                    healthPickup.behaviour = 9;
                    healthPickup.moveX = -2;
                    healthPickup.moveY = -20;
                    healthPickup.accelY = 4;
                    addSprite(13, healthPickup);
                } else {
                    Body bombPickup = new Body(sprite.screenX, 128, 16, 16);
                    bombPickup.image = 16;
                    bombPickup.behaviour = 9;
                    bombPickup.moveX = -2;
                    bombPickup.moveY = -20;
                    bombPickup.accelY = 4;
                    addSprite(13, bombPickup);
                }
            }
            return;
            case 9: {
                if (bombActive) {
                    return;
                }
                // image 15 turns on powerMode with 200 power units; 16 adds a bomb; 25 adds a
                // health point. image 21 is marked hit instead of removed, so its popup still
                // appears.
                if (sprite.image == 15) {
                    powerMode = 1;
                    powerTimer = 200;
                } else if (sprite.image == 16) {
                    playSound(1);
                    bombs++;
                } else if (sprite.image == 25) {
                    playSound(1);
                    health++;
                }
                if (sprite.image == 21) {
                    sprite.hit = true;
                    sprite.age = 0;
                } else {
                    removeSprite(sprite);
                }
                return;
            }
            // Boss hits; a bomb takes 3 at once. The boss falls on the first hit after hitsLeft
            // reaches 0 or below. Example: at 2 a bomb gives -1, and the next hit finishes the
            // stage.
            case 10:
            case 11:
            case 12: {
                // hitsLeft is the boss's remaining hits: 1 per hit, 3 per bomb. At 0 the stage is
                // finished.
                if (sprite.hitsLeft > 0) {
                    if (bombActive) {
                        sprite.hitsLeft -= 3;
                    } else {
                        sprite.hitsLeft--;
                    }
                } else {
                    finished = true;
                    if (!sprite.hit) {
                        sprite.hit = true;
                        kills++;
                    }
                }
                return;
            }
            case 14: {
                // Hitting a behaviour-14 sprite counts as a missed kill. Its popup is built with
                // positive moveY, which the popup pass turns into -1600.
                if (!sprite.hit) {
                    sprite.frame = 4;
                    sprite.hit = true;
                    missedKills++;
                }
                return;
            }
            case 16: {
                // A hit projectile becomes a short behaviour-19 burst in row 14.
                Body burst = new Body(sprite.screenX, sprite.posY, 25, 25);
                burst.image = 4;
                burst.behaviour = 19;
                addSprite(14, burst);
                removeSprite(sprite);
            }
            return;
        }
    }

    /**
     * Moves and animates one sprite according to its behaviour, and fires enemy shots by creating
     * projectiles or setting flashing. A sprite that has been hit is frozen, and one that leaves
     * the area is removed.
     */
    private void updateSprite(Body sprite) {
        if (sprite.hit) {
            return;
        }

        // The limits leave a margin around the 128x128 screen, so sprites spawned at x -30 or
        // drifting below 128 stay alive for a while.
        if (sprite.posX < -50 || sprite.posX > 150 || sprite.posY > 180) {
            removeSprite(sprite);
            return;
        }

        // A sprite acts only every updatePeriod frames. Example: updatePeriod 2 updates on every
        // other frame.
        if (frameCounter % sprite.updatePeriod != 0) {
            return;
        }

        switch (sprite.behaviour) {
            // Behaviour 3 cycles three frames while moving.
            case 3: {
                sprite.frame = (byte) ((sprite.frame + 1) % 3);
                sprite.translate(sprite.moveX, sprite.moveY);
                return;
            }
            case 4:
            case 5: {
                // Walkers use frame 0..3 as walking frames while countdown steps remain. At
                // countdown 0 they show frame 4; on the next update frame 5 fires (flashing) and
                // countdown restarts from countdownStart.
                if (sprite.moveX != 0 || sprite.moveY != 0 || sprite.frame == 4) {
                    sprite.frame++;
                }
                // Both checks are made before the move below. The drop needs posX to be exactly
                // 50, and a state -2 walker stops once it is within 10 pixels of the left edge.
                if (sprite.state == -1 && sprite.posX == 50) {
                    sprite.translate(0, 5);
                }
                if (sprite.state == -2 && sprite.posX <= 10) {
                    sprite.moveX = 0;
                }
                if (sprite.countdown > 0) {
                    sprite.frame %= 4;
                    if (sprite.moveX != 0 || sprite.moveY != 0) {
                        sprite.translate(sprite.moveX, sprite.moveY);
                    }
                    sprite.countdown--;
                } else if (sprite.frame == 5) {
                    sprite.countdown = sprite.countdownStart;
                    this.flashing = true;
                } else {
                    sprite.frame = 4;
                }
                return;
            }
            // Fighters cycle four frames and move by moveX; an exact posX of 72 gives one extra
            // 5-pixel drop.
            case 6: {
                sprite.frame = (byte) ((sprite.frame + 1) % 4);
                if (sprite.posX == 72) {
                    sprite.translate(0, 5);
                }
                sprite.translate(sprite.moveX, sprite.moveY);
            }
            return;
            // Two-frame animation while moving.
            case 8: {
                sprite.frame = (byte) ((sprite.frame + 1) % 2);

                sprite.translate(sprite.moveX, sprite.moveY);
                return;
            }
            case 9: {
                sprite.age++;
                // Pickups live 59 updates, and movement stops once fall speed reaches 16. Example:
                // moveY -20 with accelY 4 moves on 9 updates, first up and then down, until
                // moveY is 16.
                if (sprite.age < 60) {
                    if (sprite.image == 15) {
                        sprite.frameRow = (byte) ((sprite.frameRow + 1) % 2);
                    } else {
                        sprite.frame = (byte) ((sprite.frame + 1) % 2);
                    }
                    if (sprite.moveY < 16) {
                        sprite.moveY += sprite.accelY;
                        sprite.translate(sprite.moveX, sprite.moveY);
                    }
                    return;
                }
                removeSprite(sprite);

                return;
            }
            case 7: {
                // Stands in frame 0 for countdown updates, then shows frame 1, fires, and restarts
                // from countdownStart.
                if (sprite.countdown > 0) {
                    sprite.frame = 0;
                    sprite.countdown--;
                } else {
                    sprite.frame = 1;
                    sprite.countdown = sprite.countdownStart;
                    // Enemy fire has no projectile here; the screen flash it starts costs one
                    // health when it ends.
                    this.flashing = true;
                }
                return;
            }
            case 10: {
                if (sprite.countdown > 0) {
                    sprite.frame = 0;
                    // Bounces between x 10 and 120. After countdown moves it steps frame; on reaching
                    // 2 it fires three projectiles and starts a new run.
                    if (sprite.posX < 10 || sprite.posX > 120) {
                        sprite.moveX = (short) (-sprite.moveX);
                    }
                    sprite.translate(sprite.moveX, sprite.moveY);
                    sprite.countdown--;
                } else {
                    sprite.frame++;
                    if (sprite.frame == 2) {
                        sprite.countdown = sprite.countdownStart;

                        // Three projectiles start at the boss and are thrown towards the screen
                        // centre with moveY -20 and different sideways speeds and gravity. Example
                        // with accelY 4: moveY runs -16, -12, -8, -4, 0, so the shot rises for
                        // four updates before falling.
                        Body projectile = new Body(sprite.screenX, sprite.posY, 12, 16);
                        projectile.image = 13;
                        projectile.behaviour = 16;

                        if (projectile.posX > 64) {
                            projectile.moveX = -1;
                        } else {
                            projectile.moveX = 1;
                        }

                        projectile.moveY = -20;
                        projectile.accelY = 4;

                        addSprite(14, projectile);

                        projectile = new Body(sprite.screenX, sprite.posY, 12, 16);
                        projectile.image = 13;
                        projectile.behaviour = 16;

                        if (projectile.posX > 64) {
                            projectile.moveX = -2;
                        } else {
                            projectile.moveX = 2;
                        }

                        projectile.moveY = -20;
                        projectile.accelY = 3;

                        addSprite(14, projectile);

                        projectile = new Body(sprite.screenX, sprite.posY, 12, 16);
                        projectile.image = 13;
                        projectile.behaviour = 16;

                        if (projectile.posX > 64) {
                            projectile.moveX = -3;
                        } else {
                            projectile.moveX = 3;
                        }

                        projectile.moveY = -20;
                        projectile.accelY = 2;

                        addSprite(14, projectile);
                    } else {
                        sprite.frame = 1;
                    }
                }
            }
            return;
            // Behaviour 11 bounces between x 10 and 120 for countdown updates, then drops three
            // shots: one drifting left, one straight down and one drifting right, all starting at
            // rest with accelY 1.
            case 11: {
                if (sprite.countdown > 0) {
                    if (sprite.posX < 10 || sprite.posX > 120) {
                        sprite.moveX = (short) (-sprite.moveX);
                    }
                    sprite.translate(sprite.moveX, sprite.moveY);
                    sprite.countdown--;
                } else {
                    sprite.countdown = sprite.countdownStart;

                    Body projectile = new Body(sprite.posX, sprite.posY + sprite.originY, 12, 16);
                    projectile.image = 13;
                    projectile.behaviour = 16;
                    projectile.moveX = -3;
                    projectile.moveY = 0;
                    projectile.accelY = 1;
                    addSprite(14, projectile);

                    projectile = new Body(sprite.posX, sprite.posY + sprite.originY, 12, 16);
                    projectile.image = 13;
                    projectile.behaviour = 16;
                    projectile.moveX = 0;
                    projectile.moveY = 0;
                    projectile.accelY = 1;
                    addSprite(14, projectile);

                    projectile = new Body(sprite.posX, sprite.posY + sprite.originY, 12, 16);
                    projectile.image = 13;
                    projectile.behaviour = 16;
                    projectile.moveX = 3;
                    projectile.moveY = 0;
                    projectile.accelY = 1;
                    addSprite(14, projectile);
                }
            }
            return;
            case 12: {
                if (sprite.countdown > 0) {
                    // The path is timed by countdown. At 30 the sprite jumps to a random x at y 10.
                    // From 29 down to 20 it falls with growing speed, then slows and turns back
                    // up, pulled harder from 7 down. The tests must stay in this order because
                    // each range lies inside the next. At 0 it fires three shots and restarts at
                    // countdownStart.
                    if (sprite.countdown == 30) {
                        sprite.setPosition(
                                (short) GameCanvas.randomInt(40, 80),
                                (short) 10);
                        sprite.moveY = 0;
                        sprite.accelY = 1;
                        sprite.frame = 0;
                    } else if (sprite.countdown < 8) {
                        sprite.accelY = 2;
                        sprite.moveY -= sprite.accelY;
                        sprite.frame = 3;
                        sprite.translate(1, sprite.moveY);
                    } else if (sprite.countdown < 20) {
                        sprite.accelY = 1;
                        sprite.moveY -= sprite.accelY;
                        sprite.frame = 2;
                        sprite.translate(1, sprite.moveY);
                    } else if (sprite.countdown < 30) {
                        sprite.accelY = 1;
                        sprite.frame = 1;
                        sprite.moveY += sprite.accelY;
                        sprite.translate(1, sprite.moveY);
                    } else if (sprite.countdown <= sprite.countdownStart && sprite.posY > 0) {
                        sprite.translate(1, sprite.moveY);
                    }
                    sprite.countdown--;
                } else {
                    sprite.countdown = sprite.countdownStart;

                    Body projectile = new Body(sprite.posX, sprite.posY + sprite.originY, 12, 16);
                    projectile.image = 13;
                    projectile.behaviour = 16;
                    projectile.moveX = -3;
                    projectile.moveY = 0;
                    projectile.accelY = 1;
                    addSprite(14, projectile);

                    projectile = new Body(sprite.posX, sprite.posY + sprite.originY, 12, 16);
                    projectile.image = 13;
                    projectile.behaviour = 16;
                    projectile.moveX = 0;
                    projectile.moveY = 0;
                    projectile.accelY = 1;
                    addSprite(14, projectile);

                    projectile = new Body(sprite.posX, sprite.posY + sprite.originY, 12, 16);
                    projectile.image = 13;
                    projectile.behaviour = 16;
                    projectile.moveX = 3;
                    projectile.moveY = 0;
                    projectile.accelY = 1;
                    addSprite(14, projectile);
                }
            }
            return;
            case 14: {
                sprite.frame = (byte) ((sprite.frame + 1) % 4);
                sprite.translate(sprite.moveX, sprite.moveY);
                return;
            }
            case 16: {
                // Until it reaches y 128 the projectile accelerates by accelY each update; frame 0
                // shows while it rises or is above y 20, frame 1 above y 80 and frame 2 lower.
                // Shooting it first turns it into a burst in onSpriteEvent, which prevents the
                // damage below.
                if (sprite.posY < 128) {
                    if (sprite.moveY < 0 || sprite.posY < 20) {
                        sprite.frame = 0;
                    } else if (sprite.posY < 80) {
                        sprite.frame = 1;
                    } else {
                        sprite.frame = 2;
                    }
                    sprite.moveY += sprite.accelY;
                    sprite.translate(sprite.moveX, sprite.moveY);
                } else {
                    // A projectile reaching the bottom becomes a flare and costs one health point.
                    Body flare = new Body(sprite.posX - 3, 120, 24, 38);
                    flare.image = 24;
                    flare.behaviour = 19;
                    addSprite(14, flare);

                    removeSprite(sprite);
                    this.health--;
                }
            }
            return;
            default:
                return;
            case 19:
            case 20:
                // Bursts end after a fixed count: behaviour 19 is removed on its fourth update,
                // behaviour 20 on its fifth.
                if (sprite.frame++ > 2 + (sprite.behaviour - 19)) {
                    removeSprite(sprite);
                    return;

                }
                break;
        }
    }

    /**
     * Draws the pause menu and handles its keys each frame it is shown. Entries sit 20 pixels
     * apart from y 35, with the selected one in white. Confirming entry 0 saves the records and
     * resumes, 1 toggles mute, 2 prepares the help lines and opens state 6, and 3 saves and ends
     * the session. A separate key mask also saves and resumes. menuIndex wraps between 0 and 3.
     */
    public static void drawPauseMenu(Graphics g) {
        MenuScreen.drawFrame(g, 0);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xf0f000);
        g.drawString("暂停", ((128 - g.getFont().stringWidth("暂停")) >> 1), 5, 0);


        String label = "";
        short xCenter = 0;
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    label = "继续";
                    xCenter = (short) ((128 - g.getFont().stringWidth(label)) >> 1);
                    break;
                case 1:
                    label = "音效 ";
                    xCenter = (short) ((128 - g.getFont().stringWidth(label)) >> 1);
                    xCenter -= 10;
                    break;
                case 2:
                    label = "帮助";
                    xCenter = (short) ((128 - g.getFont().stringWidth(label)) >> 1);
                    break;
                case 3:
                    label = "返回菜单";
                    xCenter = (short) ((128 - g.getFont().stringWidth(label)) >> 1);
                    break;
                case 4:
                    label = "退出";
                    xCenter = (short) ((128 - g.getFont().stringWidth(label)) >> 1);
                    break;
                default:
                    break;
            }
            // The sound entry shows its current on or off state after the label.
            if (i == 1) {
                if (!GameCanvas.muted) {
                    label = label + " 开";
                } else {
                    label = label + " 关";
                }
            }

            if (i == menuIndex) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0x505050);
            }
            g.drawString(label, xCenter, 35 + i * 20, 0);
        }

        // Selection moves before the wrap checks below, so stepping down from 3 lands on 0 and
        // stepping up from 0 lands on 3 in the same frame.
        if ((GameCanvas.keysPressed & 2L) != 0L || (GameCanvas.keysPressed & 0x8000L) != 0L) {
            menuIndex++;
        } else {
            if ((GameCanvas.keysPressed & 1L) != 0L || (GameCanvas.keysPressed & 0x200L) != 0L) {
                menuIndex--;
            } else if ((GameCanvas.keysPressed & 0x100010L) != 0L) {
                switch (menuIndex) {
                    case 0:
                        GameCanvas.saveRecords();
                        paused = false;
                        break;
                    case 1:
                        GameCanvas.muted = !GameCanvas.muted;
                        break;
                    case 2:
                        MenuScreen.helpScroll = 0;
                        int start = 0;
                        MenuScreen.helpLines = new Vector(30, 2);
                        //把帮助文件句放到helpLines，方便显示
                        for (int j = 0; j < MenuScreen.helpText.length(); j++) {
                            char ch = MenuScreen.helpText.charAt(j);
                            // A line closes when adding the next character would make it 120
                            // pixels wide or more, at a newline, or at the end of the text. After
                            // a width break the line is substring start..j-1 and the next line
                            // starts with character j; after a newline the newline is dropped.
                            if (g.getFont().stringWidth(MenuScreen.helpText.substring(start, j + 1)) >= 120 || j == MenuScreen.helpText.length() - 1 || ch == '\n') {
                                MenuScreen.helpLines.addElement(MenuScreen.helpText.substring(start, j));
                                if (ch == '\n') {
                                    start = j + 1;	//跳过换行符
                                } else {
                                    start = j;
                                }
                            }
                        }
                        sceneState = 6;	   //帮助界面
                        break;
                    case 3:
                        System.gc();
                        GameCanvas.saveRecords();
                        running = false;
                        break;
                }
            } else if ((GameCanvas.keysPressed & 0x20L) != 0L) {
                GameCanvas.saveRecords();
                paused = false;
            }
        }

        // Keeps menuIndex within the four drawn entries.
        if (menuIndex >= 4) {
            menuIndex = 0;
        }
        if (menuIndex < 0) {
            menuIndex = 3;
        }

    }

    /**
     * Finds the first of the five table rows whose score is lower than this one, so ties rank
     * below the older entry. Example: with scores 9000, 7000, 5000, 3000, 1000, a score of 7000
     * gets row 2. Returns that row, also kept in the static rank for name entry, or -1 when the
     * score beats none.
     */
    public int recordScore() {
        int r;
        for (r = 0; r < 5; r++) {
            if (score <= GameCanvas.scores[r]) {
                continue;
            }
            break;
        }

        //若分数高于最低分
        if (r < 5) {
            // The shift loop below writes index p + 1 up to 6, so the GameCanvas record arrays
            // need at least seven entries. Row r keeps its old name after the shift, and the new
            // entry starts with those initials.
            rank = (byte) r;


            //向下移动分数
            for (int p = 5; p >= r; p--) {
                GameCanvas.names[p + 1] = GameCanvas.names[p];
                GameCanvas.levels[p + 1] = GameCanvas.levels[p];
                GameCanvas.extras[p + 1] = GameCanvas.extras[p];
                GameCanvas.scores[p + 1] = GameCanvas.scores[p];
            }
            GameCanvas.names[r] = new String(GameCanvas.names[r]);
            GameCanvas.extras[r] = stage + 1;
            GameCanvas.scores[r] = score;
            GameCanvas.levels[r] = stage + 1;
            initialIndex = 0;
            // Each stored name needs at least three characters, since the initials are read from
            // positions 0 to 2.
            initials[0] = GameCanvas.names[r].charAt(0);
            initials[1] = GameCanvas.names[r].charAt(1);
            initials[2] = GameCanvas.names[r].charAt(2);
        } else {
            rank = -1;
        }
        // Resetting blinkTimer starts the name entry blink in its visible phase.
        blinkTimer = 0;
        return rank;
    }
    /**
     * x, y spawn spots; stage 0 picks its post-cover shooter positions from the first entries by a
     * random draw.
     */
    public static final short[][] spawnPositions = new short[][]{{3, 50}, {28, 50}, {51, 50}, {85, 52}, {110, 52}, {8, 120}, {43, 120}, {75, 120}, {136, 121}};
    /**
     * Per stage, pairs of {image index in /p2.bin, bigImages slot}, in ascending file order as
     * loadImages requires. Every stage loads file image 0 into slot 3, the barrier image 83; slot
     * 2 is loaded only for stage 2, and slot 4 only for stages 1 and 3.
     */
    public static final byte[][][] imageLayout = new byte[][][]{{{0, 3}, {3, 0}, {4, 1}}, {{0, 3}, {1, 4}, {5, 0}, {6, 1}}, {{0, 3}, {9, 0}, {10, 1}, {11, 2}}, {{0, 3}, {2, 4}, {7, 0}, {8, 1}}};
    /**
     * Counts render calls, and is set to -1 at the start so the following render makes it 0. Spawn
     * timers and updatePeriod gating read it modulo their periods.
     */
    public static int frameCounter = 0;

    /**
     * Builds the two sounds once per scene; a second call returns at once. The second Sound
     * constructor argument selects the format of the byte data.
     */
    public void loadSounds() {
        if (this.sounds != null) {
            return;
        }
        this.sounds = new Sound[2];
        byte[][] tones = new byte[][]{{2, 74, 58, 81, -51, -95, -67, -48, 4, 0, 17, 40, -53, -90, 104, 66, -121, 40, 102, -124, -88, 0},
            {2, 74, 58, 64, 12, 0, 13, 40, -53, -51, 81, 58, 0, 65, 11, 80, -51, 22, 70, -128, 0, 101, 20, -95, -102, 87, 89, 22, 0}};
        for (int i = 0; i < 2; i++) {
            this.sounds[i] = new Sound(tones[i], 1);
        }

    }

    /**
     * Plays sound 0 or 1 once unless muted. The loop returns without playing if either sound is
     * null or either reports state 0.
     */
    public void playSound(int i) {
        if (GameCanvas.muted) {
            return;
        }
        for (int j = 0; j < 2; j++) {
            if (this.sounds[j] == null) {
                return;
            }
            if (this.sounds[j].getState() == 0) {
                return;
            }
        }
        this.sounds[i].play(1);
    }
}
