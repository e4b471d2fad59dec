/*
 * Checks level 1 on its map with the board edited by hand. It covers the route flood fill around
 * and through beams, and the flood and step bounds at the row ends. It also covers the CRC that
 * patchCrc writes after swapping a palette, the transition tiles built for stacked walls, and the
 * menu headers. Each test calls BombCanvas methods directly and reads back the static arrays and
 * fields they fill.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;

/** The rules under the jobs, called with the game idle in its main menu on level 1's map. */
public class RulesTest {

    private final BombCanvas game = Emulator.start();

    @Before
    public void levelOneInTheMenu() {
        Emulator.startLevel(0);
        Emulator.openMenu(0);
    }

    /**
     * Clears every beam, then lights column 10 with flag 1 from row 1 down to lastRow.
     */
    private void beamDownColumnTen(int lastRow) {
        java.util.Arrays.fill(BombCanvas.laserFlags, (byte) 0);
        for (int y = 1; y <= lastRow; y++) {
            BombCanvas.laserFlags[Emulator.cell(10, y)] = 1;
        }
    }

    @Test
    public void floodFillGoesAroundBeamsFirstAndThroughThemOnlyWithoutAnotherWay() {
        // Column 10 is lit down to row 7, so the fill from (12,2) can pass beneath it at row 8.
        // Cells on the beam keep cost 127, while the way around stays under 100.
        beamDownColumnTen(7);
        game.floodFill(12, 2);
        assertTrue(game.routeFound);
        assertEquals(127, BombCanvas.cellCost[Emulator.cell(10, 2)]);
        assertTrue(BombCanvas.cellCost[Emulator.cell(10, 8)] < 100);

        // Once the beam reaches row 8 there is no way around, and the fill crosses the beam.
        beamDownColumnTen(8);
        game.floodFill(12, 2);
        assertTrue(game.routeFound);
        assertTrue(BombCanvas.cellCost[Emulator.cell(10, 5)] < 100);

        // Column 7, row 2 holds a wall value, so no route is found to it.
        game.floodFill(7, 2); // a wall
        assertFalse(game.routeFound);
    }

    @Test
    public void floodCellsAndStepsDoNotWrapRoundTheRowEnds() {
        // floodLevel 4 marks a cell with 5, and 126 means unmarked.
        java.util.Arrays.fill(BombCanvas.cellCost, (byte) 126);
        game.floodLevel = 4;
        game.cellIdx = Emulator.cell(0, 3);
        // From (0,3), cell (15,2) is adjacent only by wrapping round the row end, so it must stay
        // unmarked. (1,2) is marked 5.
        game.markFloodCell(Emulator.cell(15, 2));
        game.markFloodCell(Emulator.cell(1, 2));
        game.cellIdx = Emulator.cell(15, 3);
        // From (15,3), the next index (0,4) also wraps and stays unmarked. Index -1 lies off the
        // map and must be ignored.
        game.markFloodCell(Emulator.cell(0, 4));
        game.markFloodCell(-1);
        assertEquals(126, BombCanvas.cellCost[Emulator.cell(15, 2)]);
        assertEquals(5, BombCanvas.cellCost[Emulator.cell(1, 2)]);
        assertEquals(126, BombCanvas.cellCost[Emulator.cell(0, 4)]);

        BombCanvas.cellCost[Emulator.cell(15, 2)] = 0;
        game.cellIdx = Emulator.cell(0, 3);
        game.minCost = 125;
        // From (0,3), offset -1 would wrap to (15,2) and is refused even at cost 0. Offset -15
        // reaches (1,2), marked 5 above, and is allowed.
        assertFalse(game.canStepTo(-1));
        assertTrue(game.canStepTo(-15));
    }

    @Test
    public void patchCrcWritesTheCrc32OfThePaletteChunk() {
        // Offset into fleepData of image 5, the player's image that loadPlayerImage reloads.
        int base = game.imageOffsets[5];
        for (boolean toNew : new boolean[] {true, false}) {
            game.patchCrc(base, toNew);
            // The offsets follow the PNG layout: after the 8-byte signature and the 25-byte IHDR
            // chunk, the palette chunk's length ends at base + 36. Only its low byte is read. The
            // chunk type starts at base + 37 and the colours at base + 41.
            int length = BombCanvas.fleepData[base + 36] & 0xFF;
            CRC32 crc = new CRC32();
            // A PNG CRC covers the chunk type and data, which is length + 4 bytes.
            crc.update(BombCanvas.fleepData, base + 37, length + 4);
            long written = 0;
            for (int i = 0; i < 4; i++) {
                written = (written << 8) | (BombCanvas.fleepData[base + 41 + length + i] & 0xFF);
            }
            assertEquals(crc.getValue(), written);
            int[] colours = toNew ? BombCanvas.colorsNew : BombCanvas.colorsOld;
            int first = ((BombCanvas.fleepData[base + 41] & 0xFF) << 16)
                    | ((BombCanvas.fleepData[base + 42] & 0xFF) << 8)
                    | (BombCanvas.fleepData[base + 43] & 0xFF);
            // The first palette entry must be colour 0 of the palette patched in.
            assertEquals(colours[0], first);
        }
    }

    @Test
    public void wallsAboveWallsGetTransitionTiles() throws Exception {
        // tileMap is private, so it is read by reflection. Each map cell is 2 by 2 tiles in a row
        // of 32 tiles.
        Field field = TileLayer.class.getDeclaredField("tileMap");
        field.setAccessible(true);
        short[] map = (short[]) field.get(game.tileLayer);
        int half = 228 / 2;
        // The lower half of each cell of column 7, rows 0 to 8: 47 over 48, 48 over 48,
        // 48 over 48, 48 over 47, 47 over 47, 47 over 49, 49 over 50, 50 over floor, floor.
        short[] lower = new short[9];
        for (int y = 0; y < 9; y++) {
            lower[y] = map[7 * 2 + (y * 2 + 2) * 32];
        }
        // For cell row y the entry at column 14 and tile row 2y + 2 is read. The last three
        // entries add half of 228 to their tile number.
        assertArrayEquals(new short[] {106, 104, 104, 108, 102, 110, (short) (102 + half),
            (short) (100 + half), (short) half}, lower);
        assertEquals(2 * 48, map[7 * 2 + 3 * 32]);
        assertEquals(107, map[7 * 2 + 1 + 2 * 32]);
    }

    @Test
    public void menuHeadersTakeOneAndTwoDigitFields() {
        MenuScreen menu = game.menu;
        // Menu 1 has type 1, four entries, font 0 and the title "Options". Menu 4 has six entries
        // in font 1. Menu 13 is a help page titled "Detonator".
        Emulator.openMenu(1);
        assertEquals(1, menu.menuType);
        assertEquals(4, menu.itemCount);
        assertEquals(0, menu.fontIndex);
        assertEquals("Options", menu.labels[0]);
        Emulator.openMenu(4);
        assertEquals(6, menu.itemCount);
        assertEquals(1, menu.fontIndex);
        assertEquals("Restart", menu.labels[1]);
        Emulator.openMenu(13);
        assertEquals("Detonator", menu.labels[0]);
        assertEquals(menu.menuHelp, menu.menuType);
    }
}
