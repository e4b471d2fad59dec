/*
 * Runs a tile puzzle game on a 128×128 full-screen canvas. A worker thread (run) advances one
 * frame about every 150 ms, and paint draws whatever state run left behind. The board is 16
 * columns by 10 rows, held in three parallel 160-byte arrays: levelA for floor and walls,
 * cellState for objects, and laserFlags, which computeLaserFlags rebuilds by tracing beams from
 * emitter cells. Key events only record the last key; run turns it into cursor motion, slot
 * selection, item use, or a route that floodFill builds and updatePlayer walks. Level layouts,
 * images, text and saved progress come from resources and a record store.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run and paint share nearly every field below as plain instance state. run ends each pass with
 * repaint and then serviceRepaints, so that frame's drawing finishes before the thread sleeps and
 * changes the state again.
 */
public class BombCanvas extends FullCanvas implements Runnable {
    /**
     * Loop condition for run. startThread sets it before the thread starts, and run clears it and
     * returns on menu command 999.
     */
    boolean running;
    Fleep midlet = null ;
    static DirectGraphics directGraphics = null;
    /**
     * Handshake with paint for the pause state. Code entering statePause sets it false, and paint
     * sets it true after copying the screen. Only then does run shade that copy and switch to the
     * menu.
     */
    boolean pauseDrawn;
    TileLayer tileLayer = null;
    MenuScreen menu = null;
    int gameState; /*1 GAME;2 MENU;3 PAUSE;0 SPLASH*/
    /**
     * keyHeld and lastKey are written by keyPressed and keyReleased and read once per pass by run.
     * Only the latest pressed key is kept, and any release clears keyHeld. Holding two keys and
     * letting go of one therefore stops both.
     */
    boolean keyHeld;
    public static SoundPlayer sfx = new SoundPlayer();
    int lastKey;
    final int stateSplash = 0;
    final int stateGame = 1;
    final int stateMenu = 2;
    final int statePause = 3;
    /**
     * Holds the twelve player images back to back, read whole from /Fleep.dat. imageOffsets and
     * imageSizes slice it: the last image starts at 9796 and is 1174 bytes long, which ends
     * exactly at 10970. patchCrc edits these bytes in place, so a colour swap stays in them for
     * later reloads of the same image.
     */
    static byte[] fleepData = new byte[10970];
    static final int RECORD_SIZE = 50;
    /**
     * One byte per level, saved as record 1. updatePlayer writes 2 when the player finishes a
     * level; resetRecordFlags and openNextLevels write 0 and 1.
     */
    static byte[] levelRecords = new byte[RECORD_SIZE];
    /**
     * Set by the shield item (type 7) or item type 16 while the player is in a hole. updatePlayer
     * then climbs out as soon as the cell under the player is free, and clears it.
     */
    boolean climbPending = false;
    Sprite wallSprite = null;
    Sprite mirrorSprite = null;
    Sprite hotPlaceSprite = null;
    /**
     * Cycles 0..3, one step per game frame, and picks the frame of the state 3 and state 13
     * sprites.
     */
    int animFrame;
    Sprite bombSprite = null;
    Sprite fuseSprite = null;
    Sprite gorguliaSprite = null;
    /**
     * One (dx, dy) pair per emitter state 5..8, indexed by (state - 5) * 2. State 7 uses entries 4
     * and 5, giving -4, -6.
     */
    byte[] emitterOffsets = new byte[]{-6,-6,-4,-6,-4,-6,0,-6};
    byte[] emitterTurns = new byte[]{1,0,2,3};
    Sprite airSprite = null;
    /**
     * Advanced every fourth frame through 0..3. paint shows frame 3 as frame 1, so a fan plays 0,
     * 1, 2, 1.
     */
    int fanFrame;
    /**
     * One (dx, dy) pair per fan state 9..12, indexed by (state - 9) * 2.
     */
    byte[] fanOffsets = new byte[]{-5,-4,-5,-5,-5,-4,-5,-5};
    byte[] fanTurns = new byte[]{2,1,0,3};
    Sprite diamondSprite = null;
    Sprite itemsSprite = null;
    /**
     * Indexed by the laserFlags value minus one, so flags 1..5 use sprites 0..4; laserOffsets
     * holds the matching (dx, dy) pairs.
     */
    Sprite[] laserSprites = new Sprite[5];
    byte[] laserOffsets = new byte[]{7,0,0,2,0,0,0,2,7,2};
    Sprite dustSprite = null;
    /**
     * Frame counter that wraps from 127 back to 0. The test (tick & 3) == 0 limits explosion and
     * fan steps to every fourth frame.
     */
    int tick;
    /**
     * Starts empty; readStrings grows it to the highest index in the chosen language block.
     */
    static String[] texts = new String[0];
    /**
     * Persisted as record 2, one byte each. Element 2 decides whether picking up an item opens its
     * hint page. All three start true until a saved record replaces them.
     */
    static boolean[] optionFlags = new boolean[]{true, true, true};

    /**
     * running is set before start so the new thread enters its loop. keyHeld is cleared so a
     * leftover press does not act on the first frame.
     */
    public void startThread() {
        Thread th = new Thread(this);
        running = true;
        keyHeld = false;
        th.start();
    }

    /**
     * Set on the splash screen when '#', '*' and '0' have each been seen before another key leaves
     * it. resetRecordFlags reads it to mark every level as 2.
     */
    boolean cheatUnlocked = false;
    boolean hashHeld = false;
    boolean starHeld = false;
    boolean zeroHeld = false;

    /**
     * resetRecordFlags runs before accessRecords(true). When the store has no records, its
     * defaults stay: the first four levels set to 1 and all options on. When records exist, they
     * overwrite the defaults. The title tiles are loaded here so the splash can be drawn before
     * run calls loadResources.
     */
    public BombCanvas(Fleep md) {
        super();
        midlet = md;
        resetRecordFlags();
        DeviceControl.setLights(0, 100);
        accessRecords(true);
        tileLayer = new TileLayer();
        tileLayer.loadTiles("/Title", false);
        gameState = stateSplash;
    }
    /**
     * Called once from run on the first splash frame, so it runs on the game thread while the
     * splash stays up. Every resource step sits in one try block: the first exception skips every
     * later load in it and leaves those fields null. readStrings and the one-second sleep still
     * run; the sleep keeps the splash visible.
     */
    public void loadResources() {
        int i;
        // Queues a paint first so the splash shows during the slow loads below.
        repaint();
        sfx.playSound(0);
        for (i = 0; i < 8; i++) {
            hintShown[i] = false;
        }
        // Every image starts in the colorsOld state, as loadPlayerImage expects.
        for (i = 0; i < 12; i++) {
            oldColors[i] = true;
        }
        try {
            menu = new MenuScreen(this);
            menu.game = this;
            buildCrcTable();
            // The same open stream is handed to each Sprite constructor in turn and closed only
            // after the last one. Whatever one constructor reads leaves the stream position for
            // the next.
            InputStream is = getClass().getResourceAsStream("/bin.dat");
            digitsSprite = new Sprite("/Digits", is);
            cursorSprite = new Sprite("/Cursor", is);
            wallSprite = new Sprite("/Wall", is);
            mirrorSprite = new Sprite("/Mirror", is);
            hotPlaceSprite = new Sprite("/hot_place", is);
            bombSprite = new Sprite("/Bomb", is);
            gorguliaSprite = new Sprite("/Gorgulia", is);
            airSprite = new Sprite("/Air", is);
            diamondSprite = new Sprite("/Diamond", is);
            itemsSprite = new Sprite("/Items", is);
            laserSprites[0] = new Sprite("/Laser1", is);
            laserSprites[1] = new Sprite("/Laser2", is);
            laserSprites[2] = new Sprite("/Laser3", is);
            laserSprites[3] = new Sprite("/Laser4", is);
            laserSprites[4] = new Sprite("/Laser5", is);
            dustSprite = new Sprite("/Dust", is);
            explosionSprite = new Sprite("/Expl", is);
            fuseSprite = new Sprite("/Fitil", is);
            shadowSprite = new Sprite("/Shadow", is);
            is.close();
            is = null;
            // Each System.gc between the large loads lets the collector reclaim the closed stream
            // before the next big allocation.
            System.gc();

           is = getClass().getResourceAsStream("/Fleep.dat");
            // readFully throws if the resource is shorter than fleepData, which also skips the
            // floor tile load below.
            new DataInputStream(is).readFully(fleepData);
            is.close();
            is = null;
            System.gc();
            tileLayer.loadTiles("/Floor", true);
            System.gc();
        } catch (Exception e) {
        }
        // Outside the try, so text is loaded even when an image load has failed.
        readStrings();
        System.gc();
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {}
    }
    /**
     * Idle animation timer and chosen variant; 100 in idleVariant means no variant is chosen.
     * startLevel resets both, and so does every walking frame.
     */
    short idleTicks;
    byte idleVariant = 100;

    /**
     * Resets every per-level field, then reads level levelNumber from /L<tens>.bin. The file
     * starts with a table of 2-byte little-endian offsets, one per units digit, each counted from
     * just after its own entry. The 160 floor bytes follow, then records of (state, count, count
     * cell indices), ended by a state byte of 0. State 14 in a record places the player instead of
     * an object. Any exception ends the read silently, leaving the cleared board.
     */
    public void startLevel() {
        int i;
        for (i = 0; i < 8; i++) {
            slotTypes[i] = 0;
            slotCounts[i] = 0;
        }
        idleTicks = 0;
        idleVariant = 100;
        climbPending = false;
        keyUpSeen = false;
        // imageIndex is set to 1 so loadPlayerImage(4) below sees a different index and always
        // builds the standing image, since playerImage has just been dropped.
        imageIndex = 1;
        playerFrame = 0;
        playerImage = null;
        moving = false;
        refreshCell = false;
        falling = false;
        slideTicks = 0;
        routeFound = false;
        onBeam = false;
        shielded = false;
        mode = modeStand;
        System.gc();
        loadPlayerImage(4);
        redrawSlots = true;
        // The whole slot bar, slots 0 to 8, is marked for redraw on the first frame.
        firstSlot = 0;
        lastSlot = 8;
        selectedSlot = 0;
        explosionCount = 0;
        bombCount = 0;
        // Every cell starts impassable (127) for route following until floodFill rewrites the
        // costs, and with no objects or beams.
        for (i = 0; i < 160; i++) {
            cellState[i] = 0;
            laserFlags[i] = 0;
            cellCost[i] = 127;
        }
        try {
            // Example: level 23 opens /L2.bin and skips 6 bytes to entry 3. It reads that entry's
            // offset v, which leaves the stream at byte 8, then skips v more to land at 8 + v.
            int high = levelNumber / 10;
            int low = levelNumber % 10;
            InputStream is = getClass().getResourceAsStream("/L" + high + ".bin");
            is.skip(low<<1);
            is.skip((is.read())+(is.read() << 8));
            // Exactly 160 floor bytes, one per cell in row-major order (index = column + 16 *
            // row). buildTileMap is called only once levelA is filled.
            new DataInputStream(is).readFully(levelA);
            tileLayer.buildTileMap();
            byte[] buf = new byte[1];
            is.read(buf);
            while (buf[0] != 0) {
                byte c = buf[0];
                is.read(buf);
                byte len = buf[0];
                for (i = 0; i < len; i++) {
                    is.read(buf);
                    int k = buf[0];
                    // Turns the signed byte into 0..255 so rows 8 and 9 can be reached. Example:
                    // byte -112 gives 16 + 128 = 144, column 0 of row 9.
                    if (buf[0] < 0) k = (buf[0] & 127) + 128;
                    if (c != 14) {
                        cellState[k] = c;
                    } else {
                        // Start cell (3, 2), index 35, gives playerX 47 and playerY 17, since the
                        // sprite sits at 16 * column - 1 and 16 * row - 15. curX, curY, tileX and
                        // tileY all start on that cell.
                        playerX = k & 15;
                        playerY = k >> 4;
                        curY = playerY;
                        curX = playerX;
                        tileX = playerX;
                        tileY = playerY;
                        playerX <<= 4;
                        playerY <<= 4;
                        playerY -= 15;
                        playerX--;
                    }
                }
                is.read(buf);
            }
            is.close();
            is = null;
            System.gc();
            keyUpSeen = false;
        } catch (Exception e) {}
        tick = 0;
        // The cursor centre, 58 + 7 = 65, lies inside the 54..74 band where run does not scroll,
        // so the view stays where seekTo puts it.
        cursorX = 58;
        cursorY = 58;
        moveStepMode = 1;
        moveStepCount = 0;
        // Cursor speed restarts at 2 pixels per frame.
        stepSize = 2;
        stepCount = 0;
        // Initial scroll for seekTo: the player's pixel position divided by 8, minus 8 columns and
        // 7 rows, clamped to 0..15 and 1..4. For playerX 47 and playerY 17 this gives 5 - 8 = -3,
        // clamped to 0, and 2 - 7 = -5, clamped to 1.
        int k = (playerX >> 3) - 8;
        int f = (playerY >> 3) - 7;
        if (k < 0) k = 0;
        if (k > 15) k = 15;
        if (f < 1) f = 1;
        if (f > 4) f = 4;
        tileLayer.seekTo(k, f, false);
        // Beams are traced before the first frame, which also lights any bomb already standing in
        // a beam.
        computeLaserFlags();
    }
    /**
     * Guards the one-time call of loadResources from the splash state.
     */
    boolean initialized = false;
    /**
     * Frames left before '#' or '*' may step the selected slot again; each game frame lowers it by
     * one.
     */
    int cooldown = 0;

    /**
     * One pass per frame. A state change ends the pass with continue, which skips repaint and the
     * sleep, so the new state's code runs at once on the next pass. Any other pass ends with a
     * blocking repaint and a sleep that pads it to about 150 ms.
     */
    public void run() {
        int i, k;
        while (running) {
            long time = System.currentTimeMillis();
            if (gameState != stateGame) {
                if (gameState == stateSplash) {
                    if (!initialized) {
                        loadResources();
                        menu.setMenu(menu.menuRoot);
                        initialized = true;
                    }

                    // While a key is down, '#', '*' and '0' only set their flags and keep the
                    // splash up. Any other key moves to the menu. The cheat flag is set only if
                    // all three were pressed at some point before that key; releasing one does not
                    // clear its flag.
                    if (keyHeld) {
                        if (lastKey == '#') {
                            hashHeld = true;
                        } else if (lastKey == '*') {
                            starHeld = true;
                        } else if (lastKey == '0') {
                            zeroHeld = true;
                        } else {
                            if (hashHeld && starHeld && zeroHeld) {
                                cheatUnlocked = true;
                            }
                            gameState = stateMenu;
                            tileLayer.shadeFrame((byte) 1);
                            keyUpSeen = false;
                            continue;
                        }
                    }
                }
                // Waits until paint has copied the screen (pauseDrawn), then shades that copy,
                // holds 400 ms and moves to the menu chosen when statePause was set.
                if (gameState == statePause) {
                    if (pauseDrawn) {
                        tileLayer.shadeFrame((byte) 1);
                        try {
                            Thread.sleep(400L);
                        } catch (Exception e) {}
                        gameState = stateMenu;
                        continue;
                    }
                }
                if (gameState == stateMenu) {
                    // menu.update returns a command: 0 for nothing, 1 to save records, 10 to start
                    // level levelNumber, 100 to resume the game, 999 to quit. Other values are
                    // ignored here.
                    int cmd = menu.update();
                    if (cmd != 0) {
                        if (cmd == 1) {
                            accessRecords(false);
                        } else if (cmd == 10) {
                            startLevel();
                            gameState = stateGame;
                            keyUpSeen = false;
                            continue;
                        } else if (cmd == 100) {
                            // Resuming redraws the whole slot bar and seeks the view to its
                            // current map position again, because paint drew the menu over the
                            // canvas.
                            gameState = stateGame;
                            redrawSlots = true;
                            firstSlot = 0;
                            lastSlot = 8;
                            tileLayer.seekTo(tileLayer.mapCol, tileLayer.mapRow, false);
                            keyUpSeen = false;
                            continue;
                        } else if (cmd == 999) {
                            running = false;
                            Fleep.quit();
                            return;
                        }
                    }
                }
            } else {
                // GAME
                for (i = 0; i < bombCount; i++) {
                    k = bombQueue[i] & 0xff;
                    int f = cellState[k];
                    f++;
                    if (f > 46) {
                        // Removal moves the last queue entry into position i and steps i back, so
                        // the moved entry is still counted this frame. Queue order is not kept.
                        bombCount--;
                        if (bombCount > 0) {
                            if (i < bombCount) {
                                bombQueue[i] = bombQueue[bombCount];
                                i--;
                            }
                        }
                        f = 0;
                        queueExplosion(k, 0, true);
                    }
                    cellState[k] = (byte) (f);
                }
                if (tick < 127) {
                    tick++;
                } else {
                    tick = 0;
                }

                if (cooldown > 0) cooldown--;

                // Explosion slots advance by 2 every fourth frame and are removed once past 4. A
                // slot started at 3 lasts one step, one at 1 lasts two, and one at 0 lasts three.
                // Only a removed slot that is not a bomb leaves dust (31) in its cell.
                if ((tick & 3) == 0) {
                    boolean needsUpdate = false;
                    for (i = 0; i < explosionCount; i++) {
                        int n = explosionFrame[i];
                        boolean bomb = explosionBomb[i];
                        k = explosionCell[i];
                        n += 2;
                        if (n > 4) {
                            if (!bomb) {
                                cellState[k] = 31;
                            }
                            // Shifting the later slots down keeps the live slots packed at
                            // 0..explosionCount-1 in order, and i-- revisits the slot that moved
                            // into i.
                            for (int j = i; j < explosionCount; j++) {
                                explosionFrame[j] = explosionFrame[j + 1];
                                explosionX[j] = explosionX[j + 1];
                                explosionY[j] = explosionY[j + 1];
                                explosionCell[j] = explosionCell[j + 1];
                                explosionBomb[j] = explosionBomb[j + 1];
                            }
                            explosionCount--;
                            i--;
                            needsUpdate = true;
                        } else {
                            // A bomb slot reaches n == 2 only if it started at 0. It then
                            // strikes the 8 neighbours, with row and column guards so offsets do
                            // not leave the grid or wrap between rows.
                            if (n == 2) {
                                if (bomb) {
                                    sfx.playSound(2);
                                    sfx.vibrate(100, 700);
                                    k = explosionCell[i];
                                    int cx = k & 15;
                                    int cy = k >> 4;
                                    if (cy > 0) {
                                        if (cx > 0) {
                                            detonateCell(k - 17);
                                        }
                                        detonateCell(k - 16);
                                        if (cx < 15) {
                                            detonateCell(k - 15);
                                        }
                                    }
                                    if (cy < 9) {
                                        if (cx < 15) {
                                            detonateCell(k + 17);
                                        }
                                        detonateCell(k + 16);
                                        if (cx > 0) {
                                            detonateCell(k + 15);
                                        }
                                    }
                                    if (cx < 15) {
                                        detonateCell(k + 1);
                                    }
                                    if (cx > 0) {
                                        detonateCell(k - 1);
                                    }
                                    // A player inside the 3×3 blast switches to modeDead with
                                    // image 10, unless already in modeDead, modeHole or modeClimb.
                                    // Nothing in updatePlayer leaves modeDead; only startLevel sets
                                    // mode back to modeStand.
                                    if ((mode == modeStand || mode == modePool || mode == modeLeavePool)
                                            && curX >= cx - 1 && curX <= cx + 1
                                            && curY >= cy - 1 && curY <= cy + 1) {
                                        mode = modeDead;
                                        shielded = false;
                                        loadPlayerImage(10);
                                        routeFound = false;
                                    }
                                }
                            }
                            explosionFrame[i] = (short) n;
                        }
                    }
                    // Dust or a cleared cell can open a beam path, so beams are retraced once
                    // after all removals in this step.
                    if (needsUpdate) {
                        computeLaserFlags();
                    }
                }
                if (animFrame >= 3) {
                    animFrame = 0;
                } else {
                    animFrame++;
                }
                // laserFrame cycles 0..2 for the beam sprites. pulse flips between 0 and 1 each
                // frame for the cursor and fuse sprites.
                if (laserFrame >= 2) {
                    laserFrame = 0;
                } else {
                    laserFrame++;
                }
                pulse = 1 - pulse;
                if ((tick & 3) == 0) {
                    if (fanFrame < 3) {
                        fanFrame++;
                    } else {
                        fanFrame = 0;
                    }
                }
                // When the cursor is over the slot bar it covers slots that paint otherwise leaves
                // alone, so the three slots under it are queued for redraw. Example: cursorX 50
                // gives firstSlot 50 / 16 - 1 = 2 and lastSlot 5. A redraw already pending is left
                // as it is.
                if (cursorY > 96) {
                    if (!redrawSlots) {
                        firstSlot = (cursorX >> 4) - 1;
                        lastSlot = firstSlot + 3;
                        if (lastSlot > 8) lastSlot = 8;
                        if (firstSlot < 0) firstSlot = 0;
                        redrawSlots = true;
                    }
                }

                // keyUpSeen is set only on frames with no key down. The soft keys and '5' clear
                // it when they act, so each of those actions needs a release before it repeats.
                // '#' and '*' repeat while held, spaced by cooldown.
                if (keyHeld) {
                    // Either soft key opens the pause menu with menuId 10, but only after a
                    // release has been seen, so a key still held after resuming does not reopen
                    // it.
                    if (lastKey == KEY_SOFT1 || lastKey == KEY_SOFT2) {
                        if (keyUpSeen) {
                            menu.menuId = 10;
                            menu.setMenu(menu.menuPause);
                            pauseDrawn = false;
                            gameState = statePause;
                            keyUpSeen = false;
                            continue;
                        }
                    } else {
                        // Keys 1, 3, 7 and 9 move on both axes. Each axis moved adds 2 to
                        // stepCount, so diagonal movement speeds up twice as fast.
                        if (lastKey == '4' || lastKey == '7' || lastKey == '1' || lastKey == LEFT) {
                            cursorX -= stepSize;
                            stepCount += 2;
                        }
                        if (lastKey == '6' || lastKey == '3' || lastKey == '9' || lastKey == RIGHT) {
                            cursorX += stepSize;
                            stepCount += 2;
                        }
                        if (lastKey == '2' || lastKey == '1' || lastKey == '3' || lastKey == UP) {
                            cursorY -= stepSize;
                            stepCount += 2;
                        }
                        if (lastKey == '8' || lastKey == '7' || lastKey == '9' || lastKey == DOWN) {
                            cursorY += stepSize;
                            stepCount += 2;
                        }

                        // Steps to the next slot. Slot 0 is the bare cursor, and slot n shows
                        // slotCounts[n - 1]; moving onto an empty slot wraps to 0. Example: with
                        // counts {3, 1, 0, ...} and slot 2 selected, slot 3 is empty, so the
                        // selection goes back to 0.
                        if (lastKey == '#' && (cooldown == 0)) {
                            redrawSlots = true;
                            firstSlot = 1;
                            lastSlot = 8;
                            cooldown = 3;
                            int x = selectedSlot;
                            x++;
                            if (x > 0) {
                                if (slotCounts[x - 1] <= 0) x = 0;
                            }
                            selectedSlot = x;
                        }
                        // Example: from slot 0 with counts {3, 1, 0, ...}, the search below stops
                        // at y = 2, selecting slot 2.
                        if (lastKey == '*' && (cooldown == 0)) {
                            redrawSlots = true;
                            firstSlot = 1;
                            lastSlot = 8;
                            cooldown = 5;
                            int y = selectedSlot;
                            y--;
                            if (y < 0) {
                                // wrap to the last filled slot
                                for (y = 0; y < 8 && slotCounts[y] > 0; y++) {
                                }
                            }
                            selectedSlot = y;
                        }
                        if (lastKey == '5') {
                            if (keyUpSeen) {
                                keyUpSeen = false;
                                // Tapping inside the slot bar selects the slot under the cursor
                                // centre: cursorX 40 gives (40 + 7) / 16 = 2. If that slot is
                                // empty, the bare cursor is selected instead.
                                if (cursorY > 106) {
                                    int x = (cursorX + 7) >> 4;
                                    if (x > 0) {
                                        if (slotCounts[x - 1] <= 0) x = 0;
                                    }
                                    selectedSlot = x;
                                } else {
                                    boolean tilesUpdated = false;
                                    // Maps the cursor centre to a map cell. paint draws the board
                                    // shifted by tileLayer.pixelX + 8, so the +15 is the 7-pixel
                                    // centre plus that 8. Example: cursorX 58 with pixelX 0 gives
                                    // (58 + 15) / 16 = column 4. The row is clamped to 9 because
                                    // the cursor can sit lower than the board.
                                    targetX = (cursorX + 15 + tileLayer.pixelX) >> 4;
                                    targetY = (cursorY + 8 + tileLayer.pixelY) >> 4;
                                    if (targetY > 9) targetY = 9;
                                    targetCell = targetX + (targetY << 4);

                                    // With no item selected, the tap asks for a route to the cell,
                                    // which updatePlayer then walks.
                                    if (selectedSlot == 0) {
                                        floodFill(targetX, targetY);
                                    } else {
                                        // slotType is the picked-up state minus 14. A type with no
                                        // case here, such as 0, changes nothing. Any use that
                                        // leaves tilesUpdated false keeps the item in its slot.
                                        int slotType = slotTypes[selectedSlot - 1];
                                        int cellContent = cellState[targetCell];
                                        int cellId = levelA[targetCell];
                                        boolean blocked = laserFlags[targetCell] != 0;
                                        switch (slotType) {
                                            // Turns the tapped object one way. Mirrors 1 and 2
                                            // swap, and emitters and fans step forward in their
                                            // turn order. A tap on the cell of a standing, still
                                            // player raises the walking image index by one,
                                            // wrapping from 7 to 0. Case 2 does the same in
                                            // reverse.
                                            case 1: {
                                                if (cellContent == 1 || cellContent == 2) {
                                                    tilesUpdated = true;
                                                    cellContent++;
                                                    if (cellContent > 2) cellContent = 1;
                                                    cellState[targetCell] = (byte) cellContent;
                                                } else {
                                                    if (cellContent > 4 && cellContent < 9) {
                                                        tilesUpdated = true;
                                                        int e = cellContent - 5;
                                                        int f = 0;
                                                        while (f < 4) {
                                                            // emitterTurns gives the rotation order of states 5..8:
                                                            // 6→5→7→8→6. Case 2 walks the same order backwards.
                                                            // fanTurns does the same for 9..12: 11→10→9→12→11.
                                                            if (e == emitterTurns[f]) {
                                                                f++;
                                                                if (f > 3) f = 0;
                                                                cellState[targetCell] = (byte) (emitterTurns[f] + 5);
                                                                break;
                                                            }
                                                            f++;
                                                        }
                                                    } else {
                                                        if (cellContent > 8 && cellContent < 13) {
                                                            tilesUpdated = true;
                                                            int e = cellContent - 9;
                                                            int f = 0;
                                                            while (f < 4) {
                                                                if (e == fanTurns[f]) {
                                                                    f++;
                                                                    if (f > 3) f = 0;
                                                                    cellState[targetCell] = (byte) (fanTurns[f] + 9);
                                                                    break;
                                                                }
                                                                f++;
                                                            }
                                                        } else {
                                                            // Reached only for a cell holding none of the states
                                                            // above. The image changes only when the player
                                                            // stands still on that cell.
                                                            if (mode == modeStand && !moving) {
                                                                if (curX == targetX && curY == targetY) {
                                                                    k = imageIndex + 1;
                                                                    if (k > 7) k = 0;
                                                                    loadPlayerImage(k);
                                                                    tilesUpdated = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (tilesUpdated) {
                                                    computeLaserFlags();
                                                }
                                                break;
                                            }
                                            case 2: {
                                                if (cellContent == 1 || cellContent == 2) {
                                                    tilesUpdated = true;
                                                    cellContent--;
                                                    if (cellContent < 1) cellContent = 2;
                                                    cellState[targetCell] = (byte) cellContent;
                                                } else {
                                                    if (cellContent > 4 && cellContent < 9) {
                                                        tilesUpdated = true;
                                                        int e = cellContent - 5;
                                                        int f = 0;
                                                        while (f < 4) {
                                                            if (e == emitterTurns[f]) {
                                                                f--;
                                                                if (f < 0) f = 3;
                                                                cellState[targetCell] = (byte) (emitterTurns[f] + 5);
                                                                break;
                                                            }
                                                            f++;
                                                        }
                                                    } else {
                                                        if (cellContent > 8 && cellContent < 13) {
                                                            tilesUpdated = true;
                                                            int e = cellContent - 9;
                                                            int f = 0;
                                                            while (f < 4) {
                                                                if (e == fanTurns[f]) {
                                                                    f--;
                                                                    if (f < 0) f = 3;
                                                                    cellState[targetCell] = (byte) (fanTurns[f] + 9);
                                                                    break;
                                                                }
                                                                f++;
                                                            }
                                                        } else {
                                                            if (mode == modeStand && !moving) {
                                                                if (curX == targetX && curY == targetY) {
                                                                    k = imageIndex - 1;
                                                                    if (k < 0) k = 7;
                                                                    loadPlayerImage(k);
                                                                    tilesUpdated = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (tilesUpdated) {
                                                    computeLaserFlags();
                                                }
                                                break;
                                            }
                                            // Places a mirror: type 3 puts state 1 and type 4
                                            // state 2. The cell must be empty or dust, must not be
                                            // a wall (levelA below 47), and must not be the
                                            // player's tile (tileX, tileY).
                                            case 3:
                                            case 4: {
                                                if ((tileX != targetX || tileY != targetY)
                                                        && (cellContent == 0 || cellContent == 31) && cellId < 47) {
                                                    cellState[targetCell] = (byte) (slotType - 2);
                                                    tilesUpdated = true;
                                                    computeLaserFlags();
                                                }
                                                break;
                                            }
                                            // Places an unlit bomb (state 4) under the same
                                            // conditions as a mirror.
                                            case 5: {
                                                if (tileX != targetX || tileY != targetY) {
                                                    if (cellContent == 0 || cellContent == 31) {
                                                        if (cellId < 47) {
                                                            cellState[targetCell] = 4;
                                                            tilesUpdated = true;
                                                            computeLaserFlags();
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            // Lighting item. On an unlit bomb it sets state 32 and
                                            // queues the fuse. On the player's tile it uses up a
                                            // shield if there is one, and otherwise kills a
                                            // standing player. A player far enough into a pool
                                            // (frame above 2) is sent out of it instead.
                                            case 6: {
                                                if (tileX == targetX && tileY == targetY) {
                                                    sfx.playSound(3);
                                                    if (mode == modeStand) {
                                                        if (!shielded) {
                                                            loadPlayerImage(10);
                                                            mode = modeDead;
                                                            routeFound = false;
                                                            tilesUpdated = true;
                                                        } else {
                                                            shielded = false;
                                                            loadPlayerImage(imageIndex);
                                                            tilesUpdated = true;
                                                        }
                                                    } else {
                                                        if (mode == modePool && playerFrame > 2) {
                                                            mode = modeLeavePool;
                                                            tilesUpdated = true;
                                                        }
                                                    }
                                                } else {
                                                    if (cellContent == 4) {
                                                        sfx.playSound(3);
                                                        cellState[targetCell] = 32;
                                                        // The cell index is stored as a byte, so cells
                                                        // 128..159 become negative; reads apply & 0xff.
                                                        bombQueue[bombCount] = ((byte) targetCell);
                                                        bombCount++;
                                                        tilesUpdated = true;
                                                    }
                                                }
                                                break;
                                            }
                                            // Shield item. On a standing, unshielded player it
                                            // sets shielded and reloads the image, which swaps its
                                            // palette. On a player in a hole it sets climbPending
                                            // and shielded. A direct tap on the player's own cell
                                            // also needs that cell free of walls, beams and
                                            // blocking objects.
                                            case 7: {
                                                // While in modeHole the sprite is drawn higher by
                                                // fallOffset, so a tap two rows above the player's
                                                // cell also counts as a tap on the player.
                                                if (tileX == targetX && (tileY == targetY || (tileY == targetY + 2 && mode == modeHole))) {
                                                    if (mode == modeStand) {
                                                        if (!shielded) {
                                                            shielded = true;
                                                            loadPlayerImage(imageIndex);
                                                            tilesUpdated = true;
                                                        }
                                                    } else {
                                                        if (mode == modeHole) {
                                                            if (tileY == targetY + 2) {
                                                                // targetCell moves two rows down, onto the player's
                                                                // own cell.
                                                                targetCell += 32;
                                                                tilesUpdated = true;
                                                                climbPending = true;
                                                                shielded = true;
                                                                // loadPlayerImage zeroes playerFrame. Saving and
                                                                // restoring it keeps the hole animation on its
                                                                // current frame while the colours change.
                                                                k = playerFrame;
                                                                loadPlayerImage(imageIndex);
                                                                playerFrame = k;
                                                            } else {
                                                                if ((cellContent == 0 || cellContent == 3 || (cellContent > 12 && cellContent < 32)) && cellId < 47) {
                                                                    if (!blocked) {
                                                                        tilesUpdated = true;
                                                                        climbPending = true;
                                                                        shielded = true;
                                                                        k = playerFrame;
                                                                        loadPlayerImage(imageIndex);
                                                                        playerFrame = k;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Any lit bomb (above 31) goes back to an unlit bomb
                                                    // (4), and leaves the queue that counts fuses up.
                                                    if (cellContent > 31) {
                                                        cellState[targetCell] = 4;
                                                        for (k = 0; k < bombCount; k++) {
                                                            if ((bombQueue[k] & 0xff) == targetCell) {
                                                                bombQueue[k] = bombQueue[--bombCount];
                                                            }
                                                        }
                                                        tilesUpdated = true;
                                                        computeLaserFlags();
                                                    }
                                                }
                                                break;
                                            }
                                            // Places states 5..12 (slotType - 3). Types 8..11 give
                                            // emitters in states 5..8 and types 12..15 fans in
                                            // states 9..12, under the same rules as mirrors.
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                            case 14:
                                            case 15: {
                                                if ((tileX != targetX || tileY != targetY)
                                                        && (cellContent == 0 || cellContent == 31) && cellId < 47) {
                                                    cellState[targetCell] = (byte) (slotType - 3);
                                                    tilesUpdated = true;
                                                    computeLaserFlags();
                                                }
                                                break;
                                            }
                                            // Blast item. On the player's tile it kills a standing
                                            // player even when shielded and pushes a player out of
                                            // a pool. In a hole it either arms a climb or, when
                                            // the cell is blocked, destroys a mirror or fan there.
                                            // Elsewhere it sets an unlit bomb to 82, which
                                            // explodes next frame, or destroys a mirror, emitter
                                            // or fan with a short explosion.
                                            case 16: {
                                                if (tileX == targetX && (tileY == targetY || (tileY == targetY + 2 && mode == modeHole))) {
                                                    sfx.playSound(2);
                                                    if (mode == modeStand) {
                                                        shielded = false;
                                                        mode = modeDead;
                                                        loadPlayerImage(10);
                                                        routeFound = false;
                                                        tilesUpdated = true;
                                                    } else {
                                                        if (mode == modePool && playerFrame > 2) {
                                                            mode = modeLeavePool;
                                                            tilesUpdated = true;
                                                        } else {
                                                            if (mode == modeHole) {
                                                                if (tileY == targetY + 2) {
                                                                    targetCell += 32;
                                                                    tilesUpdated = true;
                                                                    climbPending = true;
                                                                } else {
                                                                    // Blocked here means the cell holds anything other
                                                                    // than 0, 3 or 13..31, is a wall, or lies in a beam.
                                                                    // Only a free cell arms the climb.
                                                                    if ((cellContent != 0 && cellContent != 3
                                                                            && (cellContent <= 12 || cellContent >= 32))
                                                                            || cellId >= 47 || blocked) {
                                                                        if ((cellContent > 0 && cellContent < 3) || (cellContent > 8 && cellContent < 13)) {
                                                                            sfx.playSound(2);
                                                                            sfx.vibrate(100, 700);
                                                                            queueExplosion(targetCell, 3, false);
                                                                            tilesUpdated = true;
                                                                            computeLaserFlags();
                                                                        }
                                                                    } else {
                                                                        tilesUpdated = true;
                                                                        climbPending = true;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    if (cellContent == 4) {
                                                        cellState[targetCell] = 82;
                                                        bombQueue[bombCount] = ((byte) targetCell);
                                                        tilesUpdated = true;
                                                        bombCount++;
                                                    } else {
                                                        if ((cellContent > 0 && cellContent < 3) || (cellContent > 4 && cellContent < 13)) {
                                                            sfx.playSound(2);
                                                            sfx.vibrate(100, 700);
                                                            queueExplosion(targetCell, 3, false);
                                                            tilesUpdated = true;
                                                            computeLaserFlags();
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        // A successful use spends one item. An emptied slot is
                                        // closed up by moving later entries one place left. The
                                        // bar is then redrawn from the used slot onward, and the
                                        // cursor returns to bare mode.
                                        if (tilesUpdated) {
                                            if (--slotCounts[selectedSlot - 1] <= 0) {
                                                for (k = selectedSlot - 1; k < 7; k++) {
                                                    slotCounts[k] = slotCounts[k + 1];
                                                    slotTypes[k] = slotTypes[k + 1];
                                                }
                                            }
                                            firstSlot = selectedSlot;
                                            lastSlot = 8;
                                            redrawSlots = true;
                                            selectedSlot = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No key is down, so the cursor speed and its step counter reset.
                    stepSize = 2;
                    stepCount = 0;
                    keyUpSeen = true;
                }

                // Keeps the cursor's top-left corner within 0..114 on both axes; checked only on
                // frames with movement.
                if (stepCount > 0 || stepSize > 2) {
                    if (cursorX < 0) cursorX = 0;
                    if (cursorY < 0) cursorY = 0;
                    if (cursorX > 114) cursorX = 114;
                    if (cursorY > 114) cursorY = 114;
                }
                // Scrolling keeps the cursor centre within 54..74. Outside that band the view
                // scrolls one step, plus one more for each full 8 pixels beyond it, at most 8
                // steps a frame. Example: centreX 90 is 16 past 74, giving 16 / 8 + 1 = 3
                // scrollRight calls.
                int centerX = cursorX + 7;
                int centerY = cursorY + 7;

                if (centerY > 74) {
                    k = ((centerY - 74) >> 3) + 1;
                    if (k > 8) k = 8;
                    for (i = 0; i < k; i++) {
                        tileLayer.scrollDown();
                    }
                } else {
                    if (centerY < 54) {
                        k = ((54 - centerY) >> 3) + 1;
                        if (k > 8) k = 8;
                        for (i = 0; i < k; i++) {
                            tileLayer.scrollUp();
                        }
                    }
                }

                if (centerX > 74) {
                    k = ((centerX - 74) >> 3) + 1;
                    if (k > 8) k = 8;
                    for (i = 0; i < k; i++) {
                        tileLayer.scrollRight();
                    }
                } else {
                    if (centerX < 54) {
                        k = ((54 - centerX) >> 3) + 1;
                        if (k > 8) k = 8;
                        for (i = 0; i < k; i++) {
                            tileLayer.scrollLeft();
                        }
                    }
                }

                // Once stepCount passes stepSize, the step grows by 2, up to 16. Holding RIGHT
                // moves 2, 2, 4, 4, 4, 6, ... pixels on successive frames.
                if (stepCount > stepSize && stepSize < 16) {
                    stepSize += 2;
                    stepCount = 0;
                }

                // Player logic runs after this frame's input, so a route or item use takes effect
                // in the same pass.
                updatePlayer();
            }
            repaint();
            serviceRepaints();
            // Example: a pass that took 40 ms sleeps 110 ms; one that took 150 ms or more still
            // sleeps 10 ms.
            frameTimeMs = System.currentTimeMillis() - time;
            try {
                if (frameTimeMs < 150) {
                    Thread.sleep(150 - frameTimeMs);
                } else {
                    Thread.sleep(10);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Advances the player one frame according to mode. In modeStand it walks one step of the
     * route, tests beams and handles the cell it arrives on. The other modes play their animations
     * and switch mode when they finish. It can also start the next level or open a menu page, and
     * returns early in those cases.
     */
    public void updatePlayer() {
        int i, k, dir, f;

        if (mode == modeStand) {
            if (moving) {
                idleTicks = 0;
                idleVariant = 100;
                falling = false;
                // Images 0..7 are the walking images for the eight directions, so moveDir doubles
                // as the image index.
                if (moveDir != imageIndex) {
                    loadPlayerImage(moveDir);
                }
                // Walking frames run 2, 4, 6, 2, ...; frame 0 is kept for standing.
                if (playerFrame >= 6) {
                    playerFrame = 2;
                } else {
                    playerFrame += 2;
                }
                // Two pixels per axis per frame, so a 16-pixel tile takes 8 frames.
                playerX += dirVectors[moveDir << 1] << 1;
                playerY += dirVectors[1 + (moveDir << 1)] << 1;
                // Vertical moves only change playerY, so they finish on the row grid. Every other
                // direction changes playerX, which is tested instead.
                if (moveDir == 0 || moveDir == 4) {
                    // Tile row y is stored as playerY = 16y - 15. The expression (playerY
                    // - 17) & 15 is 0 exactly on that grid; for y = 2, 17 - 17 = 0.
                    if (((playerY - 17) & 15) == 0) {
                        moving = false;
                    }
                } else {
                    // On the grid playerX = 16 * column - 1, so playerX + 1 is a multiple of 16
                    // there; for column 3, 47 + 1 = 48.
                    if (((playerX + 1) & 15) == 0) {
                        moving = false;
                    }
                }
                // On arrival, the new cell's contents (refreshCell) and the beam test
                // (pendingCheck) are handled further down in this same call.
                if (!moving) {
                    refreshCell = true;
                    onBeam = false;
                    pendingCheck = true;
                }
                // curX and curY follow the sprite and switch to the next cell halfway through a
                // step. tileX and tileY already hold the destination from the moment the step
                // began. At playerX 47, playerY 17: (47 + 9) / 16 = 3 and (17 + 27) / 16 = 2.
                curX = (playerX + 9) >> 4;
                curY = (playerY + 27) >> 4;
            } else {
                // A still player whose cell carries a beam dies here, before the pendingCheck test
                // below is reached.
                cellIdx = tileX + (tileY << 4);
                if (laserFlags[cellIdx] != 0) {
                    onBeam = true;
                    loadPlayerImage(10);
                    mode = modeDead;
                    routeFound = false;
                    return;
                }
                // Idle timer: at 50 the standing image is reloaded. Past 100 one of three idle
                // variants (0..2) is chosen; Math.abs keeps a negative remainder in range. The
                // variant plays until 130, and idleVariant 100 means none is chosen.
                idleTicks += 2;
                if (idleTicks == 50) {
                    loadPlayerImage(4);
                }
                if (idleTicks > 100) {
                    if (idleVariant == 100) {
                        idleVariant = (byte) Math.abs(tileLayer.rng.nextInt() % 3);
                    } else {
                        // Called on every frame of the variant. Once image 11 is loaded, this only
                        // resets playerFrame, which the lines below set again. idleTicks grows by
                        // 2 a frame, so variant 0 shows frames 0..2 and variant 2 frames 4..6 over
                        // 14 frames. At idleTicks 124 these are frames 2 and 6.
                        loadPlayerImage(11);
                        if (idleTicks < 130) {
                            if (idleVariant == 0) {
                                playerFrame = (idleTicks - 100) / 10;
                            } else {
                                if (idleVariant == 1) {
                                    playerFrame = 3;
                                } else {
                                    if (idleVariant == 2) {
                                        playerFrame = 4 + (idleTicks - 100) / 10;
                                    }
                                }
                            }
                        } else {
                            idleTicks = 0;
                            idleVariant = 100;
                            loadPlayerImage(4);
                        }
                    }
                }
            }
            if (!moving) {
                cellIdx = tileX + (tileY << 4);
                k = laserFlags[cellIdx];
                // pendingCheck is set on arrival and by computeLaserFlags. Entering a beam uses up
                // a shield or kills. onBeam then stays set until a check finds the cell clear, so
                // this test does not hit a shielded player twice for the same beam.
                if (pendingCheck) {
                    pendingCheck = false;
                    if (onBeam) {
                        if (k == 0) {
                            onBeam = false;
                        }
                    } else {
                        if (k != 0) {
                            onBeam = true;
                            if (shielded) {
                                shielded = false;
                                loadPlayerImage(imageIndex);
                            } else {
                                loadPlayerImage(10);
                                mode = modeDead;
                                routeFound = false;
                            }
                        }
                    }
                }
                // Runs once per arrival: picks up an item, enters a pool or hole, or finishes the
                // level.
                if (refreshCell) {
                    refreshCell = false;
                    int content = cellState[cellIdx];
                    byte floor = levelA[cellIdx];
                    // Items are states 14..30, stored as type content-14 (0..16), one entry per
                    // type in itemHints. Only slots 0..6 are searched. The first slot that is
                    // empty or holds the same type is used, and an empty slot earlier in the list
                    // wins over a matching one later. A stack holds up to 9.
                    if (content > 13 && content < 31) {
                        // pick up an item into the first matching or free slot
                        for (i = 0; i < 7; i++) {
                            f = slotCounts[i];
                            if (f <= 0 || slotTypes[i] == content - 14) {
                                if (f < 9) {
                                    if (f < 0) {
                                        f = 0;
                                    }
                                    slotTypes[i] = (byte) (content - 14);
                                    slotCounts[i] = (byte) (f + 1);
                                    sfx.playSound(5);
                                    redrawSlots = true;
                                    firstSlot = i + 1;
                                    lastSlot = i + 2;
                                    int hint = itemHints[slotTypes[i]];
                                    // Each of the 8 itemHints groups shows its menu page (hint +
                                    // 6) once per loadResources, and only while optionFlags[2] is
                                    // set.
                                    if (optionFlags[2] && !hintShown[hint]) {
                                        hintShown[hint] = true;
                                        menu.menuId = 20;
                                        menu.setMenu(hint + 6);
                                        pauseDrawn = false;
                                        gameState = statePause;
                                        keyUpSeen = false;
                                    }
                                }
                                break;
                            }
                        }
                        // The item leaves the board even when no slot took it, because all seven
                        // were full or its stack was already at 9.
                        cellState[cellIdx] = 0;
                    } else {
                        // Floor 45 starts the pool animation.
                        if (floor == 45) {
                            mode = modePool;
                            sfx.playSound(4);
                            routeFound = false;
                            loadPlayerImage(8);
                        } else {
                            // A beam on the arrival cell uses up a shield or kills the player.
                            // Nothing happens if onBeam is already set by the earlier test in this
                            // call.
                            if (k != 0) {
                                if (onBeam) {
                                    if (k == 0) {
                                        onBeam = false;
                                    }
                                } else {
                                    if (k != 0) {
                                        onBeam = true;
                                        if (shielded) {
                                            shielded = false;
                                            loadPlayerImage(imageIndex);
                                        } else {
                                            routeFound = false;
                                            loadPlayerImage(10);
                                            mode = modeDead;
                                        }
                                    }
                                }
                            } else if (content == 3) {
                                // falling is still true right after climbing out through modeClimb.
                                // This keeps the player from dropping back into the same hole on
                                // the first check.
                                if (!falling) {
                                    if (shielded) {
                                        shielded = false;
                                        loadPlayerImage(imageIndex);
                                        if (k != 0) {
                                            onBeam = true;
                                            routeFound = false;
                                            loadPlayerImage(10);
                                            mode = modeDead;
                                        }
                                    } else {
                                        // Drops into the hole. Image 9 starts at fallOffset -6,
                                        // and refreshCell makes the first modeHole frame look for
                                        // fans that push the player along.
                                        mode = modeHole;
                                        falling = false;
                                        refreshCell = true;
                                        routeFound = false;
                                        loadPlayerImage(9);
                                        fallOffset = -6;
                                    }
                                } else {
                                    falling = false;
                                }
                            } else if (floor == 46 || content == 13) {
                                sfx.playSound(1);
                                levelRecords[levelNumber] = 2;
                                levelNumber++;
                                accessRecords(false);
                                try {
                                    Thread.sleep(700L);
                                } catch (Exception e) {}
                                if (levelNumber < RECORD_SIZE) {
                                    startLevel();
                                } else {
                                    menu.menuId = 0;
                                    menu.setMenu(14);
                                    pauseDrawn = false;
                                    gameState = statePause;
                                    keyUpSeen = false;
                                }
                                return;
                            }
                        }
                    }
                }

                // Follows the costs floodFill left. minCost starts at the current cell's cost.
                // canStepTo accepts a neighbour only when it is strictly cheaper, then lowers
                // minCost, so k ends on the cheapest neighbour. Straight directions are tried
                // before diagonals, so a diagonal wins only when strictly cheaper, and ties go to
                // the first direction tried. At cost 0, the tapped cell, nothing is cheaper and
                // the route ends.
                k = 8;
                if (routeFound) {
                    minCost = cellCost[cellIdx];
                    for (f = 0; f < 8; f += 2) {
                        dir = dirs8[f];
                        if (canStepTo(dir)) {
                            k = f;
                        }
                    }
                    for (f = 1; f < 8; f += 2) {
                        dir = dirs8[f];
                        if (canStepTo(dir)) {
                            k = f;
                        }
                    }
                    if (k == 8) {
                        routeFound = false;
                        if (idleVariant == 100) {
                            playerFrame = 0;
                        }
                    } else {
                        moving = true;
                        moveDir = k;
                        // tileX and tileY take the destination cell at once, so a new floodFill or
                        // item tap already treats the player as standing there.
                        tileX = curX + dirVectors[k << 1];
                        tileY = curY + dirVectors[(k << 1) + 1];
                        loadPlayerImage(moveDir);
                    }
                } else {
                    if (idleVariant == 100) {
                        playerFrame = 0;
                    }
                }
            }
        } else {
            // Every mode other than modeStand: hole, climb, pool, leaving the pool, and dead.
            cellIdx = tileX + (tileY << 4);
            // Laser tests are skipped while in the hole (modeHole, modeClimb). In modePool a hit
            // switches to modeLeavePool and sets shielded, keeping the animation frame.
            if (mode != modeHole && mode != modeClimb && pendingCheck) {
                pendingCheck = false;
                if (onBeam) {
                    if (laserFlags[cellIdx] == 0) {
                        onBeam = false;
                    }
                } else {
                    if (laserFlags[cellIdx] != 0) {
                        onBeam = true;
                        if (mode == modePool) {
                            mode = modeLeavePool;
                            shielded = true;
                            k = playerFrame;
                            loadPlayerImage(8);
                            playerFrame = k;
                        }
                    }
                }
            }
            // Climbing out: playerFrame falls by 2 and the sprite lowers every third frame until it
            // reaches 0, then the player stands again.
            if (mode == modeClimb) {
                if (playerFrame > 0) {
                    animTicks++;
                    if (animTicks > 2) {
                        animTicks = 0;
                        playerFrame -= 2;
                        fallOffset += 4;
                        if (playerFrame < 4) {
                            // Example: frame 6 steps to 4, then to 2 with offset -(6 + 8) = -14,
                            // then to 0 with offset -6. The next pass stands the player up with
                            // offset 0.
                            fallOffset = -(6 + playerFrame * 4);
                        }
                        slideTicks = 0;
                    }
                } else {
                    mode = modeStand;
                    fallOffset = 0;
                    refreshCell = true;
                    onBeam = false;
                    falling = true;
                    loadPlayerImage(4);
                }
            }
            // Dropping in: playerFrame rises to 5 while the sprite moves up 4 pixels per step. From
            // then on it alternates between 5 and 6.
            if (mode == modeHole) {
                // Example: from frame 0 and offset -6, the frame rises every second pass until
                // frame 5 at offset -26. After that the offset bobs between -26 and -24 every five
                // passes.
                if (playerFrame < 5) {
                    animTicks += 2;
                    if (animTicks > 3) {
                        animTicks = 0;
                        playerFrame++;
                        fallOffset -= 4;
                        slideTicks = 0;
                    }
                } else {
                    animTicks++;
                    if (animTicks > 4) {
                        fallOffset += 2;
                        animTicks = 0;
                        if (playerFrame >= 6) {
                            fallOffset -= 4;
                            playerFrame = 5;
                        } else {
                            playerFrame++;
                        }
                    }

                    // A slide carries the player through the hole toward moveDir at 2 pixels per
                    // axis per frame, with the same grid test as walking. curX and curY follow.
                    if (falling) {
                        playerX += dirVectors[moveDir << 1] << 1;
                        playerY += dirVectors[1 + (moveDir << 1)] << 1;
                        if (moveDir == 0 || moveDir == 4) {
                            if (((playerY - 17) & 15) == 0) {
                                falling = false;
                                refreshCell = true;
                            }
                        } else {
                            if (((playerX + 1) & 15) == 0) {
                                falling = false;
                                refreshCell = true;
                            }
                        }
                        curX = (playerX + 9) >> 4;
                        curY = (playerY + 27) >> 4;
                    }

                    // With climbPending set, the player climbs out as soon as the cell under them
                    // is free. Free means state 0, 3 or 13..31, no wall, and no laser.
                    if (!falling && climbPending) {
                        targetCell = curX + (curY << 4);
                        if ((cellState[targetCell] == 0 || cellState[targetCell] == 3)
                                || (cellState[targetCell] > 12 && cellState[targetCell] < 32)) {
                            if (levelA[targetCell] < 47) {
                                if (laserFlags[targetCell] == 0) {
                                    climbPending = false;
                                    tileX = curX;
                                    tileY = curY;
                                    mode = modeClimb;
                                    return;
                                }
                            }
                        }
                    }

                    // Slide check, run when the player is not sliding or has just reached a cell.
                    // Fans one or two cells away push the player away from their own side: state 9
                    // above pushes down, 11 below pushes up, 10 on the left pushes right and 12 on
                    // the right pushes left. The sums are clamped to -1..1 and matched against
                    // dirVectors, and opposite pushes cancel. Example: state 10 in the cell to the
                    // left gives f = 1, i = 0, which is direction 2.
                    if (!falling || refreshCell) {
                        boolean slideFound = false;
                        if (refreshCell || !falling) {
                            refreshCell = false;
                            pendingCheck = false;
                            tileX = curX;
                            tileY = curY;
                            cellIdx = tileX + (tileY << 4);
                            f = 0;
                            i = 0;
                            slideTicks = 0;
                            // The index tests keep each lookup on the board. The tileX and tileY
                            // tests refuse a push that would carry the player past the edge.
                            if (cellIdx > 31 && cellState[cellIdx - 32] == 9) {
                                if (tileY < 9) {
                                    i++;
                                }
                            }
                            if (cellIdx < 128 && cellState[cellIdx + 32] == 11) {
                                if (tileY > 0) {
                                    i--;
                                }
                            }

                            if (tileX > 1 && cellState[cellIdx - 2] == 10) {
                                if (tileX < 15) {
                                    f++;
                                }
                            }
                            if (tileX < 14 && cellState[cellIdx + 2] == 12) {
                                if (tileX > 0) {
                                    f--;
                                }
                            }
                            if (cellIdx > 15 && cellState[cellIdx - 16] == 9) {
                                if (tileY < 9) {
                                    i++;
                                }
                            }

                            if (cellIdx < 144 && cellState[cellIdx + 16] == 11) {
                                if (tileY > 0) {
                                    i--;
                                }
                            }
                            if (tileX > 0 && cellState[cellIdx - 1] == 10) {
                                if (tileX < 15) {
                                    f++;
                                }
                            }
                            if (tileX < 15 && cellState[cellIdx + 1] == 12) {
                                if (tileX > 0) {
                                    f--;
                                }
                            }

                            // slideTicks becomes 1 for any remaining push, and falling then
                            // carries the player one cell. Arrival sets refreshCell, so this check
                            // runs again there.
                            if (f != 0 || i != 0) {
                                slideTicks = 1;
                            }
                            if (i > 1) {
                                i = 1;
                            }
                            if (i < -1) {
                                i = -1;
                            }
                            if (f > 1) {
                                f = 1;
                            }
                            if (f < -1) {
                                f = -1;
                            }

                            k = 8;
                            for (int j = 0; j < 16; j += 2) {
                                if (dirVectors[j] == f && dirVectors[j + 1] == i) {
                                    k = j >> 1;
                                    break;
                                }
                            }
                            if (k != 8) {
                                moveDir = k;
                                slideFound = true;
                            }
                        }
                        if (slideTicks > 0) {
                            if (!slideFound) {
                                slideTicks--;
                            }
                        }

                        if (slideTicks > 0) {
                            falling = true;
                        }
                    }
                }
            }

            // Death animation: frames 0, 2, 4, 6, 8, one step every fourth pass, with sound 6 on
            // the first step. After that frames 7 and 8 alternate.
            if (mode == modeDead) {
                if (playerFrame < 7) {
                    animTicks++;
                    if (animTicks > 3) {
                        if (playerFrame == 0) {
                            sfx.playSound(6);
                        }
                        animTicks = 0;
                        playerFrame += 2;
                    }
                } else {
                    animTicks++;
                    if (animTicks > 20) {
                        animTicks = 0;
                        if (playerFrame >= 8) {
                            playerFrame = 7;
                            animTicks = 10;
                        } else {
                            playerFrame++;
                        }
                    }
                }
            } else {
                // The image 8 frames are stepped to 3. At 3, shielded is set and the colours
                // swap; after that the frame alternates between 3 and 4.
                if (mode == modePool) {
                    if (playerFrame < 3) {
                        animTicks++;
                        if (animTicks > 3) {
                            animTicks = 0;
                            pendingCheck = true;
                            onBeam = false;
                            playerFrame++;
                            if (playerFrame == 3) {
                                shielded = true;
                                loadPlayerImage(8);
                                playerFrame = 3;
                            }
                        }
                    } else {
                        animTicks++;
                        if (animTicks > 20) {
                            animTicks = 0;
                            if (playerFrame >= 4) {
                                playerFrame = 3;
                            } else {
                                playerFrame++;
                                animTicks = 10;
                            }
                        }
                    }
                } else {
                    // The frames unwind to 0, then the player returns to the standing image in
                    // modeStand.
                    if (mode == modeLeavePool) {
                        if (playerFrame > 0) {
                            animTicks++;
                            if (animTicks > 3) {
                                animTicks = 0;
                                playerFrame--;
                            }
                        } else {
                            mode = modeStand;
                            loadPlayerImage(4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests one neighbour of cellIdx for the route step in updatePlayer. The column tests stop
     * offsets that would wrap from column 0 or 15 to the other side, and the range test keeps rows
     * 0..9. On success minCost is lowered, which makes later calls in the same scan stricter.
     */
    public boolean canStepTo(int dir) {
        nextCell = cellIdx + dir;
        if ((cellIdx & 15) == 0 && (dir == -1 || dir == -17 || dir == 15)) {
            return false;
        }
        if ((cellIdx & 15) == 15 && (dir == 1 || dir == -15 || dir == 17)) {
            return false;
        }
        if (nextCell > 159 || nextCell < 0) {
            return false;
        }
        if (cellCost[nextCell] < minCost) {
            minCost = cellCost[nextCell];
            return true;
        }
        return false;
    }

    /**
     * Costs per cell: 127 impassable, 126 not yet reached, 125 the player's own cell, 0 the tapped
     * cell. Levels grow outward from the tapped cell until a neighbour of cost 125 is reached,
     * which sets routeFound. The first pass also blocks laser cells, levelA 45 and holes (3). The
     * second pass runs only when the first found no route, and lets those cells through.
     */
    public void floodFill(int tx, int ty) {
        int x, y;
        routeFound = false;
        // Routes are built only for a standing player; in any other mode routeFound stays false.
        if (mode != modeStand) {
            return;
        }
        for (x = 0; x < 2; x++) {
            cellIdx = 0;
            while (cellIdx < 160) {
                if (levelA[cellIdx] > 46) {
                    cellCost[cellIdx] = 127;
                } else {
                    // First pass only: beam cells, floor 45 and holes are also blocked.
                    if (x == 0 && (laserFlags[cellIdx] != 0 || levelA[cellIdx] == 45 || cellState[cellIdx] == 3)) {
                        cellCost[cellIdx] = 127;
                    } else {
                        // Mirrors (1, 2), unlit bombs, emitters and fans (4..12) and lit bombs (32
                        // and up) block in both passes. States 0, 3 and 13..31 are open.
                        if (cellState[cellIdx] > 0 && cellState[cellIdx] < 3) {
                            cellCost[cellIdx] = 127;
                        } else {
                            if (cellState[cellIdx] > 3 && cellState[cellIdx] < 13) {
                                cellCost[cellIdx] = 127;
                            } else {
                                if (cellState[cellIdx] > 31) {
                                    cellCost[cellIdx] = 127;
                                } else {
                                    cellCost[cellIdx] = 126;
                                }
                            }
                        }
                    }
                }
                cellIdx++;
            }
            // A tapped cell that is impassable gets no search at all in that pass, so routeFound
            // stays false and the player does not move.
            if (cellCost[tx + (ty << 4)] != 127) {
                cellCost[tx + (ty << 4)] = 0;
                // If the tap is on the player's own cell, this overwrites its 0, so no cell has
                // level 0 and neither pass finds a route.
                cellCost[tileX + (tileY << 4)] = 125;
                floodLevel = 0;
                // Breadth-first search by level. Each level scans all 160 cells for cost
                // floodLevel and marks their unreached neighbours with floodLevel + 1. It stops
                // when a neighbour is the player's cell, or after 100 levels.
                while (floodLevel < 100) {
                    for (cellIdx = 0; cellIdx < 160; cellIdx++) {
                        if (cellCost[cellIdx] == floodLevel) {
                            for (y = 0; y < 8; y++) {
                                markFloodCell(cellIdx + dirs8[y]);
                            }
                            if (routeFound) {
                                break;
                            }
                        }
                    }
                    if (routeFound) break;
                    floodLevel++;
                }

                if (routeFound) {
                    return;
                }
            }
        }
    }

    /**
     * Marks one neighbour of cellIdx. From column 0 only columns 0 and 1 are accepted, and from
     * column 15 only 14 and 15, which rejects offsets that wrap a row. Example: cell 16 (column 0,
     * row 1) with offset +15 gives 31, column 15, and is rejected. Only unreached cells (126) are
     * written, so the first level to reach a cell keeps it.
     */
    public void markFloodCell(int fx) {
        if (fx > 159 || fx < 0) {
            return;
        }
        if ((cellIdx & 15) == 0 && (fx & 15) > 1) {
            return;
        }
        if ((cellIdx & 15) == 15 && (fx & 15) < 14) {
            return;
        }
        if (cellCost[fx] == 125) {
            routeFound = true;
            return;
        }
        if (cellCost[fx] == 126) {
            cellCost[fx] = (byte) (floodLevel + 1);
        }
    }

    /**
     * index selects an entry of imageOffsets, imageSizes, frameWidths and oldColors: 0..11.
     * oldColors[index] true means the bytes hold colorsOld, and shielded true requires
     * colorsNew. When the two flags are equal a swap is due, and the image is rebuilt even if the
     * index is unchanged. playerFrame is always zeroed here, which is why several callers save and
     * restore it around the call.
     */
    public void loadPlayerImage(int index) {
        playerFrame = 0;
        if (imageIndex != index || shielded == oldColors[index]) {
            if (shielded == oldColors[index]) {
                // The colours are swapped in the raw bytes before decoding, so the new Image comes
                // out in the palette that shielded calls for.
                patchCrc(imageOffsets[index], shielded);
                oldColors[index] = !shielded;
            }
	        // Dropping the reference before decoding lets the collector free the old image first.
	        playerImage = null;
            System.gc();
            imageIndex = index;
            playerFrame = 0;
            playerImage = Image.createImage(fleepData, imageOffsets[imageIndex], imageSizes[imageIndex]);
            System.gc();
        }
    }

    int imageIndex = 0;

    /**
     * Key codes that run compares with lastKey, for the four directions and the two soft keys.
     */
    static final int DOWN = -2;
    static final int UP = -1;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    public static final int KEY_SOFT1 = -6;
    public static final int KEY_SOFT2 = -7;

    /**
     * Cell index offsets for the eight directions, in the same order as the pairs in dirVectors:
     * up, up-right, right, down-right, down, down-left, left, up-left.
     */
    byte[] dirs8 = new byte[]{-16, -15, 1, 17, 16, 15, -1, -17};


    boolean rendering = false;

    /**
     * The playfield is 128×112, drawn as a 10×9 window of 16-pixel tiles starting at
     * tileLayer.pixelX + 8. The slot bar sits below at y 112.
     */
    protected void paint(Graphics g) {
        rendering = true;
        // Wraps this call's Graphics, so it is fetched again on each paint.
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (gameState == stateGame) {
            Sprite tmpSprite;
            heroVisible = false;
            byte frameWidth = frameWidths[imageIndex];
            // The board is clipped to the top 112 rows so it never covers the slot bar, which is
            // drawn only while redrawSlots is set.
            g.setClip(0, 0, 128, 112);
            tileLayer.drawBands();
            viewX = tileLayer.pixelX + 8;
            viewY = tileLayer.pixelY;
            // Example: viewX 40 gives subX 8 and tileBaseX 2, so view column 0 shows map column 2
            // at x = -8.
            subX = viewX & 15;
            subY = viewY & 15;
            tileBaseX = viewX >> 4;
            tileBaseY = viewY >> 4;
            // Each row draws walls, objects and beams in that order. In the player's row the
            // player comes next, and then walls, mirrors, bombs, emitters, fans and beams are
            // drawn again over the sprite.
            for (viewRow = 0; viewRow < 9; viewRow++) {
                screenY = (viewRow << 4) - subY;
                cellRow = viewRow + tileBaseY;
                if (cellRow > 9) break;
                rowBase = cellRow << 4;
                for (viewCol = 0; viewCol < 10; viewCol++) {
                    pixelX = (viewCol << 4) - subX;
                    cellCol = viewCol + tileBaseX;
                    if (cellCol > 15) continue;
                    drawIdx = rowBase + cellCol;
                    cellValue = levelA[drawIdx];
                    // A wall sprite is drawn only for a wall cell whose upper neighbour is not a
                    // wall, raised 6 pixels. Its frame is the floor id minus 47.
                    if (viewRow > 0 && cellValue > 46 && levelA[drawIdx - 16] < 47) {
                        wallSprite.frame = cellValue - 47;
                        wallSprite.setPosition(pixelX, screenY - 6);
                        wallSprite.drawClipped(g);
                    }
                    // cellState is drawn by range: 1..2 mirrors, 3 the hole, 4 an unlit bomb, 5..8
                    // emitters, 9..12 fans, 13 its own animated sprite, 14..30 items over an empty
                    // item frame, 31 dust, and 32 and up a lit bomb.
                    cellValue = cellState[drawIdx];
                    if (cellValue != 0) {
                        if (cellValue < 3) {
                            mirrorSprite.frame = cellValue - 1;
                            mirrorSprite.setPosition(pixelX + 3, screenY - 13);
                            mirrorSprite.drawClipped(g);
                        } else if (cellValue == 3) {
                            if (!heroVisible || cellCol != curX || cellRow != curY) {
                                hotPlaceSprite.frame = animFrame;
                                hotPlaceSprite.setPosition(pixelX, screenY);
                                hotPlaceSprite.drawClipped(g);
                            }
                        } else if (cellValue == 4) {
                            bombSprite.setPosition(pixelX + 2, screenY - 4);
                            bombSprite.drawClipped(g);
                        } else if (cellValue < 9) {
                            spriteIdx = cellValue - 5;
                            gorguliaSprite.frame = spriteIdx;
                            spriteIdx <<= 1;
                            gorguliaSprite.setPosition(pixelX + emitterOffsets[spriteIdx], screenY + emitterOffsets[spriteIdx + 1]);
                            gorguliaSprite.drawClipped(g);
                        } else if (cellValue < 13) {
                            spriteIdx = cellValue - 9;
                            if (fanFrame != 3) {
                                airSprite.frame = spriteIdx * 3 + fanFrame;
                            } else {
                                airSprite.frame = spriteIdx * 3 + 1;
                            }
                            spriteIdx <<= 1;
                            airSprite.setPosition(pixelX + fanOffsets[spriteIdx], screenY + fanOffsets[spriteIdx + 1]);
                            airSprite.drawClipped(g);
                        } else if (cellValue == 13) {
                            diamondSprite.frame = animFrame;
                            diamondSprite.setPosition(pixelX, screenY - 4);
                            diamondSprite.drawClipped(g);
                        } else if (cellValue < 31) {
                            if (!heroVisible || cellCol != curX || cellRow != curY) {
                                itemsSprite.setPosition(pixelX, screenY);
                                itemsSprite.frame = 0;
                                itemsSprite.drawClipped(g);
                                itemsSprite.frame = cellValue - 14;
                                itemsSprite.drawClipped(g);
                            }
                        } else if (cellValue == 31) {
                            if (!heroVisible || cellCol != curX || cellRow != curY) {
                                dustSprite.setPosition(pixelX, screenY);
                                dustSprite.drawClipped(g);
                            }
                        } else {
                            bombSprite.setPosition(pixelX + 2, screenY - 4);
                            bombSprite.drawClipped(g);
                            // Lit bombs below 80 show a fuse that flickers with pulse, 80..85 a
                            // steady fuse frame, and from 86 on no fuse.
                            if (cellValue < 80) {
                                fuseSprite.frame = pulse;
                                fuseSprite.setPosition(pixelX + 6, screenY - 7);
                                fuseSprite.drawClipped(g);
                            } else {
                                if (cellValue < 86) {
                                    fuseSprite.frame = 1;
                                    fuseSprite.setPosition(pixelX + 6, screenY - 6);
                                    fuseSprite.drawClipped(g);
                                }
                            }
                        }
                    }
                    cellValue = laserFlags[drawIdx];
                    if (cellValue != 0) {
                        cellValue--;
                        tmpSprite = laserSprites[cellValue];
                        tmpSprite.frame = laserFrame;
                        tmpSprite.setPosition(pixelX + laserOffsets[cellValue << 1], screenY + laserOffsets[(cellValue << 1) + 1]);
                        tmpSprite.drawClipped(g);
                    }
                }

                // The player is drawn only in map row curY, and only when curX falls within the
                // ten visible columns.
                if (curY == cellRow) {
                    if (curX >= tileBaseX && curX < tileBaseX + 10) {
                        drawIdx = rowBase + curX;
                        cellValue = cellState[drawIdx];
                        // heroVisible records that the player stands on a hole, item or dust cell.
                        if ((cellValue > 13 && cellValue < 32) || cellValue == 3) {
                            heroVisible = true;
                            pixelX = ((curX - tileBaseX) << 4) - subX;
                        }
                        dstX = (playerX - viewX);
                        dstY = (playerY - viewY);
                        // spriteIdx is reused here for the sprite's bottom edge, as the image is
                        // 34 pixels tall.
                        spriteIdx = dstY + 34;

                        // In a hole only the shadow is drawn in row order; the sprite itself is
                        // drawn with fallOffset after the explosions.
                        if (mode == modeHole || mode == modeClimb) {
                            dstX += 2;
                            dstY += 24;
                            shadowSprite.setPosition(dstX, dstY);
                            shadowSprite.drawClipped(g);
                        } else {

                            // Idle variants are drawn 2 pixels up and to the left.
                            if (idleVariant != 100 && idleTicks > 101) {
                                dstX -= 2;
                                dstY -= 2;
                            }

                            // clip the player against wall tiles in the row below
                            int wallRow = (playerY + 30) / 16;
                            // For tile (3,2) with width 19: playerX 47, playerY 17, wallRow
                            // 2, col 2 and 4, firstline 15. The top 15 pixels are drawn whole; the
                            // rest is clipped away from the wall columns.
                            int[] col = new int[2];
                            col[0] = playerX / 16;
                            col[1] = (playerX + frameWidth) / 16;
                            boolean needCol = false;
                            boolean secondCol = false;
                            if (col[0] > -1 && levelA[(col[0]) + (wallRow * 16)] > 46) {
                                needCol = true;
                            }
                            if (col[1] < 16 && levelA[(col[1]) + (wallRow * 16)] > 46) {
                                needCol = true;
                                secondCol = true;
                            }

                            if (needCol) {
                                // firstline is the sprite height above the top of the wall row. If
                                // that would pass the board bottom at 112, it is cut there and the
                                // lower part is skipped.
                                int firstline =  (wallRow * 16 - playerY);
                                if (dstY + firstline > 111) {
                                    needCol = false;
                                    firstline -= ((dstY + firstline) - 112);
                                }
                                // The part above the wall row is drawn here. The clip is then set
                                // for the lower part, and the same image is drawn again below.
                                g.setClip(dstX, dstY, frameWidth, firstline);
                                if (playerImage != null) {
                                    g.drawImage(playerImage, dstX - playerFrame * frameWidth, dstY, 0);
                                }
                                if (needCol) {
                                    int secondLineHeight = 34;
                                    if (dstY + 34 > 111) {
                                        secondLineHeight = 34 - ((dstY + 34) - 112);
                                    }
                                    if (!secondCol) {
                                        // Wall only in the left column: the lower part is drawn
                                        // right of that column's right edge. In the example above,
                                        // 2 * 16 + 16 - 47 = 1, so the lower part starts 1 pixel
                                        // in.
                                        int secondline = ((col[0] * 16 + 16 - playerX));
                                        g.setClip(dstX + secondline, dstY + firstline, frameWidth - secondline , secondLineHeight - firstline);
                                    } else {
                                        // Wall in the right column, tested second so it wins when
                                        // both are walls. The lower part is drawn left of that
                                        // column's left edge. With playerX 47 and width 19, 19 -
                                        // (64 - 47) = 2, leaving 17 pixels.
                                        int secondline = frameWidth - (col[1] * 16 - playerX);
                                        g.setClip(dstX, dstY + firstline, frameWidth - secondline, secondLineHeight - firstline);
                                    }
                                }
                            } else if (spriteIdx > 111) {
                                // Bottom cut: the height becomes 112 - dstY.
                                g.setClip(dstX, dstY, frameWidth, (34 - (spriteIdx - 112)));
                            } else {
                                g.setClip(dstX, dstY, frameWidth, 34);
                            }
                            if (playerImage != null) {
                                g.drawImage(playerImage, dstX - playerFrame * frameWidth, dstY, 0);
                            }
                        }
                    }

                    // Holes, items, dust and state 13 are not redrawn in this pass, so the player
                    // stays on top of them.
                    for (viewCol = 0; viewCol < 10; viewCol++) {
                        pixelX = (viewCol << 4) - subX;
                        cellCol = viewCol + tileBaseX;
                        if (cellCol > 15) continue;
                        drawIdx = rowBase + cellCol;
                        cellValue = levelA[drawIdx];
                        if (viewRow > 0 && cellValue > 46 && levelA[drawIdx - 16] < 47) {
                            wallSprite.frame = cellValue - 47;
                            wallSprite.setPosition(pixelX, screenY - 6);
                            wallSprite.drawClipped(g);
                        }
                        cellValue = cellState[drawIdx];
                        if (cellValue != 0) {
                            if (cellValue < 3) {
                                mirrorSprite.frame = cellValue - 1;
                                mirrorSprite.setPosition(pixelX + 3, screenY - 13);
                                mirrorSprite.drawClipped(g);
                            } else if (cellValue == 4) {
                                bombSprite.setPosition(pixelX + 2, screenY - 4);
                                bombSprite.drawClipped(g);
                            } else if (cellValue > 4 && cellValue < 9) {
                                spriteIdx = cellValue - 5;
                                gorguliaSprite.frame = spriteIdx;
                                spriteIdx <<= 1;
                                gorguliaSprite.setPosition(pixelX + emitterOffsets[spriteIdx], screenY + emitterOffsets[spriteIdx + 1]);
                                gorguliaSprite.drawClipped(g);
                            } else if (cellValue > 8 && cellValue < 13) {
                                spriteIdx = cellValue - 9;
                                if (fanFrame != 3) {
                                    airSprite.frame = spriteIdx * 3 + fanFrame;
                                } else {
                                    airSprite.frame = spriteIdx * 3 + 1;
                                }
                                spriteIdx <<= 1;
                                airSprite.setPosition(pixelX + fanOffsets[spriteIdx], screenY + fanOffsets[spriteIdx + 1]);
                                airSprite.drawClipped(g);
                            }
                        }
                        cellValue = laserFlags[drawIdx];
                        if (cellValue != 0) {
                            cellValue--;
                            tmpSprite = laserSprites[cellValue];
                            tmpSprite.frame = laserFrame;
                            tmpSprite.setPosition(pixelX + laserOffsets[cellValue << 1], screenY + laserOffsets[(cellValue << 1) + 1]);
                            tmpSprite.drawClipped(g);
                        }
                    }
                }
            }

            // Explosions are drawn after every row, over walls and the player. Their positions are
            // map pixels shifted by the view.
            for (int i = 0; i < explosionCount; i++) {
                explosionSprite.frame = explosionFrame[i];
                explosionSprite.setPosition(explosionX[i] - viewX, explosionY[i] - viewY);
                explosionSprite.drawClipped(g);
            }

            // dstX is 4 pixels left of the standing position, and dstY adds fallOffset, which is
            // negative, so the sprite sits higher while in the hole.
            if (mode == modeHole || mode == modeClimb) {
                dstX = playerX - viewX - 4;
                dstY = playerY - viewY + fallOffset;
                spriteIdx = dstY + 34;
                if (spriteIdx > 111) {
                    g.setClip(dstX, dstY, frameWidth, 34 - (spriteIdx - 112));
                } else {
                    g.setClip(dstX, dstY, frameWidth, 34);
                }
                if (playerImage != null) {
                    g.drawImage(playerImage, dstX - playerFrame * frameWidth, dstY, 0);
                }
            }
            // Draws slots firstSlot to lastSlot - 1, each 16 pixels wide at y 112. Slot 0 shows
            // the cursor icon, and slot n shows the item type and count from entry n - 1.
            if (redrawSlots) {
                for (int i = firstSlot; i < lastSlot; i++) {
                    pixelX = i << 4;
                    itemsSprite.frame = 0;
                    itemsSprite.setPosition(pixelX, 112);
                    itemsSprite.draw(g);
                    if (i == 0) {
                        cursorSprite.frame = 0;
                        cursorSprite.setPosition(1, 113);
                        cursorSprite.draw(g);
                    } else {
                        if (i == selectedSlot) {
                            // The yellow frame lies in the slot bar, below the board clip set
                            // earlier, so the clip is widened to the full screen first.
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xffff00);
                            g.drawRect(pixelX + 1, 112, 14, 15);
                        }
                        if (slotCounts[i - 1] > 0) {
                            itemsSprite.frame = slotTypes[i - 1];
                            itemsSprite.draw(g);
                            digitsSprite.frame = slotCounts[i - 1];
                            digitsSprite.setPosition(pixelX + 1, 113);
                            digitsSprite.draw(g);
                        }
                    }
                }
                redrawSlots = false;
            }

            // With an item selected, its icon stands in for the cursor, one pixel up and to the
            // left.
            if (selectedSlot == 0) {
                cursorSprite.frame = pulse;
                cursorSprite.setPosition(cursorX, cursorY);
                cursorSprite.draw(g);
            } else {
                itemsSprite.frame = slotTypes[selectedSlot - 1];
                itemsSprite.setPosition(cursorX - 1, cursorY - 1);
                itemsSprite.draw(g);
            }

        } else {
            // Two 16-pixel black bars, at x 0 and x 112, frame the menu.
            if (gameState == stateMenu) {
                g.setColor(0);
                g.fillRect(0, 0, 4*4, 128);
                g.fillRect(112, 0, 4*4, 128);
                tileLayer.animateWaves();
                menu.render(g);
            }
            // The screen is copied once into tileLayer.pixels on the first paint in this state. run
            // waits for pauseDrawn before shading that copy and opening the menu, so the state has
            // to stay set for at least one paint.
            if (gameState == statePause) {
                if (!pauseDrawn) {
                    // Copied only on the first paint in this state, as 128 × 128 pixels into
                    // tileLayer.pixels with row stride mapStride.
                    directGraphics.getPixels(tileLayer.pixels, 0, tileLayer.mapStride, 0, 0, 128, 128, 444);
                }
                pauseDrawn = true;
            }
            if (gameState == stateSplash) {
                tileLayer.drawFrame(0);
            }
        }
        rendering = false;
    }

    byte[] slotTypes = new byte[8];
    byte[] slotCounts = new byte[8];
    Sprite cursorSprite = null;

    static int cursorX;
    static int cursorY;
    int pulse;
    int stepSize = 2;
    int stepCount = 0;

    /**
     * explosionX and explosionY are map pixels, with cell 35 (col 3, row 2) giving 34, 17. paint
     * subtracts viewX and viewY. At most 30 slots can exist at once.
     */
    public void queueExplosion(int cell, int anim, boolean bomb) {
        // Appends at the next free slot; the removal in run keeps live slots packed from 0. The
        // starting frame sets the lifetime: 0 for bombs, 1 for an emitter or fan hit by a beam, 3
        // for destroyed objects.
        explosionFrame[explosionCount] = (short) anim;
        explosionCell[explosionCount] = (short) cell;
        explosionBomb[explosionCount] = bomb;
        explosionX[explosionCount] = (short) (((cell & 15) << 4) - 14);
        explosionY[explosionCount] = (short) (((cell >> 4) << 4) - 15);
        explosionCount++;
    }

    /**
     * Rebuilds laserFlags from scratch by following each emitter's beam one cell at a time. wi is
     * the travel direction, taken from the emitter state minus 5: 0 right, 1 up, 2 down, 3 left. A
     * beam ends at the board edge or a wall, and at an emitter or fan, which it destroys. It
     * lights unlit bombs and reflects off mirrors. Flags: 1 vertical, 2 horizontal, 3 both, 4 and
     * 5 the two mirror kinds.
     */
    public void computeLaserFlags() {
        int cx, cy, ci, i, k;
        int wi;
        // Makes updatePlayer retest the player's cell on its next frame, since beams may have
        // moved.
        pendingCheck = true;
        for (i = 0; i < 160; i++) {
            laserFlags[i] = 0;
        }
        for (i = 0; i < 160; i++) {
            wi = cellState[i];
            if (wi > 4 && wi < 9) {
                cx = i & 15;
                cy = i >> 4;
                wi -= 5;
                k = 1;
                while (k != 0) {
                    if (wi == 0) {
                        cx++;
                    } else {
                        if (wi == 1) {
                            cy--;
                        } else {
                            if (wi == 2) {
                                cy++;
                            } else {
                                if (wi == 3) {
                                    cx--;
                                }
                            }
                        }
                    }
                    ci = cx + (cy << 4);
                    if (cx > 15 || cx < 0 || cy > 9 || cy < 0 || levelA[ci] > 46) {
                        k = 0;
                        break;
                    }
                    // A mirror adds 4 to wi, which sends it to the reflection branch below; other
                    // states leave wi under 4.
                    if (cellState[ci] > 0 && cellState[ci] < 3) {
                        wi += 4;
                    } else {
                        // An unlit bomb in the beam is lit at 32 and queued, and the beam passes
                        // on through it.
                        if (cellState[ci] == 4) {
                            cellState[ci] = 32;
                            bombQueue[bombCount] = ((byte) ci);
                            bombCount++;
                        } else {
                            if (cellState[ci] > 4 && cellState[ci] < 13) {
                                queueExplosion(ci, 1, false);
                                k = 0;
                                break;
                            }
                        }
                    }
                    // Crossing: a horizontal beam on a cell already marked vertical (1) makes 3,
                    // and so does a vertical beam on a cell marked 2.
                    if (wi == 0 || wi == 3) {
                        if (laserFlags[ci] == 1 || laserFlags[ci] == 3) {
                            laserFlags[ci] = 3;
                        } else {
                            laserFlags[ci] = 2;
                        }
                    } else {
                        if (wi > 3) {
                            wi -= 4;
                            // Mirror 1 turns right into down, up into left, down into right and
                            // left into up (wi + 2 modulo 4). Its cell is flagged 4 only for beams
                            // arriving while travelling right or up.
                            if (cellState[ci] == 1) {
                                if (wi < 2) {
                                    laserFlags[ci] = 4;
                                }
                                wi += 2;
                                if (wi > 3) {
                                    wi -= 4;
                                }
                            } else {
                                // Mirror 2 turns right into up, up into right, down into left and
                                // left into down. Its cell is flagged 5 only for beams arriving
                                // while travelling up or left.
                                if (cellState[ci] == 2) {
                                    if (wi == 1 || wi == 3) {
                                        laserFlags[ci] = 5;
                                    }
                                    if (wi == 0) {
                                        wi = 1;
                                    } else {
                                        if (wi == 1) {
                                            wi = 0;
                                        } else {
                                            if (wi == 2) {
                                                wi = 3;
                                            } else {
                                                wi = 2;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (laserFlags[ci] == 2 || laserFlags[ci] == 3) {
                                laserFlags[ci] = 3;
                            } else {
                                laserFlags[ci] = 1;
                            }
                        }
                    }
                }
            }
        }
    }

    int lastTileX;
    int lastTileY;

    /**
     * lastTileX receives the column (index & 15) and lastTileY the row. The row test rejects
     * negative indices and indices of 160 or more. States 1..12 other than 3 react: a bomb becomes
     * 80 and explodes next frame, anything else gets a short explosion slot and turns to dust.
     */
    public void detonateCell(int index) {
        lastTileX = index & 15;
        lastTileY = index >> 4;
        if (lastTileX > 15 || lastTileX < 0 || lastTileY < 0 || lastTileY > 9) {
            return;
        }
        if (cellState[index] > 0 && cellState[index] < 13) {
            if (cellState[index] != 3) {
                if (cellState[index] == 4) {
                    cellState[index] = 80;
                    bombQueue[bombCount] = ((byte) index);
                    bombCount++;
                } else {
                    queueExplosion(index, 3, false);
                }
            }
        }
    }


    /**
     * Runs on the event thread and only records the key; run acts on it on its next pass. A press
     * and release that both fall between two passes go unseen.
     */
    protected void keyPressed(int key) {
        keyHeld = true;
        lastKey = key;
    }

    protected void keyReleased(int key) {
        keyHeld = false;
    }

    /**
     * 0 is the bare cursor used for routes; 1..8 select slotTypes and slotCounts at index
     * selectedSlot - 1.
     */
    int selectedSlot = 0;
    Sprite digitsSprite = null;

    boolean keyUpSeen;

    /**
     * With cheatUnlocked every level becomes 2, and openNextLevels then finds nothing to change.
     */
    public void resetRecordFlags() {
        int i;
        for (i = 0; i < RECORD_SIZE; i++) {
            levelRecords[i] = 0;
            if (cheatUnlocked) {
                levelRecords[i] = 2;
            }
        }
        openNextLevels();
    }

    /**
     * Sets the first four levels that are not 2 to 1, scanning from level 0. Example: {2, 2, 0, 0,
     * 0, 0, ...} gives levels 2..5 the value 1. Entries already 1 count toward the four.
     */
    public void openNextLevels() {
        int sum = 0;
        for (int i = 0; i < RECORD_SIZE; i++) {
            if (levelRecords[i] != 2) {
                levelRecords[i] = 1;
                sum++;
                if (sum >= 4) {
                    return;
                }
            }
        }
    }

    /**
     * Paired by index with colorsNew; patchCrc replaces a palette entry equal to one of these
     * seven with its partner.
     */
    static int[] colorsOld = new int[]{
            0x000000, 0xB20101, 0xFF8919, 0xFFD200,
            0x7E0000, 0xFF0000, 0xFFFF00
    };
    static int[] colorsNew = new int[]{
            0x000064, 0x0137B2, 0x19ABFF, 0x00B4FF,
            0x000F7E, 0x0066FF, 0x00FFFC
    };

    /**
     * Kept as long so the 32-bit CRC values stay unsigned.
     */
    static long[] crcTable = new long[256];

    /**
     * Swaps palette entries inside the image bytes held in fleepData, then rewrites the chunk
     * checksum so it matches the changed bytes. Bytes 34–36 after baseOffset are read as a 24-bit
     * big-endian length, the 4 type bytes start at 37, and 3-byte RGB entries start at 41. For
     * example, a length of 48 gives n = 16, crcLen = 52, and a CRC written at baseOffset+89..92.
     * When oldColors is true each entry found in colorsOld becomes the colorsNew entry at the
     * same index; when it is false the swap runs the other way. Entries found in neither table
     * stay as they are.
     */
    public void patchCrc(int baseOffset, boolean oldColors) {
        // Only the low three bytes of the big-endian chunk length are read.
        int chunkLen = (((fleepData[baseOffset + 34] & 0xFF) << 16) + ((fleepData[baseOffset + 35] & 0xFF) << 8) + (fleepData[baseOffset + 36] & 0xFF));
        int n = chunkLen / 3;
        int data, check, k;
        // Each entry changes at most once, because the break stops a swapped colour from being
        // matched against a later pair.
        for (k = 0; k < n; k++) {
            boolean needUpdate = false;
            data = ((fleepData[(baseOffset + 41 + k * 3)] & 0xFF) << 16) + ((fleepData[(baseOffset + 42 + k * 3)] & 0xFF) << 8) + (fleepData[(baseOffset + 43 + k * 3)] & 0xFF);
            for (int i = 0; i < 7; i++) {
                if (oldColors) {
                    if (colorsOld[i] == data) {
                        data = colorsNew[i];
                        needUpdate = true;
                        break;
                    }
                } else {
                    if (colorsNew[i] == data) {
                        data = colorsOld[i];
                        needUpdate = true;
                        break;
                    }
                }
            }
            if (needUpdate) {
                fleepData[(baseOffset + 41 + k * 3)] = ((byte) ((data >> 16) & 0xFF));
                fleepData[(baseOffset + 42 + k * 3)] = ((byte) ((data >> 8) & 0xFF));
                fleepData[(baseOffset + 43 + k * 3)] = ((byte) ((data) & 0xFF));
            }
        }

        // CRC over the chunk type and palette data
        int crcLen = n * 3 + 4;
        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < crcLen; i++) {
            // check is a sign-extended byte, but only the low 8 bits of crc ^ check pick the table
            // entry, so the sign does not matter.
            check = fleepData[baseOffset + 37 + i];
            crc = crcTable[((int) (crc ^ check) & 0xFF)] ^ (crc >> 8);
        }

        // The final XOR completes the CRC-32 value, which is written high byte first over the four
        // bytes that follow the checked range.
        crc ^= 0xFFFFFFFFL;
        fleepData[baseOffset + 37 + crcLen] = ((byte) (((crc >> 24) & 0xFF)));
        fleepData[baseOffset + 38 + crcLen] = ((byte) (((crc >> 16) & 0xFF)));
        fleepData[baseOffset + 39 + crcLen] = ((byte) (((crc >> 8) & 0xFF)));
        fleepData[baseOffset + 40 + crcLen] = ((byte) ((crc & 0xFF)));
    }

    /**
     * Standard CRC-32 table for the reflected polynomial 0xEDB88320. patchCrc reads it, so it has
     * to be filled before the first loadPlayerImage that swaps colours.
     */
    public void buildCrcTable() {
        long crc, polynomial = 0xEDB88320L;
        for (int i = 0; i < 256; i++) {
            crc = i;
            for (int j = 8; j > 0; j--) {
                if ((crc & 1) == 1) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc >>= 1;
                }
            }
            crcTable[i] = crc;
        }
    }

    /**
     * Loads or saves the store named "Fleep": record 1 holds the 50 levelRecords bytes and record
     * 2 the three option flags as 0 or 1. Loading does nothing on an empty store, keeping the
     * current defaults. Saving overwrites both records when the store has any, and otherwise adds
     * them, so a new store gives them IDs 1 and 2 in that order. Any exception is dropped.
     */
    private void accessRecords(boolean load) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("Fleep", true);
            System.gc();
            if (load) {
                if (recordStore.getNumRecords() != 0) {
                    byte[] tmp = new byte[3];
                    recordStore.getRecord(1, levelRecords, 0);
                    recordStore.getRecord(2, tmp, 0);
                    optionFlags[0] = tmp[0] == 1;
                    optionFlags[1] = tmp[1] == 1;
                    optionFlags[2] = tmp[2] == 1;
                    tmp = null;
                }
            } else {
                byte[] tmp = new byte[3];
                tmp[0] = (byte) (optionFlags[0] ? 1 : 0);
                tmp[1] = (byte) (optionFlags[1] ? 1 : 0);
                tmp[2] = (byte) (optionFlags[2] ? 1 : 0);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, levelRecords, 0, RECORD_SIZE);
                    recordStore.setRecord(2, tmp, 0, 3);
                } else {
                    recordStore.addRecord(levelRecords, 0, RECORD_SIZE);
                    recordStore.addRecord(tmp, 0, 3);
                }
                tmp = null;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {}
        recordStore = null;
        System.gc();
    }

    Sprite explosionSprite = null;
    /**
     * One flag per hint group, cleared in loadResources.
     */
    boolean[] hintShown = new boolean[8];
    /**
     * Maps item type (state - 14) to one of 8 hint groups. Type 7 gives group 4, which opens menu
     * page 10.
     */
    byte[] itemHints = new byte[]{0, 0, 0, 1, 1, 2, 3, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7};

    /**
     * Reads the text table sr.ini; a name without a leading slash is resolved against the class's
     * package. The file holds a language count, then one entry per language (UTF name and an int
     * offset), then the blocks. Each block has a string count, the highest index, and that many
     * (index, UTF string) pairs. A locale matches when it starts with an entry's name, so "en-US"
     * matches "en".
     */
    private void readStrings() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("sr.ini"));
            String currLang = System.getProperty("microedition.locale");
            if (currLang == null) {
                currLang = "";
            }
            int langCount = stream.readInt();
            int size = 4;
            int i = 0;
            String loc;
            int len;
            // falls back to the last language entry when none matches
            do {
                loc = stream.readUTF();
                len = stream.readInt();
                // size counts the bytes read so far: 4 for the count, then 4 for each int plus 2
                // and the name's length for each readUTF. That length equals the encoded size only
                // when every character takes one byte.
                size += 4 + loc.length() + 2;
            } while (++i < langCount && !currLang.startsWith(loc));
            // len is the offset of the chosen block, so skipping len - size lands on it.
            stream.skip(len - size);

            int strCount = stream.readInt();
            int lastIndex = stream.readInt();
            // texts only grows. Strings from an earlier call stay wherever no new index overwrites
            // them.
            if (lastIndex > texts.length - 1) {
                String[] newTexts = new String[lastIndex + 1];
                System.arraycopy(texts, 0, newTexts, 0, texts.length);
                texts = newTexts;
            }
            for (int i1 = 0; i1 < strCount; i1++) {
                int ind = stream.readInt();
                texts[ind] = stream.readUTF();
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {}
    }


    /**
     * Index into levelRecords and part of the level file name; 0..49 while playing.
     */
    int levelNumber = 0;

    private long frameTimeMs;
    int explosionCount;

    /**
     * Parallel arrays, one entry per explosion slot, with explosionCount live slots packed from 0.
     */
    short[] explosionX = new short[30];
    short[] explosionY = new short[30];
    short[] explosionFrame = new short[30];
    short[] explosionCell = new short[30];
    boolean[] explosionBomb = new boolean[30];
    int bombCount;

    /**
     * Cell indices of lit bombs. Cells 128..159 are stored as negative bytes, so every read
     * applies & 0xff.
     */
    byte[] bombQueue = new byte[50];
    /**
     * Floor id per cell, row-major with 16 columns. Ids above 46 are walls that block beams,
     * routes and placement; 45 is a pool, and 46 ends the level.
     */
    static byte[] levelA = new byte[160];
    /**
     * Object state per cell, in the ranges listed in paint. 32 and up is a lit bomb counting
     * toward its explosion.
     */
    static byte[] cellState = new byte[160];
    static byte[] laserFlags = new byte[160];
    boolean redrawSlots;
    /**
     * Slot range [firstSlot, lastSlot) that paint redraws while redrawSlots is set.
     */
    int firstSlot;
    int lastSlot;

    /**
     * One of the mode constants below; updatePlayer branches on it every frame.
     */
    int mode;

    /**
     * 0..7, indexing the dirVectors pairs and dirs8, and also naming the walking image.
     */
    int moveDir;

    final int modeStand = 0;
    final int modeDead = 1;
    final int modePool = 2;
    final int modeLeavePool = 3;
    final int modeHole = 4;
    final int modeClimb = 5;

    /**
     * True while a fan slides the player through a hole; leaving modeClimb also sets it.
     */
    boolean falling;

    int slideTicks;

    boolean refreshCell;

    static byte[] cellCost = new byte[160];
    /**
     * (dx, dy) per direction in the order of dirs8; the y axis points down the screen.
     */
    byte[] dirVectors = new byte[]{0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    boolean routeFound;
    /**
     * Lowest cost seen during one route step; canStepTo reads and lowers it.
     */
    int minCost;
    int nextCell;

    int animTicks;
    int laserFrame;

    Image playerImage = null;

    /**
     * Start of each image inside fleepData. Each offset is the previous one plus its size, as in
     * 730 + 771 = 1501.
     */
    short[] imageOffsets = new short[]{
            0, 730, 1501, 2304, 3106,
            3958, 4770, 5578, 6342, 7041,
            8473, 9796,
    };

    short[] imageSizes = new short[]{
            730, 771, 803, 802, 852, 812, 808, 764, 699, 1432, 1323, 1174,
    };

    /**
     * Width of one animation frame in each image. paint selects a frame by shifting the image left
     * by playerFrame * width under a clip that is one frame wide.
     */
    byte[] frameWidths = new byte[]{19, 19, 19, 19, 19, 19, 19, 19, 20, 28, 19, 21};
    boolean moving;
    int playerFrame;
    /**
     * Per image, whether its bytes in fleepData currently hold colorsOld; loadResources sets every
     * entry true.
     */
    boolean[] oldColors = new boolean[12];

    int cellValue;
    /**
     * Set by the shield item and by a pool. It also decides which palette the image uses, so each
     * change is followed by a loadPlayerImage call.
     */
    boolean shielded;
    /**
     * Asks the beam code in updatePlayer to retest the player's cell.
     */
    boolean pendingCheck;
    /**
     * True while the player is known to be on a beam cell, so the entry test does not fire again
     * on every frame.
     */
    boolean onBeam;
    Sprite shadowSprite = null;

    /**
     * Sprite position in map pixels: 16 * column - 1 and 16 * row - 15 when on a cell.
     */
    int playerX;
    int playerY;

    int subX;
    int subY;

    /**
     * tileX and tileY are the player's logical cell, the destination during a step; curX and curY
     * are the cell the sprite is over.
     */
    int tileX;
    int tileY;
    int curX;
    int curY;

    /**
     * Cell index of the latest tap: column targetX plus 16 times row targetY.
     */
    int targetCell;
    int cellIdx;
    /**
     * Vertical shift of the sprite while in a hole; negative values move it up.
     */
    int fallOffset;

    int moveStepMode = 1;
    int moveStepCount = 0;

    int floodLevel;

    int targetX;
    int targetY;

    /**
     * From here on, the fields are scratch values that paint sets and reads while drawing each
     * row.
     */
    int screenY;
    int cellRow;
    int cellCol;

    int spriteIdx;
    int viewCol;
    int viewRow;

    int pixelX;
    int viewX;
    int viewY;
    int drawIdx;
    int tileBaseX;
    int tileBaseY;

    int rowBase;
    int dstX;
    int dstY;
    boolean heroVisible;

}
