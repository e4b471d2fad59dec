/*
 * Exercises the items on level 1, reset with hints off before each test. It covers picking items
 * up into the three slots, choosing a slot with '#' and '*', the hint on a first pickup, and
 * rotate items. It also covers where things may be placed, fire and water on bombs and on the
 * player, and the detonator. Most tests fill slot 1 through Emulator.use, which puts one item in
 * and taps the target cell. The slot count after the tap shows whether the item was spent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ItemTest {

    private final BombCanvas game = Emulator.start();

    @Before
    public void levelOne() {
        Emulator.levelOneWithoutHints();
    }


    @Test
    public void pickupsStackUpToNineAndHashAndStarPickTheSlot() {
        game.slotTypes[0] = 3;
        game.slotCounts[0] = 8;
        BombCanvas.cellState[Emulator.cell(3, 2)] = 17;
        BombCanvas.cellState[Emulator.cell(4, 2)] = 17;
        BombCanvas.cellState[Emulator.cell(5, 2)] = 18;
        Emulator.tap(5, 2);
        Emulator.walk();
        // After the walk, slot 0 holds nine, slot 1 holds one of type 4, slot 2 stays empty, and
        // the cell at (4,2) has been cleared.
        assertEquals(9, game.slotCounts[0]);
        assertEquals(4, game.slotTypes[1]);
        assertEquals(1, game.slotCounts[1]);
        assertEquals(0, game.slotCounts[2]);
        assertEquals(0, BombCanvas.cellState[Emulator.cell(4, 2)]);

        // Each '#' moves the selection on one slot and wraps from 2 back to 0.
        int[] expected = {1, 2, 0};
        for (int slot : expected) {
            // A key pressed during the cooldown would not change the selection, so each press
            // waits for it to reach 0.
            Emulator.waitFor("the cooldown", () -> game.cooldown == 0);
            Emulator.press('#');
            assertEquals(slot, game.selectedSlot);
        }
        Emulator.waitFor("the cooldown", () -> game.cooldown == 0);
        // From slot 0, '*' goes back round to slot 2.
        Emulator.press('*');
        assertEquals(2, game.selectedSlot);
    }

    @Test
    public void theFirstPickupOfAKindShowsItsHintWhileHintsAreOn() {
        // Turns hints back on, since the @Before setup turned them off.
        BombCanvas.optionFlags[2] = true;
        BombCanvas.cellState[Emulator.cell(3, 2)] = 20; // fire
        Emulator.tap(3, 2);
        Emulator.waitFor("the hint", () -> game.gameState == game.stateMenu);
        // The hint for this pickup is menu 9. The second soft key closes it back into play, with
        // the fire in slot 0 as type 6.
        assertEquals(6 + 3, game.menu.menuId);
        Emulator.menuKey(BombCanvas.KEY_SOFT2);
        assertEquals(game.stateGame, game.gameState);
        assertEquals(6, game.slotTypes[0]);
    }

    @Test
    public void rotateItemsTurnMirrorsEmittersAndFans() {
        // A mirror at (5,5), an emitter at (6,5) and a fan at (8,5), per the expected results
        // below.
        BombCanvas.cellState[Emulator.cell(5, 5)] = 1;
        BombCanvas.cellState[Emulator.cell(6, 5)] = 6;
        BombCanvas.cellState[Emulator.cell(8, 5)] = 9;
        // Item 1 turns 1 into 2 and 6 into 5. Item 2 turns 9 into 10, the other way round.
        Emulator.use(1, 5, 5);
        assertEquals(2, BombCanvas.cellState[Emulator.cell(5, 5)]);
        Emulator.use(1, 6, 5);
        assertEquals(5, BombCanvas.cellState[Emulator.cell(6, 5)]); // up turns right
        Emulator.use(2, 8, 5);
        assertEquals(10, BombCanvas.cellState[Emulator.cell(8, 5)]); // down turns right the other way
        // Each use spends the single item that use put into slot 0.
        assertEquals(0, game.slotCounts[0]);
    }

    @Test
    public void placedThingsGoOnlyOnFreeFloor() {
        // Item 3 on free floor becomes cell value 1. An emitter (item 8) becomes 5 and lights the
        // next cell to its right with flag 2 at once.
        Emulator.use(3, 5, 5);
        assertEquals(1, BombCanvas.cellState[Emulator.cell(5, 5)]);
        Emulator.use(8, 5, 6);
        assertEquals(5, BombCanvas.cellState[Emulator.cell(5, 6)]);
        assertEquals(2, BombCanvas.laserFlags[Emulator.cell(6, 6)]);
        // On a wall nothing is placed and the item is not spent, so the count stays 1. The same
        // holds on the player's own cell.
        Emulator.use(15, 7, 3); // on the wall
        assertEquals(0, BombCanvas.cellState[Emulator.cell(7, 3)]);
        assertEquals(1, game.slotCounts[0]);
        Emulator.use(5, game.curX, game.curY); // on the player
        assertEquals(0, BombCanvas.cellState[Emulator.cell(game.curX, game.curY)]);
        assertEquals(1, game.slotCounts[0]);
    }

    @Test
    public void fireLightsABombAndWaterPutsItOut() {
        // Item 5 places a bomb, value 4. Fire lights it, which shows as a value above 31. Water
        // puts it back to 4 and leaves bombCount at 0.
        Emulator.use(5, 5, 5);
        assertEquals(4, BombCanvas.cellState[Emulator.cell(5, 5)]);
        Emulator.use(6, 5, 5);
        assertTrue(BombCanvas.cellState[Emulator.cell(5, 5)] > 31);
        Emulator.use(7, 5, 5);
        assertEquals(4, BombCanvas.cellState[Emulator.cell(5, 5)]);
        assertEquals(0, game.bombCount);
        Emulator.frame();
        // One more frame passes and the bomb stays unlit.
        assertEquals(4, BombCanvas.cellState[Emulator.cell(5, 5)]);
    }

    @Test
    public void waterShieldsThePlayerAndFireThenTakesOnlyTheShield() {
        // The first fire only takes the water's shield; a second fire with no shield kills the
        // player.
        Emulator.use(7, game.curX, game.curY);
        assertTrue(game.shielded);
        Emulator.use(6, game.curX, game.curY);
        assertEquals(false, game.shielded);
        assertEquals(game.modeStand, game.mode);
        Emulator.use(6, game.curX, game.curY);
        assertEquals(game.modeDead, game.mode);
    }

    @Test
    public void theDetonatorSetsOffABombAtOnceAndBlowsUpAMirror() {
        // A bomb (4) at (9,5) and a mirror (2) at (5,5).
        BombCanvas.cellState[Emulator.cell(9, 5)] = 4;
        BombCanvas.cellState[Emulator.cell(5, 5)] = 2;
        // The detonator, item 16, clears the bomb cell. On the mirror it leaves 31, and the player
        // at (2,2) keeps standing.
        Emulator.use(16, 9, 5);
        Emulator.waitFor("the blast", () -> BombCanvas.cellState[Emulator.cell(9, 5)] == 0);
        Emulator.use(16, 5, 5);
        Emulator.waitFor("the dust", () -> BombCanvas.cellState[Emulator.cell(5, 5)] == 31);
        assertEquals(game.modeStand, game.mode);
    }
}
