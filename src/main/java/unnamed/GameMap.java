/*
 * Holds one level grid and draws it. load reads tiles, walls and exits from a resource, and
 * setCellSize and build then place the grid on the screen. Each frame, drawBase followed by
 * drawOverlay paints the floor, tiles, walls and exits. build reads rows, cols and the cell size,
 * so it must follow load and setCellSize, and drawBase needs setSprites before it can draw tiles.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The grid of a level: tiles, walls and exits, laid out on the screen.
 */
public final class GameMap {
    /** Top of the grid, below the scrolling tip line. */
    private static final int TOP = 24;
    /** Floor colours, cycling with the level like the background music. */
    private static final int[] FLOOR_COLORS = {0xC8E6A0, 0xE6D2A0, 0xA0D2E6};

    /** Screen position of the grid's top-left corner. */
    public int originX;
    public int originY;
    /** Horizontal offset of a sprite's anchor in its cell: the cell's centre. */
    public int offsetX;
    /** Vertical offset of the anchor from the cell's bottom. */
    public int rowOffset;
    /** Height of the grid in pixels. */
    public int bottomY;
    public int cellWidth;
    public int cellHeight;
    public int rows;
    public int cols;
    /** Tile codes: 0 floor, 1 goal, 2 turn, 3 trap (once), 4 trap, 5 coin, 6 silver, 7 gold. */
    public byte[][] tiles;
    /** Wall codes: |code| 1 left, 2 top, 3 right, 4 bottom side of the cell, 0 none. */
    public byte[][] walls;
    /** One row per open side, column 0 the side code as for walls. */
    public byte[][] exits;
    /** Not used by the map; GameCanvas.resetStage releases them. */
    public Font font;
    public String[] notes;
    public byte[][] layout;

    private int screenWidth;
    private int screenHeight;
    private int level;
    /** Decoration sprites by kind; kinds 1 to 7 draw the tiles of the same code. */
    private Sprite[] sprites;

    public GameMap(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void setCellSize(int width, int height) {
        this.cellWidth = width;
        this.cellHeight = height;
    }

    /**
     * Reads a level grid. File layout: a rows byte, a cols byte, rows * cols tile bytes, rows *
     * cols wall bytes (both row by row), an exit count byte, then one side byte per exit.
     */
    public void load(String name) {
        try {
            DataInputStream stream = Resources.openStream(name);
            // The counts are signed bytes, so the grid is at most 127 by 127; a larger count reads
            // as negative, and the array allocation throws into the catch.
            this.rows = stream.readByte();
            this.cols = stream.readByte();
            this.tiles = new byte[this.rows][this.cols];
            this.walls = new byte[this.rows][this.cols];
            for (int row = 0; row < this.rows; ++row) {
                stream.readFully(this.tiles[row]);
            }
            for (int row = 0; row < this.rows; ++row) {
                stream.readFully(this.walls[row]);
            }
            this.exits = new byte[stream.readByte()][1];
            for (int i = 0; i < this.exits.length; ++i) {
                this.exits[i][0] = stream.readByte();
            }
            stream.close();
        } catch (Exception e) {
            // On a short or missing file the error is printed and the fields already read stay as
            // they are, so rows and cols may be set while tiles or walls are only partly filled.
            System.out.println(new StringBuffer("loadMap err:").append(e).append(",fileName=").append(name).toString());
        }
    }

    /**
     * Centres the grid across the screen below the tip line; sprites stand at the bottom centre
     * of their cells.
     */
    public void build() {
        // For example, a 240 px screen with 8 columns of 24 px cells gives (240 - 192) / 2 = 24; a
        // grid wider than the screen gets a negative origin.
        this.originX = (this.screenWidth - this.cols * this.cellWidth) / 2;
        this.originY = TOP;
        this.offsetX = this.cellWidth / 2;
        this.rowOffset = 0;
        // bottomY is a height measured from originY, not a screen y; the draw methods always add
        // originY to it.
        this.bottomY = this.rows * this.cellHeight;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSprites(Sprite[] sprites) {
        this.sprites = sprites;
    }

    /**
     * Clears the screen, then draws the floor with its grid lines and every tile through its
     * decoration sprite.
     */
    public void drawBase(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // The colour index wraps with the level: level 4 uses 4 % 3 = 1, the second colour.
        g.setColor(FLOOR_COLORS[this.level % FLOOR_COLORS.length]);
        g.fillRect(this.originX, this.originY, this.cols * this.cellWidth, this.bottomY);
        g.setColor(0x808080);
        // Using <= gives rows + 1 lines, which closes the grid on both edges; the column loop does
        // the same.
        for (int row = 0; row <= this.rows; ++row) {
            g.drawLine(this.originX, this.originY + row * this.cellHeight, this.originX + this.cols * this.cellWidth, this.originY + row * this.cellHeight);
        }
        for (int col = 0; col <= this.cols; ++col) {
            g.drawLine(this.originX + col * this.cellWidth, this.originY, this.originX + col * this.cellWidth, this.originY + this.bottomY);
        }

        // Each kind is stepped once per drawBase, before any tile is drawn, so every tile of one
        // kind shows the same frame.
        for (int kind = 0; this.sprites != null && kind < this.sprites.length; ++kind) {
            this.sprites[kind].update();
        }
        for (int row = 0; this.sprites != null && row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                if (this.tiles[row][col] != 0) {
                    // The tile code indexes the sprite array directly, so the array must hold at
                    // least eight sprites for codes up to 7; code 0 is floor and is skipped.
                    Sprite tile = this.sprites[this.tiles[row][col]];
                    // One sprite is moved and drawn for every tile of its code, at the bottom
                    // centre of the cell: row 0, column 0 with origin (24, 24) and 24 px cells
                    // draws at (36, 48).
                    tile.x = this.originX + col * this.cellWidth + this.offsetX;
                    tile.y = this.originY + row * this.cellHeight + this.cellHeight;
                    tile.draw(g);
                }
            }
        }
    }

    /**
     * Draws the walls as dark bars on their cell sides and the exits as red bars along the
     * open sides of the grid.
     */
    public void drawOverlay(Graphics g) {
        g.setColor(0x402000);
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                if (this.walls[row][col] != 0) {
                    // Math.abs lets a negative wall code draw the same side as its positive code.
                    this.drawSide(g, Math.abs(this.walls[row][col]), this.originX + col * this.cellWidth, this.originY + row * this.cellHeight, this.cellWidth, this.cellHeight);
                }
            }
        }
        g.setColor(0xFF0000);
        for (int i = 0; this.exits != null && i < this.exits.length; ++i) {
            // Exits use the whole grid as the box, so side 4 marks the grid's bottom edge.
            this.drawSide(g, this.exits[i][0], this.originX, this.originY, this.cols * this.cellWidth, this.bottomY);
        }
    }

    /** Fills a 3 px bar on side 1 left, 2 top, 3 right or 4 bottom of the box. */
    private void drawSide(Graphics g, int side, int x, int y, int width, int height) {
        // Each bar is centred on its edge, from one pixel before the edge to one after it, and
        // runs a pixel past both corners so that bars on adjacent sides meet; unknown codes draw
        // nothing.
        switch (side) {
            case 1:
                g.fillRect(x - 1, y - 1, 3, height + 2);
                break;
            case 2:
                g.fillRect(x - 1, y - 1, width + 2, 3);
                break;
            case 3:
                g.fillRect(x + width - 1, y - 1, 3, height + 2);
                break;
            case 4:
                g.fillRect(x - 1, y + height - 1, width + 2, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Turns a tile back into floor.
     */
    public void clearTile(int row, int col) {
        this.tiles[row][col] = 0;
    }

    /**
     * Taking a coin, silver or gold only clears the tile, the same as clearTile.
     */
    public void takeCoin(int row, int col) {
        this.clearTile(row, col);
    }

    public void takeSilver(int row, int col) {
        this.clearTile(row, col);
    }

    public void takeGold(int row, int col) {
        this.clearTile(row, col);
    }
}
