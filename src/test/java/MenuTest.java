/*
 * Drives MenuScreen through its keys: main menu selection, the options that toggle flags and save
 * them on leaving, and a wrapped, scrolling help text. It also covers menu switches racing with
 * repaints, and the level list, which starts only open levels. labels[0] holds the title and
 * labels[1] to labels[itemCount] the entries. Emulator.menuKey waits for both menu cooldowns to
 * clear before each press, so no press is dropped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    private final BombCanvas game = Emulator.start();
    /**
     * The menu object is taken once from the shared canvas, and setMenu reuses it for every menu.
     */
    private final MenuScreen menu = game.menu;

    @Test
    public void theMainMenuReadsItsLabelsAndSelectOpensTheChosenMenu() {
        Emulator.openMenu(0);
        assertArrayEquals(new String[] {"Menu", "Play", "Options", "Help", "About", "Exit"},
                java.util.Arrays.copyOf(menu.labels, 6));
        // Five entries follow the title. DOWN selects Options, the first soft key opens menu 1,
        // and the second returns.
        assertEquals(5, menu.itemCount);
        Emulator.menuKey(BombCanvas.DOWN);
        assertEquals(1, menu.selected);
        Emulator.menuKey(BombCanvas.KEY_SOFT1);
        assertEquals(1, menu.menuId);
        Emulator.menuKey(BombCanvas.KEY_SOFT2);
        Emulator.menuKey(BombCanvas.DOWN);
        Emulator.menuKey(BombCanvas.DOWN);
        // '5' selects as the first soft key does. Two steps down from the returned selection reach
        // Help.
        Emulator.menuKey('5');
        assertEquals(menu.menuHelp, menu.menuId);
    }

    @Test
    public void optionsShowTheirFlagsToggleThemAndSaveThemOnLeaving() throws Exception {
        Emulator.openMenu(0);
        menu.selected = 1;
        Emulator.menuKey(BombCanvas.KEY_SOFT1);
        assertEquals("Sound on", menu.labels[1]);
        // The first soft key on "Sound on" turns flag 0 off and relabels the entry. The vibration
        // entry is untouched.
        Emulator.menuKey(BombCanvas.KEY_SOFT1);
        assertFalse(BombCanvas.optionFlags[0]);
        assertEquals("Sound off", menu.labels[1]);
        assertEquals("Vibration on", menu.labels[2]);

        Emulator.menuKey(BombCanvas.KEY_SOFT2);
        assertEquals(0, menu.menuId);
        RecordStore store = RecordStore.openRecordStore("Fleep", false);
        // Leaving saves record 2 of the store with one byte per flag: sound off, vibration on,
        // hints on.
        assertArrayEquals(new byte[] {0, 1, 1}, store.getRecord(2));
        store.closeRecordStore();
    }

    @Test
    public void aHelpTextWrapsWithinTheScreenAndScrolls() {
        Emulator.openMenu(2);
        assertEquals(menu.menuHelp, menu.menuType);
        // Help lines are wrapped so each fits the 128-pixel screen in fonts[1], and there are more
        // than eight of them.
        assertTrue(menu.itemCount > 8);
        for (int i = 1; i <= menu.itemCount; i++) {
            assertTrue(menu.labels[i], menu.fonts[1].stringWidth(menu.labels[i]) <= 128);
        }
        Emulator.menuKey(BombCanvas.DOWN);
        // DOWN scrolls the text up, so scrollY goes negative, and UP returns both scroll and
        // selection to 0.
        assertTrue(menu.scrollY < 0);
        assertTrue(menu.selected > 0);
        Emulator.menuKey(BombCanvas.UP);
        assertEquals(0, menu.scrollY);
        assertEquals(0, menu.selected);
    }

    @Test(timeout = 60000)
    public void menusChangeWhileTheScreenRepaints() throws Exception {
        Emulator.openMenu(0);
        AtomicBoolean switching = new AtomicBoolean(true);
        // Repaints as fast as it can while the test thread switches between menus 1 and 2 forty
        // times. The 60-second timeout ends the test if the two block each other.
        Thread painter = new Thread(() -> {
            while (switching.get()) {
                game.repaint();
                game.serviceRepaints();
            }
        });
        painter.start();
        for (int i = 0; i < 40; i++) {
            menu.setMenu(1 + i % 2);
        }
        switching.set(false);
        painter.join();
        // After the painter has joined, no draw may be left marked as running.
        assertFalse(menu.drawing);
    }

    @Test
    public void theLevelListStartsOnlyOpenLevelsFromTheFirstUnfinished() {
        byte[] records = game.levelRecords;
        java.util.Arrays.fill(records, (byte) 0);
        // Levels 1 and 2 are finished and all others closed.
        records[0] = records[1] = 2;
        Emulator.openMenu(5);
        // Opening the list marks the next four levels open and selects the first unfinished level,
        // index 2.
        assertArrayEquals(new byte[] {2, 2, 1, 1, 1, 1, 0}, java.util.Arrays.copyOf(records, 7));
        assertEquals(2, menu.selected);

        menu.selected = 6;
        // Level 7 is closed, so selecting it leaves the game in the menu. One step up, level 6 is
        // open and starts.
        Emulator.menuKey(BombCanvas.KEY_SOFT1);
        assertEquals(game.stateMenu, game.gameState);
        Emulator.menuKey(BombCanvas.UP);
        Emulator.menuKey(BombCanvas.KEY_SOFT1);
        assertEquals(game.stateGame, game.gameState);
        assertEquals(5, game.levelNumber);
    }
}
