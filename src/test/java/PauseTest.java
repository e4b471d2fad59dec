/*
 * Checks the pause menu on level 1 with hints off. The first soft key in play must open menu 4
 * over a greyed copy of the screen, and the second soft key resumes. The first soft key on its
 * Restart entry puts the player back at the start, (2,2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PauseTest {

    private final BombCanvas game = Emulator.start();

    @Before
    public void levelOne() {
        Emulator.levelOneWithoutHints();
    }

    private void pause() {
        Emulator.press(BombCanvas.KEY_SOFT1);
        Emulator.waitFor("the pause menu", () -> game.gameState == game.stateMenu);
        assertEquals(4, game.menu.menuId);
    }

    @Test
    public void aSoftKeyGreysTheScreenIntoThePauseMenuAndBackResumes() {
        pause();
        int lit = 0;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                // Reads the visible 128 by 128 corner of the tile layer's pixel buffer, whose rows
                // are mapStride apart.
                int p = game.tileLayer.pixels[y * game.tileLayer.mapStride + x];
                int grey = p & 0xF;
                // p equal to grey * 0x111 means all three 4-bit channels match, so the pixel is
                // grey. It must be no brighter than 7 of 15, while the screen as a whole is not
                // all black.
                assertEquals(grey * 0x111, p);
                assertTrue(grey <= 7);
                lit += grey;
            }
        }
        assertTrue(lit > 0);
        Emulator.menuKey(BombCanvas.KEY_SOFT2);
        assertEquals(game.stateGame, game.gameState);
    }

    @Test
    public void restartStartsTheLevelAgain() {
        // Walks the player away from the start first, so that restart has something to undo.
        Emulator.tap(3, 3);
        Emulator.walk();
        assertEquals(3, game.curX);
        pause();
        Emulator.menuKey(BombCanvas.KEY_SOFT1);
        assertEquals(game.stateGame, game.gameState);
        assertEquals(2, game.curX);
        assertEquals(2, game.curY);
    }
}
