import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * Tile layers and the points of a level. The file holds the layer count, then for each layer its
 * columns and rows (shorts), tile width and height (bytes) and one byte a cell, row by row (0 is
 * empty, n is frame n - 1 of the tile sprite); then the point count and each point's x and y in
 * pixels (shorts). draw leaves in pointX and pointY where the points are on the screen.
 */
public final class LevelMap {
    public int[] cols = new int[1];
    public int[] rows = new int[1];
    public int[] tileW = new int[1];
    public int[] tileH = new int[1];
    public int pointCount;
    public int[] pointX = new int[0];
    public int[] pointY = new int[0];
    private byte[][] cells = new byte[1][0];
    private int[] worldX = new int[0];
    private int[] worldY = new int[0];
    private Sprite tiles;

    /** tiles picks the tile sprite /t&lt;tiles&gt;; flag is kept by the level files and unused. */
    public final void load(String name, int tiles, boolean flag) throws IOException {
        DataInputStream in = new DataInputStream(LevelMap.class.getResourceAsStream(name));
        // readByte is signed, so the layer count and tile sizes must stay within 1 to 127.
        int layers = in.readByte();
        this.cols = new int[layers];
        this.rows = new int[layers];
        this.tileW = new int[layers];
        this.tileH = new int[layers];
        this.cells = new byte[layers][];
        for (int i = 0; i < layers; ++i) {
            this.cols[i] = in.readShort();
            this.rows[i] = in.readShort();
            this.tileW[i] = in.readByte();
            this.tileH[i] = in.readByte();
            this.cells[i] = new byte[this.cols[i] * this.rows[i]];
            // readFully throws EOFException when the file holds fewer cells than cols * rows.
            in.readFully(this.cells[i]);
        }
        this.pointCount = in.readShort();
        this.worldX = new int[this.pointCount];
        this.worldY = new int[this.pointCount];
        this.pointX = new int[this.pointCount];
        this.pointY = new int[this.pointCount];
        for (int i = 0; i < this.pointCount; ++i) {
            this.worldX[i] = in.readShort();
            this.worldY[i] = in.readShort();
        }
        in.close();
        this.tiles = Sprite.create("/t" + tiles, 0, null, null, false);
    }

    /** The cell at a pixel of a layer, 0 outside the map. */
    public final int tileAt(int layer, int x, int y) {
        // Integer division rounds toward zero, so -1 / 16 is col 0. That is why negative x and y
        // are tested on their own below.
        int col = x / this.tileW[layer];
        int row = y / this.tileH[layer];
        if (x < 0 || y < 0 || col >= this.cols[layer] || row >= this.rows[layer]) {
            return 0;
        }
        // Cells are signed bytes; values over 127 come back negative and draw skips them.
        return this.cells[layer][row * this.cols[layer] + col];
    }

    /** Draws a layer with its top left corner at (x, y) and places the points with it. */
    public final void draw(Graphics g, int layer, int x, int y) {
        // Points are placed before the tile check, so they follow the layer even when no tiles are
        // drawn.
        for (int i = 0; i < this.pointCount; ++i) {
            this.pointX[i] = this.worldX[i] + x;
            this.pointY[i] = this.worldY[i] + y;
        }
        if (this.tiles == null) {
            return;
        }
        int w = this.tileW[layer];
        int h = this.tileH[layer];
        // Skips rows wholly above the screen: y = -40 with h = 16 gives row 2, which spans -8 to
        // 8.
        int firstRow = Math.max(0, -y / h);
        int firstCol = Math.max(0, -x / w);
        // Stops at the first row that starts at or below the screen's bottom edge, and likewise
        // for columns on the right.
        for (int row = firstRow; row < this.rows[layer] && y + row * h < GameCanvas.screenHeight; ++row) {
            for (int col = firstCol; col < this.cols[layer] && x + col * w < GameCanvas.screenWidth; ++col) {
                int cell = this.cells[layer][row * this.cols[layer] + col];
                if (cell > 0) {
                    this.tiles.draw(g, cell - 1, x + col * w, y + row * h);
                }
            }
        }
    }
}
