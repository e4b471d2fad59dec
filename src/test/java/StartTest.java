import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void aKeyAtTheTitleOpensTheMenu() {
        BombCanvas game = Emulator.start();
        assertEquals(game.stateSplash, game.gameState);
        Emulator.press('#');
        Emulator.press('0');
        Emulator.press('*');
        assertEquals(game.stateSplash, game.gameState);
        Emulator.press('5');
        assertEquals(game.stateMenu, game.gameState);
        assertEquals(0, game.menu.menuId);

        // The three keys unlock every level on the next progress reset.
        Emulator.openMenu(1);
        game.menu.selected = 3;
        Emulator.menuKey(BombCanvas.KEY_SOFT1);
        byte[] all = new byte[BombCanvas.RECORD_SIZE];
        java.util.Arrays.fill(all, (byte) 2);
        assertArrayEquals(all, game.levelRecords);

        // The phone calls startApp again when it resumes the game, which keeps running.
        ((Fleep) Emulator.midlet()).startApp();
        Emulator.sleep(4 * Emulator.FRAME);
        assertSame(game, Display.getDisplay(Emulator.midlet()).getCurrent());
    }
}
