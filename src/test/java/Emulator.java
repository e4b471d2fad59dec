import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Fleep once per test JVM in MicroEmulator's headless host, as the phone would, and gives
 * keys to its canvas. The game thread runs 150 ms frames, so a key is held across frames.
 */
final class Emulator {

    static final long FRAME = 150;
    static BombCanvas game;

    static synchronized BombCanvas start() {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "128", "128", "Fleep"});
            waitFor("the canvas", () -> midlet() != null
                    && Display.getDisplay(midlet()).getCurrent() instanceof BombCanvas);
            game = (BombCanvas) Display.getDisplay(midlet()).getCurrent();
            waitFor("the resources", () -> game.initialized);
        }
        return game;
    }

    /** The index of map cell (x, y). */
    static int cell(int x, int y) {
        return x + 16 * y;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Holds a key down across a frame, then lets it go for two. */
    static void press(int key) {
        game.keyPressed(key);
        sleep(FRAME + FRAME / 2);
        game.keyReleased(key);
        sleep(2 * FRAME);
    }

    /** Waits for the end of a frame of play. */
    static void frame() {
        int tick = game.tick;
        waitFor("a frame", () -> game.tick != tick);
    }

    /**
     * Puts the cursor on map cell (x, y), lets the view scroll to it, and presses '5' there with
     * the selected slot.
     */
    static void tap(int x, int y) {
        frame();
        BombCanvas.cursorX = (x << 4) - 7 - game.tileLayer.pixelX;
        BombCanvas.cursorY = (y << 4) - game.tileLayer.pixelY;
        for (int i = 0; i < 8; i++) {
            frame();
        }
        waitFor("a frame without a key", () -> game.keyUpSeen);
        game.keyPressed('5');
        frame();
        frame();
        game.keyReleased('5');
        frame();
    }

    /** Opens a menu over the menu screen state, after a frame out of it. */
    static void openMenu(int id) {
        game.gameState = game.stateSplash;
        sleep(FRAME);
        game.menu.setMenu(id);
        game.gameState = game.stateMenu;
    }

    /** Starts a level from the level list, as the player does; its record must be open. */
    static void startLevel(int level) {
        openMenu(5);
        game.menu.selected = level;
        menuKey(BombCanvas.KEY_SOFT1);
        waitFor("the level", () -> game.gameState == game.stateGame);
        frame();
    }

    /** Puts one item of the type into slot 1, selects it and uses it on the cell. */
    static void use(int type, int x, int y) {
        game.slotTypes[0] = (byte) type;
        game.slotCounts[0] = 1;
        game.selectedSlot = 1;
        tap(x, y);
    }

    static void levelOneWithoutHints() {
        BombCanvas.optionFlags[2] = false;
        startLevel(0);
    }

    /** Waits while the player walks. */
    static void walk() {
        frame();
        waitFor("the walk", () -> !game.moving && !game.routeFound);
    }

    /** Presses a menu key once the menu takes it again. */
    static void menuKey(int key) {
        waitFor("the menu", () -> game.menu.pressCooldown == 0 && game.menu.moveCooldown == 0);
        press(key);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
