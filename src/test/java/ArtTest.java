/*
 * Checks the game's art after one headless start through Emulator.start. It covers the frame count
 * each sprite loads, and how loadPlayerImage swaps the player's palette with the shield flag while
 * the image still decodes. It also covers how Sprite.drawClipped applies a frame's vertical
 * offset. Pixels are read back with Image.getRGB and masked to the low 24 bits, which drops the
 * alpha byte before comparing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ArtTest {

    @Test
    public void everySpriteHasTheFramesThatPaintAsksFor() {
        BombCanvas game = Emulator.start();
        // The two arrays are parallel: frames[i] is the expected frameCount of sprites[i], and the
        // message "sprite i" names the index that failed.
        Sprite[] sprites = {game.digitsSprite, game.cursorSprite, game.wallSprite,
            game.mirrorSprite, game.hotPlaceSprite, game.bombSprite, game.gorguliaSprite,
            game.airSprite, game.diamondSprite, game.itemsSprite, game.laserSprites[0],
            game.laserSprites[1], game.laserSprites[2], game.laserSprites[3],
            game.laserSprites[4], game.dustSprite, game.explosionSprite, game.fuseSprite,
            game.shadowSprite};
        int[] frames = {10, 2, 4, 2, 4, 1, 4, 12, 4, 17, 3, 3, 3, 3, 3, 1, 5, 2, 1};
        for (int i = 0; i < sprites.length; i++) {
            assertEquals("sprite " + i, frames[i], sprites[i].frameCount);
        }
    }

    @Test
    public void theShieldSwapsThePlayersPaletteAndTheImageStillDecodes() {
        BombCanvas game = Emulator.start();
        game.shielded = true;
        game.loadPlayerImage(4);
        Image image = game.playerImage;
        // The image packs seven frames of 19 pixels side by side: 19 * 7 = 133 wide, 34 high.
        assertEquals(19 * 7, image.getWidth());
        assertEquals(34, image.getHeight());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // With the shield on, the top-left pixel takes colour 2 of the new palette; with it off,
        // colour 2 of the old one.
        assertEquals(BombCanvas.colorsNew[2], pixel[0] & 0xFFFFFF);

        game.shielded = false;
        game.loadPlayerImage(4);
        game.playerImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(BombCanvas.colorsOld[2], pixel[0] & 0xFFFFFF);
        // Loading without the shield records in oldColors that image 4 now holds the old palette.
        assertTrue(game.oldColors[4]);
    }

    @Test
    public void aSpriteRaisedByItsFrameOffsetShowsAboveTheSlotBar() {
        Emulator.start();
        // one frame: anchor 0, offsets 0 and -4, 8 x 8
        Sprite sprite = new Sprite("/Cursor",
                new ByteArrayInputStream(new byte[] {1, 0, 0, 0, -4, 8, 8}));
        Image screen = Image.createImage(128, 128);
        // The frame's offset of -4 moves its top from row 113 to 109. Rows 109 to 111 must be
        // painted. Row 112 must keep the white of a fresh mutable image, so the drawing is clipped
        // there.
        sprite.setPosition(0, 113);
        sprite.drawClipped(screen.getGraphics());
        int[] column = new int[4];
        screen.getRGB(column, 0, 1, 0, 109, 1, 4);
        for (int i = 0; i < 4; i++) {
            column[i] &= 0xFFFFFF;
        }
        assertArrayEquals(new int[] {0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFFFF}, column);
    }
}
