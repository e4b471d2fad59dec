/*
 * Checks levels from start to finish. A level starts as its file holds it, with the player at
 * (2,2) and an empty cell state. The cursor speeds up while held and scrolls the view. '5' walks
 * the player by a path around walls. Reaching the exit saves progress to the "Fleep" record store
 * and loads the next level. Finishing level 49, the last, opens the end page. The levelRecords
 * array holds a value per level: 2 once finished, 1 once open, 0 while closed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelTest {

    private final BombCanvas game = Emulator.start();

    @Test
    public void levelOneStartsAsItsFileHoldsIt() {
        Emulator.startLevel(0);
        assertEquals(2, game.curX);
        assertEquals(2, game.curY);
        // Pixel position of the player for column 2: 2 * 16 - 1 = 31.
        assertEquals(2 * 16 - 1, game.playerX);
        byte[] column = new byte[10];
        for (int y = 0; y < 10; y++) {
            column[y] = BombCanvas.levelA[7 + 16 * y];
        }
        // Column 7, rows 0 to 9, holds wall values 47 to 50, with a gap of 0 at row 8.
        assertArrayEquals(new byte[] {47, 48, 48, 48, 47, 47, 49, 50, 0, 47}, column);
        // Cell (12,6) holds 46, the exit that theExitSavesTheRecordAndStartsTheNextLevel taps.
        assertEquals(46, BombCanvas.levelA[12 + 16 * 6]);
        // The map is 16 by 10, so all 160 cells start with no state.
        for (int i = 0; i < 160; i++) {
            assertEquals(0, BombCanvas.cellState[i]);
        }
    }

    @Test
    public void theCursorSpeedsUpWhileHeldAndScrollsTheView() {
        Emulator.startLevel(0);
        int view = game.tileLayer.pixelX;
        game.keyPressed(BombCanvas.RIGHT);
        for (int i = 0; i < 10; i++) {
            Emulator.frame();
        }
        // After ten frames of RIGHT held, the step is above its resting size of 2. One frame after
        // release it is back to 2.
        assertTrue(game.stepSize > 2);
        game.keyReleased(BombCanvas.RIGHT);
        Emulator.frame();
        assertEquals(2, game.stepSize);
        assertTrue(game.tileLayer.pixelX > view);
        // The cursor stays at x 114 or less while the view scrolls instead.
        assertTrue(BombCanvas.cursorX <= 114);
    }

    @Test
    public void fiveWalksThePlayerAroundTheWallByTheCheapestPath() {
        Emulator.startLevel(0);
        // Collects each distinct cell the player passes through, starting with the one it stands
        // on.
        List<Integer> cells = new ArrayList<>();
        cells.add(game.tileX + 16 * game.tileY);
        Emulator.tap(9, 2);
        Emulator.waitFor("the walk", () -> {
            int cell = game.tileX + 16 * game.tileY;
            if (cell != cells.get(cells.size() - 1)) {
                cells.add(cell);
            }
            return cell == 9 + 16 * 2 && !game.moving;
        });
        // Down to the gap in row 8 under the wall column and up again: 6 + 6 steps.
        assertEquals(13, cells.size());
        // The route must pass the gap at (7,8). No cell on it may hold a wall value of 47 or more.
        assertTrue(cells.contains(7 + 16 * 8));
        for (int cell : cells) {
            assertTrue(BombCanvas.levelA[cell] < 47);
        }
    }

    @Test
    public void theExitSavesTheRecordAndStartsTheNextLevel() throws Exception {
        // Clears all progress and lets openNextLevels open levels again from the first.
        java.util.Arrays.fill(game.levelRecords, (byte) 0);
        game.openNextLevels();
        Emulator.startLevel(0);
        Emulator.tap(12, 6);
        Emulator.waitFor("level 2", () -> game.levelNumber == 1 && game.curX == 1);
        // Finishing level 1 marks it 2. Record 1 of the "Fleep" store must then hold the same
        // bytes as levelRecords.
        assertEquals(2, game.levelRecords[0]);
        RecordStore store = RecordStore.openRecordStore("Fleep", false);
        assertArrayEquals(game.levelRecords, store.getRecord(1));
        store.closeRecordStore();
        assertEquals(game.stateGame, game.gameState);

        Emulator.openMenu(5);
        // The level list opens the next four levels after the finished one and leaves level 6
        // closed. It selects the first unfinished level, index 1.
        assertArrayEquals(new byte[] {2, 1, 1, 1, 1, 0},
                java.util.Arrays.copyOf(game.levelRecords, 6));
        assertEquals(1, game.menu.selected);
    }

    @Test
    public void finishingTheLastLevelOpensTheEndPage() {
        // Marks every level finished so level 49 can be started from the list.
        java.util.Arrays.fill(game.levelRecords, (byte) 2);
        Emulator.startLevel(49);
        int exit = 0;
        // Scans the level's floor map for the first exit value 46. x is the low four bits of the
        // index and y is the index shifted right by four, since cell = x + 16 * y.
        while (BombCanvas.levelA[exit] != 46) {
            exit++;
        }
        Emulator.tap(exit & 15, exit >> 4);
        Emulator.waitFor("the end page", () -> game.menu.menuId == 14);
        // levelNumber passes the last level to 50. The second soft key on the end page returns to
        // the main menu.
        assertEquals(50, game.levelNumber);
        Emulator.waitFor("the menu", () -> game.gameState == game.stateMenu);
        Emulator.menuKey(BombCanvas.KEY_SOFT2);
        assertEquals(0, game.menu.menuId);
    }
}
