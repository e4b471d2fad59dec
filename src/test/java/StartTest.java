import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void aKeyAtTheTitleOpensTheMenu() {
        BombCanvas game = Emulator.start();
        assertEquals(game.stateNone, game.gameState);
        Emulator.press('5');
        assertEquals(game.stateResume, game.gameState);
    }
}
