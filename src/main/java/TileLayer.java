/*
 * Keeps a scrolling tile map in a 152 by 136 pixel buffer. With 8-pixel tiles that buffer is a
 * ring of 19 by 17 tiles, and the code shows it through BombCanvas.directGraphics. loadTiles must
 * run first: it reads a .tbg tile set, its palettes and the header sizes, and sets mapStride. With
 * fullRedraw it leaves the map alone, so buildTileMap and then seekTo must follow; without it,
 * loadTiles shows the tile set itself. The four scroll methods each move the view one pixel and
 * share the fill counters, ring indices and band geometry. They draw a few tiles of the newly
 * exposed row or column per call through drawTile, and drawBands uses their geometry to show the
 * wrapped buffer as one picture. animateWaves and drawFrame present the same buffer without
 * unwrapping it, and shadeFrame turns it grey in place.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

public class TileLayer {
    final int viewWidth = 128;
    final int clipHeight = 112;
    final int bufferWidth = 144;
    final int pageSize = 128;
    final int scrollLimitX = 152;
    final int scrollLimitY = 136;
    final int halfTile = 16;
    final int gapCount = 14;
    final int visibleCols = 18;
    final int visibleRows = 16;
    final int tileSpanY = 19;
    final int tileSpanX = 17;
    final int bandHeight = 32;
    final int bandCount = 20;
    final int paletteSize = 256;
    final int maxBlocks = 160;

    short spareValue;
    int probeRow;              // map row of the next tile drawn into a left/right edge column
    int wrapIndex;             // ring index after wrapping

    // Water ripple animation
    byte[] waveOffset = new byte[33];       // horizontal offset per 4-line strip
    byte[] waveStep = new byte[33];         // per-strip animation delta (+1 or -1)
    /**
     * Direction used only while the constructor seeds the ripple table; it is reset to 1
     * afterwards, and each strip then keeps its own direction in waveStep.
     */
    byte waveDir;
    /**
     * Offset of the strip being updated, kept between its update and its draw call in
     * animateWaves.
     */
    byte waveValue;
    /**
     * Buffer index of the current 4-line strip; it advances 608 = 4 rows of mapStride 152 per
     * strip.
     */
    int stripOffset;
    int stripY;
    /**
     * Toggles between 0 and 1, per call in animateWaves and per strip in the constructor, so
     * offsets of magnitude 10 or more move at half speed.
     */
    int wavePhase;
    int frameCounter;
    boolean busy;

    public int pixelX;              // scroll position in pixels
    public int pixelY;
    public int mapCol;              // top-left map tile
    public int mapRow;
    public int fillTop;              // tiles already drawn into the new top row
    public int fillBottom;              // tiles already drawn into the new bottom row
    public int offsetY;              // vertical sub-tile scroll (-7..7)
    public int fillLeft;           // tiles already drawn into the new left column
    public int fillRight;           // tiles already drawn into the new right column
    public int offsetX;              // horizontal sub-tile scroll (-7..7)

    // Screen positions of the wrapped buffer bands
    int tileTop;
    int tileTopAlt;
    int tileLeft;
    int tileLeftAlt;

    public int pixelWidth;         // map width in pixels
    public int pixelHeight;        // map height in pixels
    public int mapStride;          // row stride of the pixel buffer

    // Band draw geometry
    private int drawBase;
    private int lowerBase;            // source offset of the second band
    /**
     * Row counts of the upper and lower bands; each vertical scroll step moves one row from one
     * band to the other.
     */
    private int heightA;
    private int heightB;
    /**
     * Source columns of the left piece (colOffsetA, always 0 here) and the right piece
     * (colOffsetB, which walks between 0 and 152 as the view scrolls sideways).
     */
    private int colOffsetA;
    private int colOffsetB;
    /**
     * Column counts of the two pieces; each horizontal step moves one column between them, and
     * each reset sets 152 and 0, so their sum stays 152.
     */
    private int widthA;
    private int widthB;

    public int scaleFactor;
    public int clipMode;

    /**
     * Tile size read from the .tbg header; it sizes drawTile's decode arrays and the buffer
     * positions, while drawTile's copy loop always writes 8 by 8.
     */
    byte tileHeight;
    byte tileWidth;
    int groupSize;          // packed bytes per tile row: 2 for 4-colour, 4 for 16-colour tiles
    int pixelIndex;         // destination index into the pixel buffer
    byte depth;             // colours per palette (4 or 16)
    int spareRow;            // ring row that receives new top/bottom rows
    int spareCol;            // ring column that receives new left/right columns
    int ringCol;            // ring column of the left screen edge
    int ringRow;            // ring row of the top screen edge
    public int tilesHigh;
    public int tilesWide;
    public byte subCol;        // tile column relative to mapCol passed to drawTile
    public byte subRow;        // tile row relative to mapRow passed to drawTile
    public int pendingSteps;
    int tileCount;     // number of tiles in the tile set

    // Data arrays
    private short[][] palettes;
    /**
     * 7360 bytes hold 460 four-colour tiles at 16 bytes each or 230 sixteen-colour tiles at 32
     * bytes each.
     */
    private byte[] tileData;          // packed tile graphics
    private byte[] paletteIndex;      // palette number per tile
    public short[] pixels;            // 152x136 ring buffer of map pixels
    /**
     * Tile codes by map position, row-major with tilesWide codes per row; buildTileMap lays them
     * out 32 per row.
     */
    private short[] tileMap;
    private byte[] scratch;

    Random rng;

    /**
     * Updates and draws 32 horizontal 4-line strips, 128 lines in all, each shifted sideways by
     * its own offset to make a ripple. An offset moves by its waveStep on every call; once its
     * magnitude is 10 or more it moves only on calls where wavePhase is 0. Its step reverses after
     * it passes 15 either way. Example: offset 15 with step +1 becomes 16 on a phase-0 call, and
     * the step becomes -1.
     */
    public void animateWaves() {
        stripOffset = 0;
        stripY = 0;
        wavePhase++;
        if (wavePhase > 1) wavePhase = 0;
        for (int ii = 0; ii < 32; ii++) {
            waveValue = waveOffset[ii];
            if (waveValue >= 10 || waveValue <= -10) {
                // large offsets move only every second frame
                if (wavePhase == 0) {
                    waveValue += waveStep[ii];
                    waveOffset[ii] = waveValue;
                    if (waveValue > 15 || waveValue < -15) {
                        waveStep[ii] *= -1;
                    }
                }
            } else {
                waveValue += waveStep[ii];
                waveOffset[ii] = waveValue;
            }
            // Copies 128 by 4 pixels from stripOffset into the buffer to x = the strip's offset
            // and y = the strip's top, in the 444 pixel format.
            BombCanvas.directGraphics.drawPixels(pixels, false, stripOffset, mapStride, waveValue, stripY, 128, 4, 0, 444);
            stripOffset += 608;
            stripY += 4;
        }
    }

    /**
     * Allocates the buffers and seeds the ripple table so that neighbouring strips start at
     * different offsets. The loop applies the same half-speed and reversal rules as animateWaves,
     * one strip per step. Starting from 0, the offsets climb by 1 per strip to 10 at strip 10.
     * After that they climb by 1 every second strip, and the direction turns after 16 appears at
     * strip 22.
     */
    public TileLayer() {
        scaleFactor = 1;
        clipMode = 0;
        palettes = null;
        tileData = new byte[7360];
        paletteIndex = new byte[257];
        // 152 columns by 136 rows, matching mapStride 152 and 19 by 17 tiles of 8 pixels.
        pixels = new short[20672];
        tileMap = new short[726];
        rng = new Random();
        scratch = new byte[2];
        int ii = 0;
        waveDir = 1;
        waveOffset[0] = 0;
        wavePhase = 0;
        while (ii < 32) {
            wavePhase++;
            if (wavePhase > 1) wavePhase = 0;
            if (waveOffset[ii] >= 10 || waveOffset[ii] <= -10) {
                if (wavePhase == 0) {
                    waveOffset[ii + 1] = (byte) (waveOffset[ii] + waveDir);
                    waveStep[ii] = waveDir;
                    if (waveOffset[ii + 1] > 15 || waveOffset[ii + 1] < -15) {
                        waveDir *= -1;
                    }
                } else {
                    waveOffset[ii + 1] = waveOffset[ii];
                    waveStep[ii] = waveDir;
                }
            } else {
                waveOffset[ii + 1] = (byte) (waveOffset[ii] + waveDir);
                waveStep[ii] = waveDir;
                if (waveOffset[ii + 1] > 15 || waveOffset[ii + 1] < -15) {
                    waveDir *= -1;
                }
            }
            ii++;
        }
        // Seeding used waveDir and wavePhase as scratch; both are reset so animateWaves starts at
        // phase 0.
        waveDir = 1;
        wavePhase = 0;
    }

    // drawTile: decode one 8x8 tile and copy it into the pixel buffer at pixelIndex
    public void drawTile() {
        // Reads the tile at map position (mapCol + subCol, mapRow + subRow), with rows tilesWide
        // codes apart. subRow -1 therefore reaches the row above the view, and subCol 18 reaches
        // the column past the 18 drawn by seekTo.
        int[][] nibbles = new int[tileHeight][tileWidth];
        int[] bytesIn = new int[groupSize];
        int tileIdx = (subRow + mapRow) * tilesWide + (subCol + mapCol);
        short tileCode = tileMap[tileIdx];
        // Palette number for this tile code; the mask keeps stored numbers 128-255 positive.
        int paletteRow = paletteIndex[tileCode] & 0xFF;
        // Each tile takes 16 bytes at 4 colours (8 rows of 2 bytes) or 32 bytes at 16 colours (8
        // rows of 4 bytes), so tile 5 starts at byte 80 or 160.
        int srcPos = tileCode << (depth == 4 ? 4 : 5);
        int dstPos = pixelIndex;

        for (int py = 0; py < tileHeight; py++) {
            // Four-colour rows hold 2 bits per pixel, leftmost pixel in the top bits: byte 0xB4
            // (10 11 01 00) gives pixels 2, 3, 1, 0.
            if (groupSize == 2) {
                bytesIn[0] = tileData[srcPos] & 0xFF;
                bytesIn[1] = tileData[srcPos + 1] & 0xFF;
                srcPos += 2;
                for (int px = 0; px < 4; px++) {
                    nibbles[py][px] = (bytesIn[0] >> (6 - px * 2)) & 0x3;
                    nibbles[py][4 + px] = (bytesIn[1] >> (6 - px * 2)) & 0x3;
                }
            } else {
                // Sixteen-colour rows hold 4 bits per pixel, high nibble first, two pixels per
                // byte.
                for (int px = 0; px < 4; px++) {
                    bytesIn[px] = tileData[srcPos + px] & 0xFF;
                }
                srcPos += 4;
                for (int px = 0; px < 2; px++) {
                    nibbles[py][px] = (bytesIn[0] >> (4 - px * 4)) & 0xF;
                    nibbles[py][2 + px] = (bytesIn[1] >> (4 - px * 4)) & 0xF;
                    nibbles[py][4 + px] = (bytesIn[2] >> (4 - px * 4)) & 0xF;
                    nibbles[py][6 + px] = (bytesIn[3] >> (4 - px * 4)) & 0xF;
                }
            }
        }
        // Writes 8 rows of 8 palette colours. After each row, dstPos skips mapStride - 8 entries
        // to reach the same column on the next buffer row, so pixelIndex must leave room for 8
        // columns and 8 rows inside the buffer.
        for (int py = 0; py < 8; py++) {
            for (int px = 0; px < 8; px++) {
                pixels[dstPos] = palettes[paletteRow][nibbles[py][px]];
                dstPos++;
            }
            dstPos += mapStride - 8;
        }
    }

    /**
     * Rebuilds tileMap from the 16 by 10 level grid in BombCanvas.levelA, with a 32-code row
     * stride. Each level cell of type t becomes a 2 by 2 block: codes 2t and 2t + 1 on top, and
     * the same pair offset by tileCount / 2 below. Map row 0 stays 0, and cell row ty fills map
     * rows 2ty + 1 and 2ty + 2. Call it after loadTiles, which sets tileCount, and before seekTo
     * draws.
     */
    public void buildTileMap() {
        // Clears all 726 entries. A lower half that falls into the transition branch but matches
        // none of its cases keeps this 0.
        for (int i = 0; i < 726; i++) {
            tileMap[i] = 0;
        }
        int ty = 0;
        while (ty < 10) {
            int tx = 0;
            while (tx < 16) {
                // tile type at the current position and the one in the next level row
                int srcIdx = tx + ty * 16;
                int tileType = BombCanvas.levelA[srcIdx] & 0xFF;
                // srcIdx now points at the cell directly below, which is read only to choose the
                // lower half.
                srcIdx += 16;

                int firstId = tileType * 2;

                // The top half goes to map row 2ty + 1: a type-3 cell at tx 2, ty 1 writes codes 6
                // and 7 at entries 100 and 101.
                int dstIdx = tx * 2 + (ty * 2 + 1) * 32;
                tileMap[dstIdx] = (short) firstId;
                tileMap[dstIdx + 1] = (short) (firstId + 1);
                // In that example the lower half lands at entries 132 and 133. For any one pair of
                // types, at most one of the transition tests below matches.
                dstIdx += 32; // next row

                // Transition tiles between two special tile types
                if (ty < 9 && tileType > 46 && (BombCanvas.levelA[srcIdx] & 0xFF) > 46) {
                    // These tests use the signed byte, unlike the masked tileType; values above
                    // 127 read as negative and never match > 48.
                    if (tileType == 47 && BombCanvas.levelA[srcIdx] == 47) {
                        tileMap[dstIdx] = 102;
                        tileMap[dstIdx + 1] = 103;
                    }
                    if (tileType == 48 && BombCanvas.levelA[srcIdx] == 48) {
                        tileMap[dstIdx] = 104;
                        tileMap[dstIdx + 1] = 105;
                    }
                    if (tileType == 47 && BombCanvas.levelA[srcIdx] == 48) {
                        tileMap[dstIdx] = 106;
                        tileMap[dstIdx + 1] = 107;
                    }
                    if (tileType == 48 && BombCanvas.levelA[srcIdx] == 47) {
                        tileMap[dstIdx] = 108;
                        tileMap[dstIdx + 1] = 109;
                    }
                    if (tileType == 47 && BombCanvas.levelA[srcIdx] > 48) {
                        tileMap[dstIdx] = 110;
                        tileMap[dstIdx + 1] = 111;
                    }
                    if (tileType == 48 && BombCanvas.levelA[srcIdx] > 48) {
                        tileMap[dstIdx] = 112;
                        tileMap[dstIdx + 1] = 113;
                    }
                    if (tileType == 49 && BombCanvas.levelA[srcIdx] > 48) {
                        // Pairs for types 49 and 50 reuse the 102-113 layout, shifted into the
                        // second half of the tile set by tileCount / 2.
                        tileMap[dstIdx] = (short) (102 + tileCount / 2);
                        tileMap[dstIdx + 1] = (short) (103 + tileCount / 2);
                    }
                    if (tileType == 50 && BombCanvas.levelA[srcIdx] > 48) {
                        tileMap[dstIdx] = (short) (104 + tileCount / 2);
                        tileMap[dstIdx + 1] = (short) (105 + tileCount / 2);
                    }
                    if (tileType == 49 && BombCanvas.levelA[srcIdx] == 48) {
                        tileMap[dstIdx] = (short) (106 + tileCount / 2);
                        tileMap[dstIdx + 1] = (short) (107 + tileCount / 2);
                    }
                    if (tileType == 50 && BombCanvas.levelA[srcIdx] == 48) {
                        tileMap[dstIdx] = (short) (108 + tileCount / 2);
                        tileMap[dstIdx + 1] = (short) (109 + tileCount / 2);
                    }
                    if (tileType == 49 && BombCanvas.levelA[srcIdx] == 47) {
                        tileMap[dstIdx] = (short) (110 + tileCount / 2);
                        tileMap[dstIdx + 1] = (short) (111 + tileCount / 2);
                    }
                    if (tileType == 50 && BombCanvas.levelA[srcIdx] == 47) {
                        tileMap[dstIdx] = (short) (112 + tileCount / 2);
                        tileMap[dstIdx + 1] = (short) (113 + tileCount / 2);
                    }
                } else {
                    // lower half of a tile: taken from the second half of the tile set
                    int baseId = firstId + tileCount / 2;
                    // With tileCount 200, a type-3 cell gets lower codes 106 and 107.
                    tileMap[dstIdx] = (short) baseId;
                    tileMap[dstIdx + 1] = (short) (baseId + 1);
                }
                ++tx;
            }
            ++ty;
        }
    }

    /**
     * Draws the view at map tile (startCol, startRow) from scratch into buffer rows 0-15 and
     * columns 0-17, skipping tiles past the map's right edge. It then resets the ring and band
     * state to that unrotated layout. Ring row 16 and ring column 18 are left as spares for the
     * first new row or column. Passing false also nudges the view one pixel left and one pixel up,
     * which can start filling those spares; loadTiles passes true.
     */
    public void seekTo(int startCol, int startRow, boolean fullRedraw) {
        this.spareRow = 111;
        this.subCol = 0;
        this.tileTop = -8;
        this.tileTopAlt = -8;
        this.tileLeft = -8;
        this.tileLeftAlt = -8;
        this.fillTop = 0;
        this.fillBottom = 0;
        this.offsetY = 0;
        this.mapCol = startCol;
        this.mapRow = startRow;
        this.fillLeft = 0;
        this.fillRight = 0;
        this.offsetX = 0;

        for (int y = 0; y < 16; ++y) {
            if (startRow + y < this.tilesHigh + 1) {
                this.subRow = (byte) y;
                for (int x = 0; x < 18 && startCol + x < this.tilesWide; ++x) {
                    // Tile (x, y) starts at buffer row y × tileHeight and column x × tileWidth:
                    // (2, 1) with 8-pixel tiles gives 1 × 8 × 152 + 16 = 1448.
                    this.pixelIndex = y * this.tileHeight * this.mapStride + x * this.tileWidth;
                    this.subCol = (byte) x;
                    this.drawTile();
                }
            }
        }

        // From here the ring is unrotated: the screen-edge ring row and column are 0, and the
        // spares are the last ring row and column.
        this.spareRow = 16;
        this.spareCol = 18;
        this.ringCol = 0;
        this.ringRow = 0;
        this.drawBase = 0;
        // The whole buffer starts as the upper-left piece, 128 rows by 152 columns. lowerBase sits
        // at the buffer end (152 × 8 × 17 = 20672 with 8-pixel tiles) and colOffsetB at column
        // 152.
        this.heightA = 128;
        this.heightB = 0;
        this.lowerBase = this.mapStride * this.tileHeight * 17;
        this.colOffsetA = 0;
        this.widthA = 152;
        this.widthB = 0;
        this.colOffsetB = this.tileHeight * 19;

        // The pixel position is the tile position times 8, so startCol 3 gives pixelX 24.
        this.pixelX = this.mapCol * 8;
        this.pixelY = this.mapRow * 8;

        if (!fullRedraw) {
            this.scrollLeft();
            this.scrollUp();
        }
    }

    // Convert the buffer to grey, optionally darkened by the given shift
    public void shadeFrame(byte shift) {
        // Covers buffer rows 0-135 and columns 0-127 only; columns 128-151 keep their colours.
        for (int row = 0; row < 136; row++) {
            for (int col = 0; col < 128; col++) {
                pixelIndex = row * mapStride + col;
                short px = pixels[pixelIndex];
                byte blue = (byte) (px & 0xF);
                byte green = (byte) ((px >> 4) & 0xF);
                byte red = (byte) ((px >> 8) & 0xF);
                // The weights 38, 75 and 15 sum to 128, so >> 7 keeps the level within 0-15: white
                // (15, 15, 15) gives 1920 >> 7 = 15, and pure red gives 570 >> 7 = 4.
                byte intensity = (byte) ((38 * red + 75 * green + 15 * blue) >> 7);
                if (shift > 0) {
                    // Shift 1 halves the level, so 15 becomes 7; shift 4 or more gives black.
                    intensity >>= shift;
                    if (intensity < 0) intensity = 0;
                }
                // Writes the level into all three channels, so 7 becomes 0x777.
                pixels[pixelIndex] = (short) ((intensity << 8) | (intensity << 4) | intensity);
            }
        }
    }

    // Loads a .tbg tile set and, unless fullRedraw is set, draws the map at the top-left corner
    public void loadTiles(String filename, boolean fullRedraw) {
        // Clearing palettes before the collection request lets the old tables be reclaimed before
        // the new ones are allocated.
        palettes = null;
        Runtime.getRuntime().gc();
        busy = false;
        try {
            // The stream is read in this order: depth, palette count, tile count, tile width, tile
            // height, map width, map height, then the palettes, the tile graphics and the per-tile
            // palette numbers. Every 16-bit value has its low byte first.
            InputStream in = getClass().getResourceAsStream(filename + ".tbg");
            // Header
            this.depth = (byte) in.read();
            int paletteCount = in.read();
            int lo8 = in.read();
            // Low byte first: bytes 44 and 1 give 44 + 256 = 300 tiles.
            this.tileCount = lo8 + (in.read() << 8);

            this.tileWidth = (byte) in.read();
            this.tileHeight = (byte) in.read();

            lo8 = in.read();
            this.tilesWide = lo8 + (in.read() << 8);

            // fullRedraw replaces the file's map size with the 32-column stride that buildTileMap
            // writes, together with 20 rows.
            if (fullRedraw) this.tilesWide = 32;

            lo8 = in.read();
            this.tilesHigh = lo8 + (in.read() << 8);

            if (fullRedraw) this.tilesHigh = 20;

            // Each palette is one row of depth colours, and each colour is read as a 16-bit
            // little-endian value.
            this.palettes = new short[paletteCount][this.depth];

            for (int ii = 0; ii < paletteCount; ++ii) {
                for (int jj = 0; jj < this.depth; ++jj) {
                    lo8 = in.read();
                    this.palettes[ii][jj] = (short) (lo8 + (in.read() << 8));
                }
            }

            Runtime.getRuntime().gc();
            DataInputStream data = new DataInputStream(in);
            // Reads 16 or 32 bytes per tile, matching what drawTile reads; readFully blocks until
            // that many bytes arrive or throws at the end of the stream.
            data.readFully(this.tileData, 0, this.tileCount << (this.depth == 4 ? 4 : 5));
            data.readFully(this.paletteIndex, 0, this.tileCount);
            in.close();
            in = null;
            Runtime.getRuntime().gc();
        } catch (Exception e) {
        }
        // Any read failure is dropped by the empty catch, so the lines below run with whichever
        // fields were read. The stride is 152 whatever tilesWide says.
        this.mapStride = 152;
        // Four colours pack into 2 bytes per tile row and sixteen colours into 4, matching the two
        // decode paths in drawTile.
        this.groupSize = this.depth == 4 ? 2 : 4;
        this.pixelWidth = this.tilesWide * this.tileWidth;
        this.pixelHeight = this.tilesHigh * this.tileHeight;
        if (!fullRedraw) {
            // Lays out codes 0-255 in order, so the map shows the tile set itself with tilesWide
            // codes per row.
            for (short idx = 0; idx < 256; ++idx) {
                this.tileMap[idx] = idx;
            }

            // Draws without the one-pixel nudge. With fullRedraw nothing is drawn, and the caller
            // must build the map and call seekTo itself.
            this.seekTo(0, 0, true);
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Moves the view one pixel left. The new column goes into ring column spareCol: 4 tiles on the
     * first step of a tile, then 2 per step, so 4 + 7 x 2 = 18 covers its 17 rows before offsetX
     * reaches -8. Stops at pixelX -7.
     */
    public void scrollLeft() {
        if (this.pixelX == -7) {
            return;
        }
        // BombCanvas.cursorX moves one step in the opposite direction to pixelX.
        ++BombCanvas.cursorX;

        // draw the tiles of the newly exposed left column, a few per step
        if (this.mapCol > 0 && this.offsetX < 1 && this.fillLeft < 17) {
            // Tiles come from map column mapCol - 1 and are drawn only while offsetX is 0 or
            // negative, that is, during a leftward tile step.
            this.subCol = -1;
            if (this.fillLeft > 3) {
                // probeRow trails the row about to be drawn by one. Both tiles are skipped once it
                // reaches 20, and the second tile also needs fillLeft below 17.
                this.probeRow = this.mapRow + this.fillLeft - 1;
                if (this.probeRow < 20) {
                    this.wrapIndex = this.fillLeft + this.ringRow;
                    // Ring rows wrap modulo 17: fillLeft 5 with ringRow 14 gives 19 - 17 = 2.
                    if (this.wrapIndex > 16)
                        this.wrapIndex -= 17;

                    // Buffer index of ring row wrapIndex in ring column spareCol: row × 8 × 152 +
                    // column × 8 with 8-pixel tiles.
                    this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                    this.subRow = (byte) this.fillLeft;
                    this.drawTile();
                    ++this.fillLeft;
                    ++this.probeRow;
                    if (this.fillLeft < 17 && this.probeRow < 20) {
                        ++this.wrapIndex;
                        if (this.wrapIndex > 16)
                            this.wrapIndex -= 17;

                        this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                        ++this.subRow;
                        this.drawTile();
                        ++this.fillLeft;
                    }
                }
            } else {
                // early case: draw 4 tiles
                this.subRow = 0;
                // The four early tiles go to ring rows ringRow to ringRow + 3, each wrapped at 17:
                // with ringRow 15 they land in rows 15, 16, 0 and 1.
                this.wrapIndex = this.ringRow;
                if (this.wrapIndex > 16)
                    this.wrapIndex -= 17;

                this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                this.drawTile();
                ++this.fillLeft;
                ++this.wrapIndex;
                if (this.wrapIndex > 16)
                    this.wrapIndex -= 17;

                this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                ++this.subRow;
                this.drawTile();
                ++this.fillLeft;
                ++this.wrapIndex;
                if (this.wrapIndex > 16)
                    this.wrapIndex -= 17;

                this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                ++this.subRow;
                this.drawTile();
                ++this.fillLeft;
                ++this.wrapIndex;
                if (this.wrapIndex > 16)
                    this.wrapIndex -= 17;

                this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                ++this.subRow;
                this.drawTile();
                ++this.fillLeft;
            }
        }

        // offsetX runs from 0 down to -8 during a left tile step. It reaches 0 here only when
        // coming back from 1, and then both counters clear because the partly drawn column belongs
        // to a reversed step.
        --this.pixelX;
        --this.offsetX;
        if (this.offsetX == 0) {
            this.fillLeft = 0;
            this.fillRight = 0;
        }

        // a whole tile has been scrolled: move to the previous map column
        if (this.offsetX < -7) {
            // Eight left steps complete a tile. The filled spare column becomes the left edge
            // ringCol, and the ring column one further left becomes the next spare; both wrap
            // within 0-18. From the seekTo state, spareCol 18 and ringCol 0 become 17 and 18.
            --this.mapCol;
            this.fillLeft = 0;
            this.fillRight = 0;
            this.offsetX = 0;
            --this.spareCol;
            if (this.spareCol < 0)
                this.spareCol = 18;

            --this.ringCol;
            if (this.ringCol < 0)
                this.ringCol = 18;

            // If a vertical step is under way, its new row lacks the tile for the newly exposed
            // column. One tile is drawn into ring column ringCol of the spare row and counted in
            // fillTop or fillBottom, within the same map limits as scrollUp and scrollDown, and
            // the other counter is cleared.
            if (this.offsetY != 0) {
                if (this.offsetY < 0) {
                    this.fillBottom = 0;
                    if (this.mapRow > 1) {
                        this.pixelIndex = this.spareRow * this.mapStride * this.tileHeight + this.ringCol * this.tileWidth;
                        this.subCol = 0;
                        this.subRow = -1;
                        ++this.fillTop;
                        this.drawTile();
                    }
                } else {
                    this.fillTop = 0;
                    if (this.mapRow + 16 < 21) {
                        this.pixelIndex = this.spareRow * this.mapStride * this.tileHeight + this.ringCol * this.tileWidth;
                        this.subCol = 0;
                        this.subRow = 16;
                        ++this.fillBottom;
                        this.drawTile();
                    }
                }
            }
        }

        // Rotates the horizontal pieces by one column. From the seekTo state, one step gives
        // tileLeft -7, widthA 151, widthB 1 and colOffsetB 151, so buffer column 151 appears at x
        // -8 and columns 0-150 follow from x -7.
        ++this.tileLeft;
        --this.widthA;
        ++this.widthB;
        --this.colOffsetB;
        // After 152 steps (tileHeight × 19, the buffer width with 8-pixel tiles) the rotation is
        // complete, and the pieces return to the seekTo layout.
        if (this.colOffsetB <= 0) {
            this.tileLeft = -8;
            this.widthA = 152;
            this.widthB = 0;
            this.colOffsetB = this.tileHeight * 19;
        }
    }

    /**
     * Mirror of scrollLeft: the new column is map column mapCol + 18, one past the 18 drawn, and
     * goes into the same ring column spareCol. Stops at pixelX 121.
     */
    public void scrollRight() {
        if (this.pixelX == 121) {
            return;
        }
        --BombCanvas.cursorX;

        // draw the tiles of the newly exposed right column, a few per step
        if (this.mapCol < 15 && this.offsetX > -1 && this.fillRight < 17) {
            // Column mapCol + 18 is drawn only while offsetX is 0 or positive and mapCol is below
            // 15.
            this.subCol = 18;
            if (this.fillRight > 3) {
                this.probeRow = this.mapRow + this.fillRight - 1;
                if (this.probeRow < 20) {
                    // Ring rows wrap modulo 17 as in scrollLeft: fillRight 6 with ringRow 12 gives
                    // 18 - 17 = 1.
                    this.wrapIndex = this.fillRight + this.ringRow;
                    if (this.wrapIndex > 16)
                        this.wrapIndex -= 17;

                    this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                    this.subRow = (byte) this.fillRight;
                    this.drawTile();
                    ++this.fillRight;
                    ++this.probeRow;
                    if (this.fillRight < 17 && this.probeRow < 20) {
                        ++this.subRow;
                        ++this.wrapIndex;
                        if (this.wrapIndex > 16)
                            this.wrapIndex -= 17;

                        this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                        this.drawTile();
                        ++this.fillRight;
                    }
                }
            } else {
                // early case: draw 4 tiles
                this.subRow = 0;
                this.wrapIndex = this.ringRow;
                if (this.wrapIndex > 16)
                    this.wrapIndex -= 17;

                this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                this.drawTile();
                ++this.fillRight;
                ++this.subRow;
                ++this.wrapIndex;
                if (this.wrapIndex > 16)
                    this.wrapIndex -= 17;

                this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                this.drawTile();
                ++this.fillRight;
                ++this.wrapIndex;
                if (this.wrapIndex > 16)
                    this.wrapIndex -= 17;

                this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                ++this.subRow;
                this.drawTile();
                ++this.fillRight;
                ++this.wrapIndex;
                if (this.wrapIndex > 16)
                    this.wrapIndex -= 17;

                this.pixelIndex = this.wrapIndex * this.tileHeight * this.mapStride + this.spareCol * this.tileWidth;
                ++this.subRow;
                this.drawTile();
                ++this.fillRight;
            }
        }

        ++this.pixelX;
        ++this.offsetX;
        if (this.offsetX == 0) {
            this.fillLeft = 0;
            this.fillRight = 0;
        }

        // a whole tile has been scrolled: move to the next map column
        if (this.offsetX > 7) {
            // Unlike scrollLeft, the corner tile is drawn before the ring moves. It goes to the
            // next undrawn column of the spare row (fillTop or fillBottom, capped at 18), at ring
            // column (that + ringCol) mod 19, and the counter is not advanced.
            if (this.offsetY != 0) {
                if (this.offsetY < 0) {
                    this.fillBottom = 0;
                    if (this.mapRow > 1) {
                        if (this.fillTop < 18) {
                            this.wrapIndex = this.fillTop + this.ringCol;
                            this.subCol = (byte) this.fillTop;
                        } else {
                            this.wrapIndex = 18 + this.ringCol;
                            this.subCol = 18;
                        }

                        // Ring columns wrap modulo 19: fillTop 5 with ringCol 16 gives 21 - 19 =
                        // 2.
                        if (this.wrapIndex > 18)
                            this.wrapIndex -= 19;

                        this.pixelIndex = this.spareRow * this.mapStride * this.tileHeight + this.wrapIndex * this.tileWidth;
                        this.subRow = -1;
                        this.drawTile();
                    }
                } else {
                    this.fillTop = 0;
                    if (this.mapRow + 16 < 21) {
                        if (this.fillBottom < 18) {
                            this.wrapIndex = this.fillBottom + this.ringCol;
                            this.subCol = (byte) this.fillBottom;
                        } else {
                            this.wrapIndex = 18 + this.ringCol;
                            this.subCol = 18;
                        }

                        if (this.wrapIndex > 18)
                            this.wrapIndex -= 19;

                        this.pixelIndex = this.spareRow * this.mapStride * this.tileHeight + this.wrapIndex * this.tileWidth;
                        this.subRow = 16;
                        this.drawTile();
                    }
                }
            }

            // The column just filled in spareCol becomes the right edge, and the old left edge
            // becomes the new spare; both indices wrap from 18 to 0.
            ++this.mapCol;
            this.fillLeft = 0;
            this.fillRight = 0;
            this.offsetX = 0;
            ++this.spareCol;
            if (this.spareCol > 18)
                this.spareCol = 0;

            ++this.ringCol;
            if (this.ringCol > 18)
                this.ringCol = 0;
        }

        // Reverse rotation. From the reset state below (widthA 0, widthB 152, colOffsetB 0), one
        // step gives tileLeft 143, widthA 1, widthB 151 and colOffsetB 1, so buffer columns 1-151
        // start at x -8 and column 0 sits at x 143.
        --this.tileLeft;
        ++this.widthA;
        --this.widthB;
        ++this.colOffsetB;
        // From the seekTo state the first step already reaches 153 and switches straight to this
        // reset state.
        if (this.colOffsetB >= this.tileHeight * 19) {
            this.tileLeft = 144;
            this.widthA = 0;
            this.widthB = 152;
            this.colOffsetB = 0;
        }
    }

    /**
     * Moves the view one pixel up, filling the new top row into ring row spareRow: 4 tiles, then 2
     * per step, so 4 + 7 x 2 = 18, exactly the row's 18 columns within 8 steps. Stops at pixelY 1;
     * mapRow > 1 keeps the fetched row mapRow - 1 off map row 0.
     */
    public void scrollUp() {
        if (this.pixelY == 1) {
            return;
        }
        // BombCanvas.cursorY moves one step in the opposite direction to pixelY.
        ++BombCanvas.cursorY;

        // draw the tiles of the newly exposed top row, a few per step
        if (this.mapRow > 1 && this.offsetY < 1 && this.fillTop < 18) {
            // Tiles come from map row mapRow - 1 and are drawn only while offsetY is 0 or
            // negative, into ring row spareRow.
            this.subRow = -1;
            if (this.fillTop > 3) {
                // Ring columns wrap modulo 19 because the buffer holds 19 tile columns.
                this.wrapIndex = this.ringCol + this.fillTop;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                this.subCol = (byte) this.fillTop;
                this.drawTile();
                ++this.fillTop;
                if (this.fillTop < 18) {
                    ++this.wrapIndex;
                    if (this.wrapIndex > 18)
                        this.wrapIndex -= 19;

                    this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                    ++this.subCol;
                    this.drawTile();
                    ++this.fillTop;
                }
            } else {
                // early case: draw 4 tiles
                this.subCol = 0;
                // The first four tiles land in ring columns ringCol to ringCol + 3: with ringCol
                // 17 that is 17, 18, 0 and 1.
                this.wrapIndex = this.ringCol;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                this.drawTile();
                ++this.fillTop;
                ++this.wrapIndex;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                ++this.subCol;
                this.drawTile();
                ++this.fillTop;
                ++this.wrapIndex;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                ++this.subCol;
                this.drawTile();
                ++this.fillTop;
                ++this.wrapIndex;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                ++this.subCol;
                this.drawTile();
                ++this.fillTop;
            }
        }

        --this.pixelY;
        --this.offsetY;
        if (this.offsetY == 0) {
            this.fillTop = 0;
            this.fillBottom = 0;
        }

        // a whole tile has been scrolled: move to the previous map row
        if (this.offsetY < -7) {
            // Eight steps complete a tile. The filled spare row becomes the top edge ringRow, and
            // the ring row one further up becomes the next spare; both wrap within 0-16.
            --this.mapRow;
            this.fillTop = 0;
            this.fillBottom = 0;
            this.offsetY = 0;
            --this.spareRow;
            if (this.spareRow < 0)
                this.spareRow = 16;

            --this.ringRow;
            if (this.ringRow < 0)
                this.ringRow = 16;

            // A horizontal step under way needs the new top row's tile in its partial column. Map
            // row mapRow (subRow 0 after the decrement) goes to ring row ringRow of spareCol and
            // is counted in fillLeft or fillRight.
            if (this.offsetX != 0) {
                if (this.offsetX < 0) {
                    this.fillRight = 0;
                    if (this.mapCol > 0) {
                        this.pixelIndex = this.ringRow * this.mapStride * this.tileHeight + this.spareCol * this.tileWidth;
                        this.subRow = 0;
                        this.subCol = -1;
                        ++this.fillLeft;
                        this.drawTile();
                    }
                } else {
                    this.fillLeft = 0;
                    if (this.mapCol + 18 < 32) {
                        this.pixelIndex = this.ringRow * this.mapStride * this.tileHeight + this.spareCol * this.tileWidth;
                        this.subRow = 0;
                        this.subCol = 18;
                        ++this.fillRight;
                        this.drawTile();
                    }
                }
            }
        }

        // Rotates the vertical pieces. From the seekTo state, one step gives tileTop -7, heightA
        // 127, heightB 1 and lowerBase 20520, so buffer row 135 shows at y -8 above rows 0-126.
        ++this.tileTop;
        --this.heightA;
        ++this.heightB;
        // lowerBase is the source offset of the lower band and moves one buffer row per pixel;
        // from 20672 it reaches 0 after 136 steps.
        this.lowerBase -= this.mapStride;
        if (this.lowerBase <= 0) {
            this.tileTop = -8;
            this.heightA = 136;
            this.heightB = 0;
            this.lowerBase = this.mapStride * this.tileHeight * 17;
        }
    }

    /**
     * Mirror of scrollUp: moves the view one pixel down and draws map row mapRow + 16 into ring
     * row spareRow, four tiles at first and then two per step. It stops at pixelY 48 and draws
     * only while mapRow is below 6.
     */
    public void scrollDown() {
        if (this.pixelY == 48) {
            return;
        }
        --BombCanvas.cursorY;

        // draw the tiles of the newly exposed bottom row, a few per step
        if (this.mapRow < 6 && this.offsetY > -1 && this.fillBottom < 18) {
            this.subRow = 16;
            if (this.fillBottom > 3) {
                this.wrapIndex = this.fillBottom + this.ringCol;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                this.subCol = (byte) this.fillBottom;
                this.drawTile();
                ++this.fillBottom;
                if (this.fillBottom < 18) {
                    ++this.subCol;
                    ++this.wrapIndex;
                    if (this.wrapIndex > 18)
                        this.wrapIndex -= 19;

                    this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                    this.drawTile();
                    ++this.fillBottom;
                }
            } else {
                // early case: draw 4 tiles
                this.wrapIndex = this.ringCol;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.subCol = 0;
                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                this.drawTile();
                ++this.subCol;
                ++this.wrapIndex;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                this.drawTile();
                ++this.wrapIndex;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                ++this.subCol;
                this.drawTile();
                ++this.wrapIndex;
                if (this.wrapIndex > 18)
                    this.wrapIndex -= 19;

                this.pixelIndex = this.spareRow * this.tileHeight * this.mapStride + this.wrapIndex * this.tileWidth;
                ++this.subCol;
                this.drawTile();
                this.fillBottom += 4;
            }
        }

        ++this.pixelY;
        ++this.offsetY;
        if (this.offsetY == 0) {
            this.fillTop = 0;
            this.fillBottom = 0;
        }

        // a whole tile has been scrolled: move to the next map row
        if (this.offsetY > 7) {
            // As in scrollRight, the corner tile is drawn before the ring moves. It goes to the
            // next undrawn row of the spare column (fillLeft or fillRight, capped at 16), wrapped
            // modulo 17.
            if (this.offsetX != 0) {
                if (this.offsetX < 0) {
                    this.fillRight = 0;
                    if (this.mapCol > 0) {
                        if (this.fillLeft < 16) {
                            this.wrapIndex = this.fillLeft + this.ringRow;
                            this.subRow = (byte) this.fillLeft;
                        } else {
                            this.wrapIndex = 16 + this.ringRow;
                            this.subRow = 16;
                        }

                        if (this.wrapIndex > 16)
                            this.wrapIndex -= 17;

                        this.pixelIndex = this.wrapIndex * this.mapStride * this.tileHeight + this.spareCol * this.tileWidth;
                        this.subCol = -1;
                        this.drawTile();
                    }
                } else {
                    this.fillLeft = 0;
                    if (this.mapCol + 18 < 32) {
                        if (this.fillRight < 16) {
                            this.wrapIndex = this.fillRight + this.ringRow;
                            this.subRow = (byte) this.fillRight;
                        } else {
                            this.wrapIndex = 16 + this.ringRow;
                            this.subRow = 16;
                        }

                        if (this.wrapIndex > 16)
                            this.wrapIndex -= 17;

                        this.pixelIndex = this.wrapIndex * this.mapStride * this.tileHeight + this.spareCol * this.tileWidth;
                        this.subCol = 18;
                        this.drawTile();
                    }
                }
            }

            // The filled spare row becomes the bottom edge and the old top row becomes the new
            // spare; both indices wrap from 16 to 0.
            ++this.mapRow;
            this.fillTop = 0;
            this.fillBottom = 0;
            this.offsetY = 0;
            ++this.spareRow;
            if (this.spareRow > 16)
                this.spareRow = 0;

            ++this.ringRow;
            if (this.ringRow > 16)
                this.ringRow = 0;
        }

        // Reverse vertical rotation. When lowerBase reaches the buffer end, the pieces switch to
        // the reset state: the lower piece then holds all 136 rows, drawn at y -8 from lowerBase
        // 0.
        --this.tileTop;
        ++this.heightA;
        --this.heightB;
        this.lowerBase += this.mapStride;
        if (this.lowerBase >= this.mapStride * this.tileHeight * 17) {
            this.tileTop = 128;
            this.heightA = 0;
            this.heightB = 136;
            this.lowerBase = 0;
        }
    }

    /**
     * Draws 128 by 128 pixels at the screen origin, starting offset entries into the buffer,
     * without unwrapping the ring; offset 152 × 8 = 1216 starts one tile row down.
     */
    public void drawFrame(int offset) {
        BombCanvas.directGraphics.drawPixels(pixels, false, offset, mapStride, 0, 0, 128, 128, 0, 444);
    }

    // Draws the wrapped pixel buffer as up to four pieces so the view appears continuous
    public void drawBands() {
        // Upper pieces go at y tileTop with heightA rows and lower pieces at y tileTopAlt with
        // heightB rows. Left pieces go at x tileLeft with widthA columns and right pieces at x
        // tileLeftAlt with widthB columns. In the seekTo state only the first call draws, 152 by
        // 128 pixels at (-8, -8).
        if (this.heightA > 0) {
            if (this.widthA > 0) {
                // Each piece is skipped when its width or height is 0; the upper pieces read from
                // drawBase, the lower from lowerBase, the left from colOffsetA and the right from
                // colOffsetB.
                BombCanvas.directGraphics.drawPixels(pixels, false, this.drawBase + this.colOffsetA, this.mapStride, this.tileLeft, this.tileTop, this.widthA, this.heightA, 0, 444);
            }
            if (this.widthB > 0) {
                BombCanvas.directGraphics.drawPixels(pixels, false, this.drawBase + this.colOffsetB, this.mapStride, this.tileLeftAlt, this.tileTop, this.widthB, this.heightA, 0, 444);
            }
        }

        if (this.heightB > 0) {
            if (this.widthA > 0) {
                BombCanvas.directGraphics.drawPixels(pixels, false, this.lowerBase + this.colOffsetA, this.mapStride, this.tileLeft, this.tileTopAlt, this.widthA, this.heightB, 0, 444);
            }

            if (this.widthB > 0) {
                BombCanvas.directGraphics.drawPixels(pixels, false, this.lowerBase + this.colOffsetB, this.mapStride, this.tileLeftAlt, this.tileTopAlt, this.widthB, this.heightB, 0, 444);
            }
        }
    }

}
