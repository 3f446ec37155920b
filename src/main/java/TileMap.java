/*
 * Scrolls a tile map through a fixed viewport using an off-screen ring buffer. load reads the
 * tiles and scroll limits. setFocus aims the view at an actor and redraws every visible cell into
 * the buffer. Each render draws only newly exposed cells, then copies the visible window to the
 * screen. Nearly all state is static, so instances share one map and view.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public static int cellWidth = 40;
    public static int cellHeight = 40;
    public static int defaultCellWidth = 40;
    public static int defaultCellHeight = 40;
    public static int tilesetIndex = -1;
    public static int tilesPerRow;
    public static int mapWidth;
    public static int mapHeight;
    public static int pixelMapWidth;
    public static int pixelMapHeight;
    public static short[] tiles;
    public static int levelCols;
    public static int levelRows;
    public static int levelCellCount;

    public static int scrollX;
    public static int scrollY;

    /**
     * buffer holds blocksX by blocksY cells. Map cell (c, r) goes to slot (c mod blocksX, r mod
     * blocksY), so scrolling only needs the newly exposed cells drawn.
     */
    public static Image buffer;
    public static Image cellBuffer;
    public static Graphics bufferGraphics;
    public static Graphics cellGraphics;

    public static int viewWidth;
    public static int viewHeight;
    /**
     * Two more than the cells that fit in the view, enough for the widest visible span. A
     * 240-pixel view with 40-pixel cells gives 8, while scrollX 20 shows columns 0 to 6.
     */
    private static int blocksX;
    private static int blocksY;
    /**
     * Inclusive cell range currently drawn into the buffer; render compares it with each frame's
     * visible range.
     */
    private static int firstCol;
    private static int firstRow;
    private static int lastCol;
    private static int lastRow;

    public static int viewOffsetX;
    public static int viewOffsetY;

    public static int startCol;
    public static int startRow;
    public static int endCol;
    public static int endRow;

    public int clipStartX;
    public int clipEndX;
    public int clipStartY;
    public int clipEndY;

    public static boolean wrapX;
    public static boolean wrapY;

    private static Graphics graphics = null;

    public static int tileIndex;
    public static int drawX;
    public static int drawY;
    public static int tileId;
    public static int flipMode;
    public static int srcTileX;
    public static int srcTileY;

    public static int colIndex;
    public static int rowIndex;

    public static int maxScrollX;
    public static int minScrollX;
    public static int maxScrollY;
    public static int minScrollY;
    public static int focusOffsetY;

    public static int targetX;
    public static int targetY;
    public static int prevX;
    public static int prevY;
    public static int focusCenterX = 0;
    public static int focusCenterY = 0;
    public static Actor focus;

    public static byte defaultSpacingX = 32;
    public static byte defaultSpacingY = 32;
    /**
     * Horizontal anchors for the focus actor: 30% of the view width, 70%, and the center. A
     * 240-pixel view gives 72, 168 and 120.
     */
    public static int[] focusXs = new int[3];

    public static int scrollDelta = 0;
    public static boolean centerOnFocus = true;
    public static boolean scrolled;

    /**
     * Must precede setFocus and render, which use the buffers made here; buffers are built only on
     * the first call. It also centers the view on screen and resets limits, scroll and focus.
     */
    public static void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height - 0;

        blocksX = (viewWidth / cellWidth) + 2;
        blocksY = (viewHeight / cellHeight) + 2;
        viewOffsetX = (GameView.screenWidth - width) >> 1;
        viewOffsetY = (GameView.screenHeight - height) >> 1;

        focusXs[0] = (3 * viewWidth) / 10;
        focusXs[1] = viewWidth - focusXs[0];
        focusXs[2] = viewWidth >> 1;
        focusOffsetY = (viewHeight >> 1) + 30;
        focusCenterX = viewWidth >> 1;
        focusCenterY = viewHeight >> 1;

        createBuffers();
        resetScrollLimits();
    }

    public TileMap() {
        cellWidth = 40;
        cellHeight = 40;
        defaultCellWidth = 40;
        defaultCellHeight = 40;
    }

    private static void createBuffers() {
        if (buffer != null) {
            return;
        }

        buffer = Image.createImage(blocksX * cellWidth, blocksY * cellHeight);
        bufferGraphics = buffer.getGraphics();
        cellBuffer = Image.createImage(cellWidth, cellHeight);
        cellGraphics = cellBuffer.getGraphics();
        tilesetIndex = -1;
    }

    /**
     * Reads one skipped byte, then 16-bit values for the tileset index, map width and height, and
     * cell width and height. Then it reads width times height 16-bit tile words in row-major
     * order.
     */
    public void load(InputStream input) {
        GameView.skipBytes(input, 1);
        tilesetIndex = GameView.readInt16(input);
        mapWidth = GameView.readInt16(input);
        mapHeight = GameView.readInt16(input);
        cellWidth = GameView.readInt16(input);
        cellHeight = GameView.readInt16(input);

        tilesPerRow = GameView.getTileWidth(tilesetIndex) / cellWidth;
        int total = mapWidth * mapHeight;
        pixelMapWidth = mapWidth * cellWidth;
        pixelMapHeight = mapHeight * cellHeight;
        tiles = new short[total];

        int i = 0;
        while (i < total) {
            tiles[i] = (short) GameView.readInt16(input);
            i++;
        }

        levelCols = mapWidth;
        levelRows = mapHeight;
        defaultCellWidth = cellWidth;
        defaultCellHeight = cellHeight;
        levelCellCount = levelCols * levelRows;
        resetScrollLimits();
    }

    /**
     * Limits are map size minus view size, negative for a map smaller than the view. Clearing
     * focus makes render return early until setFocus runs again.
     */
    public static void resetScrollLimits() {
        maxScrollX = (mapWidth * cellWidth) - viewWidth;
        minScrollX = 0;
        maxScrollY = (mapHeight * cellHeight) - viewHeight;
        minScrollY = 0;
        scrollX = 0;
        scrollY = 0;
        focus = null;
    }

    /**
     * Redraws into the buffer only the columns or rows that entered the view, then copies the
     * window to the screen in one to four pieces.
     */
    public void render(Graphics g) {
        graphics = g;
        if (focus == null) {
            System.out.println("error render: level: " + GameState.level);
            return;
        }

        // 可见区域的开始列、行与结束列、行
        startCol = scrollX / cellWidth;
        startRow = scrollY / cellHeight;
        endCol	= (scrollX + viewWidth) / cellWidth;
        endRow	= (scrollY + viewHeight) / cellHeight;

        // 场景左右滚动，重绘新露出的列
        if (startCol != firstCol || endCol != lastCol) {
            // New columns are drawn over the new row range, and the cached column bounds update
            // before the row check. On a diagonal scroll, the row strip therefore covers the new
            // columns too.
            if (endCol > lastCol) {
                drawRegion(lastCol + 1, startRow, endCol, endRow);
            } else if (startCol < firstCol) {
                drawRegion(startCol, startRow, firstCol - 1, endRow);
            }
            firstCol = startCol;
            lastCol = endCol;
        }

        // 场景上下滚动
        if (startRow != firstRow || endRow != lastRow) {
            if (endRow > lastRow) {
                drawRegion(startCol, lastRow + 1, endCol, endRow);
            } else if (startRow < firstRow) {
                drawRegion(startCol, startRow, endCol, firstRow - 1);
            }
            firstRow = startRow;
            lastRow = endRow;
        }

        // These are the view edges as positions inside the buffer. With a 320-wide buffer, scrollX
        // 300 and view 200, start is 300 and end is 500 mod 320 = 180, so wrapX is false and the
        // window crosses the right edge.
        clipStartX = scrollX % (blocksX * cellWidth);
        clipStartY = scrollY % (blocksY * cellHeight);
        clipEndX = (scrollX + viewWidth) % (blocksX * cellWidth);
        clipEndY = (scrollY + viewHeight) % (blocksY * cellHeight);
        wrapX = clipStartX < clipEndX;
        wrapY = clipStartY < clipEndY;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        if (wrapX && wrapY) {
            drawPiece(clipStartX, clipStartY, viewWidth, viewHeight, 0, 0);
            return;
        }
        // Rows are contiguous but columns cross the right edge. The part from clipStartX to that
        // edge is placed at the left, and buffer columns from 0 follow it.
        if (wrapY) {
            int firstHeight = blocksX * cellWidth - clipStartX;
            drawPiece(clipStartX, clipStartY, firstHeight, viewHeight, 0, 0);
            drawPiece(0, clipStartY, clipEndX, viewHeight, firstHeight, 0);
            return;
        }
        // Columns are contiguous but rows cross the bottom edge. The upper piece runs to the
        // buffer bottom, and the piece from buffer row 0 is placed below it.
        if (wrapX) {
            int firstWidth = blocksY * cellHeight - clipStartY;
            drawPiece(clipStartX, clipStartY, viewWidth, firstWidth, 0, 0);
            drawPiece(clipStartX, 0, viewWidth, clipEndY, 0, firstWidth);
            return;
        }
        // Both axes cross, so four corner pieces of the buffer are reassembled in the view in
        // swapped order.
        int colHeight = blocksX * cellWidth - clipStartX;
        int rowWidth = blocksY * cellHeight - clipStartY;
        drawPiece(clipStartX, clipStartY, colHeight, rowWidth, 0, 0);
        drawPiece(0, clipStartY, clipEndX, rowWidth, colHeight, 0);
        drawPiece(clipStartX, 0, colHeight, clipEndY, 0, rowWidth);
        drawPiece(0, 0, clipEndX, clipEndY, colHeight, rowWidth);
    }

    /**
     * Returns -1 outside the map, else the raw 16-bit word. drawRegion reads its low 9 bits as the
     * tile id and bits 14 and 15 as flip flags.
     */
    public static int tileAt(int col, int row) {
        if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth) {
            return -1;
        }
        return tiles[(row * mapWidth) + (col % mapWidth)];
    }

    /**
     * Draws each in-map cell of the inclusive range into its buffer slot. Cells outside the map
     * are skipped, and their slots keep earlier contents.
     */
    public static void drawRegion(int left, int top, int right, int bottom) {
        rowIndex = top;
        while (rowIndex <= bottom) {
            if (rowIndex < 0 || rowIndex >= mapHeight) {
            } else {
                colIndex = left;
                while (colIndex <= right) {
                    if (colIndex < 0 || colIndex >= mapWidth) {
                    } else {
                        tileIndex = tileAt(colIndex, rowIndex);
                        drawX = (colIndex % blocksX) * cellWidth;
                        drawY = (rowIndex % blocksY) * cellHeight;
                        // Id 511 marks an empty cell filled with a solid color. Any other id
                        // selects a tileset cell row by row, so id 10 with 8 per row reads column
                        // 2, row 1.
                        tileId = tileIndex & 511;
                        if (tileId != 511) {
                            flipMode = 0;
                            flipMode = GameView.flagsToIndex((tileIndex & 16384) != 0, (tileIndex & 32768) != 0, false);
                            srcTileX = (tileId % tilesPerRow) * cellWidth;
                            srcTileY = (tileId / tilesPerRow) * cellHeight;
                            if (flipMode == 0) {
                                GameView.drawClippedRegion(drawX, drawY, cellWidth, cellHeight, srcTileX, srcTileY, GameView.tileImages[tilesetIndex], bufferGraphics, flipMode);
                            } else {
                                GameView.drawClippedRegion(drawX, drawY, cellWidth, cellHeight, srcTileX, srcTileY, GameView.tileImages[tilesetIndex], bufferGraphics, flipMode);
                            }
                        } else {
                            bufferGraphics.setClip(drawX, drawY, cellWidth, cellHeight);
                            bufferGraphics.setColor(100, 182, 225);
                            bufferGraphics.fillRect(drawX, drawY, cellWidth, cellHeight);
                        }
                    }
                    colIndex++;
                }
            }
            rowIndex++;
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so buffer point (srcX,
     * srcY) lands on (destX, destY); anchor 20 is TOP | LEFT.
     */
    public void drawPiece(int srcX, int srcY, int width, int height, int destX, int destY) {
        if (graphics != null) {
            graphics.setClip(destX, destY, width, height);
            graphics.drawImage(buffer, destX - srcX, destY - srcY, 20);
        }
    }

    /**
     * Puts the focus at the center, or at the 30% or 70% mark by facing. Smooth mode moves each
     * axis a quarter of the gap, capped at 32: a 100-pixel gap moves 25, a 200-pixel gap 32. A map
     * narrower than the view is centered, 200 in 240 giving -20.
     */
    public static void updateScroll(boolean smooth) {
        if (focus == null) {
            targetX = minScrollX;
            targetY = minScrollY;
        } else {
            if (centerOnFocus) {
                focusCenterX = focusXs[2];
            } else {
                int idx = focus.isFlipped() ? 1 : 0;
                focusCenterX = focusXs[idx];
            }
            targetX = focus.x - focusCenterX;
            targetY = focus.y - focusCenterY;
            if (smooth) {
                scrollDelta = 0;
                if (targetX < scrollX) {
                    scrollDelta = (scrollX - targetX) >> 2;
                    scrollDelta = scrollDelta > 32 ? 32 : scrollDelta;
                    targetX = scrollX - scrollDelta;
                } else if (targetX > scrollX) {
                    scrollDelta = (targetX - scrollX) >> 2;
                    scrollDelta = scrollDelta > 32 ? 32 : scrollDelta;
                    targetX = scrollX + scrollDelta;
                }
                if (targetY < scrollY) {
                    scrollDelta = (scrollY - targetY) >> 2;
                    scrollDelta = scrollDelta > 32 ? 32 : scrollDelta;
                    targetY = scrollY - scrollDelta;
                } else if (targetY > scrollY) {
                    scrollDelta = (targetY - scrollY) >> 2;
                    scrollDelta = scrollDelta > 32 ? 32 : scrollDelta;
                    targetY = scrollY + scrollDelta;
                }
            }
            if (targetX < minScrollX) {
                targetX = minScrollX;
            } else if (targetX > maxScrollX) {
                targetX = maxScrollX;
            }
            if (targetY < minScrollY) {
                targetY = minScrollY;
            } else if (targetY > maxScrollY) {
                targetY = maxScrollY;
            }
            prevX = scrollX;
            prevY = scrollY;
            scrollX = targetX;
            scrollY = targetY;
            if (pixelMapWidth <= viewWidth) {
                scrollX = (pixelMapWidth - viewWidth) >> 1;
            }
            if (pixelMapHeight <= viewHeight) {
                scrollY = (pixelMapHeight - viewHeight) >> 1;
            }
            scrolled = (prevX == scrollX && prevY == scrollY) ? false : true;
        }
        onScrollUpdated();
    }

    private static void onScrollUpdated() {
    }

    /**
     * Setting the same actor again does nothing. Otherwise it re-aims the view, sets the cached
     * range to the new visible cells, clears the buffer and draws them all, so render's next call
     * has nothing new to draw.
     */
    public static void setFocus(Actor actor, boolean smooth) {
        if (focus == actor) {
            return;
        }
        focus = actor;
        updateScroll(smooth);
        if (actor != null) {
            firstCol = scrollX / cellWidth;
        }
        firstRow = scrollY / cellHeight;
        lastCol  = (scrollX + viewWidth) / cellWidth;
        lastRow  = (scrollY + viewHeight) / cellHeight;

        clearBuffer();
        drawRegion(firstCol, firstRow, lastCol, lastRow);
    }

    public static void clearBuffer() {
        bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
    }
}
