/*
 * Selects item 4 of the main menu with the first soft key. It then checks that the game loop
 * stops, that Fleep's private static instance field, read by reflection, is null, and that the
 * emulator no longer reports a Fleep.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        BombCanvas game = Emulator.start();
        Emulator.openMenu(0);
        game.menu.selected = 4;
        Emulator.menuKey(BombCanvas.KEY_SOFT1);
        Emulator.waitFor("the end", () -> !game.running);
        Field instance = Fleep.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNull(instance.get(null));
        assertFalse(Emulator.midlet() instanceof Fleep);
    }
}
