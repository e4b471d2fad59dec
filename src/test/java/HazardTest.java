/*
 * Plays the level's hazards: beams from emitters and mirrors, bombs lit by beams and their blasts,
 * a beam meeting the player with and without a shield, a pool floor, and a hole with a fan. Each
 * test starts from a fresh level 1 with hints off, set up by levelOneWithoutHints. Tests write
 * cellState and levelA directly, then act through Emulator.use and tap. Because the game thread
 * moves on in frames, the tests wait on its state rather than reading it at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class HazardTest {

    /**
     * Emulator.start starts the game once per JVM, so every test instance gets the same canvas.
     */
    private final BombCanvas game = Emulator.start();

    @Before
    public void levelOne() {
        Emulator.levelOneWithoutHints();
    }

    @Test
    public void beamsRunToWallsCrossAndBendAtMirrors() {
        // Takes the game out of play into the main menu before the board is edited, so
        // computeLaserFlags runs only when the test calls it.
        Emulator.openMenu(0);
        BombCanvas.cellState[Emulator.cell(2, 6)] = 7; // down
        BombCanvas.cellState[Emulator.cell(1, 8)] = 5; // right
        BombCanvas.cellState[Emulator.cell(4, 8)] = 2; // right turns up
        BombCanvas.cellState[Emulator.cell(4, 3)] = 1; // up turns left
        game.computeLaserFlags();
        // Cells x 0 to 5 of row 8. The rightward beam gives 2. It gives 3 at x 2, where the
        // downward beam from (2,6) crosses it. The mirror cell at x 4 itself stays 0.
        byte[] row8 = java.util.Arrays.copyOfRange(BombCanvas.laserFlags, Emulator.cell(0, 8), Emulator.cell(6, 8));
        assertArrayEquals(new byte[] {0, 0, 3, 2, 0, 0}, row8);
        assertEquals(1, BombCanvas.laserFlags[Emulator.cell(2, 7)]);
        for (int y = 4; y < 8; y++) {
            assertEquals(1, BombCanvas.laserFlags[Emulator.cell(4, y)]);
        }
        // The upward run in column 4 carries flag 1. The second mirror at (4,3) takes 4, and the
        // beam then runs left with flag 2 to x 1, leaving x 0 unlit.
        assertEquals(4, BombCanvas.laserFlags[Emulator.cell(4, 3)]);
        byte[] row3 = java.util.Arrays.copyOfRange(BombCanvas.laserFlags, Emulator.cell(0, 3), Emulator.cell(5, 3));
        assertArrayEquals(new byte[] {0, 2, 2, 2, 4}, row3);
        // Nothing continues above the second mirror once the beam has turned.
        assertEquals(0, BombCanvas.laserFlags[Emulator.cell(4, 2)]);
    }

    @Test
    public void aBeamLightsABombWhoseBlastDestroysItsNeighbours() {
        BombCanvas.cellState[Emulator.cell(6, 5)] = 4;
        BombCanvas.cellState[Emulator.cell(6, 6)] = 1;
        BombCanvas.cellState[Emulator.cell(5, 4)] = 4;
        BombCanvas.cellState[Emulator.cell(9, 6)] = 1;
        Emulator.use(8, 5, 5); // an emitter facing right
        // The three-argument form compares with a delta of 3, so any value from 32 to 38 passes,
        // showing the beam has lit the bomb.
        assertEquals(32 + 3, BombCanvas.cellState[Emulator.cell(6, 5)], 3);
        Emulator.waitFor("the blast", () -> BombCanvas.cellState[Emulator.cell(6, 5)] == 0);
        // Both neighbours of the bomb turn to 31: the cell below and the emitter cell to its left.
        Emulator.waitFor("the dust", () -> BombCanvas.cellState[Emulator.cell(6, 6)] == 31
                && BombCanvas.cellState[Emulator.cell(5, 5)] == 31);
        // The bomb next to it explodes at once, and what lies outside the blast stays.
        Emulator.waitFor("the second blast", () -> BombCanvas.cellState[Emulator.cell(5, 4)] == 0);
        // The cell three columns away lies outside the blast and keeps its value, and the player
        // at (2,2) survives standing.
        assertEquals(1, BombCanvas.cellState[Emulator.cell(9, 6)]);
        assertEquals(game.modeStand, game.mode);
    }

    @Test
    public void aBeamTakesTheShieldOfAPlayerWalkingThroughAndKillsOneWithout() {
        Emulator.use(10, 4, 1); // an emitter facing down column 4
        // Water used on the player's own cell (2,2) gives the shield.
        Emulator.use(7, 2, 2); // water
        // Walking right to (6,2) crosses the beam in column 4. The player must arrive with the
        // shield gone but still standing.
        Emulator.tap(6, 2);
        Emulator.walk();
        assertEquals(6, game.curX);
        assertFalse(game.shielded);
        assertEquals(game.modeStand, game.mode);
        // Walking back without a shield ends the player on column 4, the beam's column.
        Emulator.tap(2, 2);
        Emulator.waitFor("the death", () -> game.mode == game.modeDead);
        assertEquals(4, game.curX);
    }

    @Test
    public void thePoolFloorHoldsThePlayerUntilFireAndLeavesAShield() {
        // Level value 45 is written into the floor map, not the cell state, so the cell itself is
        // the pool floor.
        BombCanvas.levelA[Emulator.cell(3, 2)] = 45;
        Emulator.tap(3, 2);
        Emulator.waitFor("the pool", () -> game.mode == game.modePool && game.shielded);
        // Fire used on the pool cell frees the player in place at x 3, and the shield stays on.
        Emulator.use(6, 3, 2);
        Emulator.waitFor("the way out", () -> game.mode == game.modeStand);
        assertEquals(3, game.curX);
        assertEquals(true, game.shielded);
    }

    @Test
    public void aHoleHoldsThePlayerAndAFanBlowsItOn() {
        // The hole is at (3,2), with a fan two cells to its left at (1,2).
        BombCanvas.cellState[Emulator.cell(3, 2)] = 3;
        BombCanvas.cellState[Emulator.cell(1, 2)] = 10; // blows right
        Emulator.tap(3, 2);
        Emulator.waitFor("the hole", () -> game.mode == game.modeHole);
        // Waits for the fan to move the player from the hole to x 4 and for the fall to end.
        Emulator.waitFor("the fan", () -> game.curX == 4 && !game.falling);
        // Water on the new cell lets the player stand again at (4,2).
        Emulator.use(7, 4, 2);
        Emulator.waitFor("the way down", () -> game.mode == game.modeStand);
        assertEquals(4, game.curX);
        assertEquals(2, game.curY);
    }
}
