/*
 * Draws a scrolling tile map through an off-screen image used as a wrap-around ring buffer, and
 * runs a grid path search over the map's solid layer. loadData reads the layers and scene objects.
 * redrawAll fills the buffer for the current scroll position. scrollBuffer repaints only the
 * column and row that newly come into view, and paint copies the buffer to the screen in four
 * clipped pieces. markDirty and paintDirty redraw overlay tiles straight onto the screen. For path
 * finding, setStart and setGoal come before findPath, whose result is read with copyPath.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Sprite {

    /**
     * Search nodes are int arrays of four values: tile column, tile row, steps from the start, and
     * that step count plus the Manhattan distance to the goal, which is the sort key. path holds
     * nodes already expanded, in visit order.
     */
    private Vector openSet, path;
    private int[] startNode, goalNode, currentNode;
    /**
     * Neighbour offsets as {dx, dy}: left, right, up, down, so the search never moves diagonally.
     */
    private byte[][] directions = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    /**
     * mapBuffer holds one spare tile beyond the screen in each direction and wraps around at
     * offsetX and offsetY, so scrolling by a tile repaints one strip instead of the whole image.
     */
    private Image mapBuffer, tileSheet;
    private Graphics bufferGraphics;
    /**
     * Per-cell layers indexed row * mapCols + col, one byte each, where an id of 0 means no tile.
     * The flag arrays hold the value passed to ActionData.drawRegion with the matching id. The
     * overlay arrays exist only for map versions above 2.
     */
    private byte[] tileIds, overlayIds, tileFlags, overlayFlags;
    /**
     * Any non-zero entry blocks the cell for both isBlocked and the path search.
     */
    public byte[] solid;
    /**
     * One bit per cell: markDirty clears a cell's bit, and paintDirty repaints overlay tiles whose
     * bit is clear and then sets it.
     */
    private byte[] dirtyBits;
    /**
     * Buffer size in tiles, which is 15 rows by 11 columns at 24-pixel tiles; scrollBuffer and
     * setTile treat this many rows and columns as the buffered window.
     */
    private short visibleRows, visibleCols, mapRows;
    public short mapCols;
    public static byte tileSize = 24;
    /**
     * offsetX and offsetY give the buffer pixel where map tile (firstCol, firstRow) is stored.
     * firstCol and firstRow are the tile under the scroll origin when the buffer was last updated.
     */
    private short bufferWidth, bufferHeight, sheetCols, offsetX, offsetY,
            firstCol, firstRow;
    /**
     * Static, so every TileMap shares one screen rectangle. loadData sets it to the part of the
     * 240 by 320 screen that the last loaded map covers, and clipTo keeps drawing inside it.
     */
    private static short clipX = 0, clipY = 0, clipWidth = 240, clipHeight = 320;
    /**
     * Scratch tile range filled by markDirty.
     */
    private short minCol, minRow, maxCol, maxRow;
    /**
     * Scroll position in map pixels; it goes negative when centerOn centres a map smaller than the
     * screen.
     */
    public int scrollX = 0, scrollY = 0;

    /**
     * Frees the buffer and tile sheet without keeping the image name, unlike dropBuffer.
     */
    public final void reset() {
        bufferGraphics = null;
        mapBuffer = null;
        tileSheet = null;
        releaseImage();
    }

    /**
     * width and height are set by loadData to the map size in pixels.
     */
    public final short getWidth() {
        return width;
    }

    public final short getHeight() {
        return height;
    }

    /**
     * Keeps imageName across releaseImage so that reload can fetch the same tile sheet again.
     */
    public final void dropBuffer() {
        bufferGraphics = null;
        mapBuffer = null;
        tileSheet = null;
        String fileName = imageName;
        releaseImage();
        imageName = fileName;
    }

    /**
     * Rebuilds what dropBuffer released: a new black-coloured buffer, the tile sheet fetched again
     * under the saved name, then a full repaint. redrawAll draws from tileSheet, so it has to come
     * last.
     */
    public final void reload() {
        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = mapBuffer.getGraphics();
        bufferGraphics.setColor(0);
        String tempName = imageName;
        imageName = null;
        setImageName(tempName);
        tileSheet = getImage();
        redrawAll();
    }

    // constructor
    public TileMap(String imageName, String mapData) {
        super(imageName);
        openSet = new Vector();
        path = new Vector();
        visible = true;

        // calculate buffer size
        bufferWidth = (short) (240 / tileSize * tileSize + tileSize);

        // With 24-pixel tiles, bufferWidth starts at 240 / 24 * 24 + 24 = 264, and since 240 % 24
        // is 0 it stays 264. bufferHeight is 312 + 24 = 336, and 320 % 24 = 8 adds one more tile,
        // giving 360.
        if (240 % tileSize != 0)
            bufferWidth += tileSize;

        bufferHeight = (short) (320 / tileSize * tileSize + tileSize);

        if (320 % tileSize != 0)
            bufferHeight += tileSize;

        // create buffer
        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = mapBuffer.getGraphics();
        bufferGraphics.setColor(0);

        // calculate number of tiles to draw
        visibleRows = (short) (bufferHeight / tileSize);

        // Both buffer sizes are whole multiples of tileSize, so these checks never add a tile and
        // the counts are 360 / 24 = 15 rows and 264 / 24 = 11 columns.
        if (bufferHeight % tileSize != 0)
            visibleRows++;

        visibleCols = (short) (bufferWidth / tileSize);

        if (bufferWidth % tileSize != 0)
            visibleCols++;

        // get reference to tile sheet and number of columns
        tileSheet = getImage();
        // sheetCols is how many tiles fit across the sheet; every tile id is split into sheet row
        // id / sheetCols and sheet column id % sheetCols.
        sheetCols = (short) (tileSheet.getWidth() / tileSize);

        // initialise offsets
        offsetX = offsetY = 0;

        // load map data
        loadData(mapData);
    }

    /**
     * Begins a search at tile (x, y) with zero steps. The node becomes openSet's first entry,
     * which findPath treats as the current node; findPath always empties openSet when it finishes,
     * so each search starts with this call.
     */
    public final void setStart(int x, int y) {
        startNode = new int[]{x, y, 0, 0};
        currentNode = startNode;
        openSet.addElement(startNode);
    }

    /**
     * Only the column and row are set, and findPath compares against just these two values.
     */
    public final void setGoal(int x, int y) {
        goalNode = new int[4];
        goalNode[0] = x;
        goalNode[1] = y;
    }

    /**
     * Clears pathTarget and then appends the same node arrays held in path, so the caller sees
     * each step as {col, row, steps, score}.
     */
    public final void copyPath(Vector pathTarget) {
        pathTarget.removeAllElements();

        for (int i = 0; i < path.size(); i++)
            pathTarget.addElement(path.elementAt(i));
    }

    /**
     * Best-first search that expands a branch only while it has fewer than maxSteps steps from the
     * start, or without limit when maxSteps is 0. Each pass adds the open, walkable neighbours of
     * the current node, moves that node from openSet to path, sorts openSet by score and takes the
     * lowest as the next current node. Returns true with path holding the route from start to
     * goal, or false with both lists empty.
     */
    public final boolean findPath(int maxSteps) {
        int[] node = null;
        // path serves as the list of expanded nodes during the search and becomes the result
        // afterwards.
        path.removeAllElements();

        // main loop here
        while (!openSet.isEmpty() && (currentNode[0] != goalNode[0] || currentNode[1] != goalNode[1])) {
            // check the current node
            if (currentNode[2] < maxSteps || maxSteps == 0) {
                // we can still add more nodes
                for (int j = 0; j < 4; j++) {
                    int[] newNode = null;
                    int x = currentNode[0] + directions[j][0];
                    int y = currentNode[1] + directions[j][1];
                    // A neighbour counts only if it lies on the map and its solid entry is zero.
                    boolean isValid = x >= 0 && x < mapCols && y >= 0 && y < mapRows && solid[y * mapCols + x] == 0;

                    if (isValid) {
                        int k = 0;

                        // Tiles already expanded into path are skipped.
                        for (; k < path.size(); k++) {
                            node = (int[]) path.elementAt(k);

                            if (node[0] == x && node[1] == y)
                                break;
                        }

                        if (k == path.size()) {
                            // Otherwise the tile is looked for among only the last four entries of
                            // openSet. isValid stays true when the scan ends without a match,
                            // which leaves k below that window or below zero.
                            k = openSet.size() - 1;

                            for (; k >= openSet.size() - 4 && k >= 0; k--) {
                                node = (int[]) openSet.elementAt(k);

                                if (node[0] == x && node[1] == y)
                                    break;
                            }

                            isValid = k < openSet.size() - 4 || k < 0;
                        } else
                            isValid = false;
                    }

                    if (isValid) {
                        newNode = new int[4];
                        newNode[0] = currentNode[0] + directions[j][0];
                        newNode[1] = currentNode[1] + directions[j][1];
                        newNode[2] = currentNode[2] + 1;
                        // The score is steps plus Manhattan distance to the goal: a node at (3, 4)
                        // two steps out, with the goal at (6, 4), scores 2 + 3 + 0 = 5.
                        newNode[3] = newNode[2] + Math.abs(newNode[0] - goalNode[0]) + Math.abs(newNode[1] - goalNode[1]);
                        openSet.addElement(newNode);
                    }
                }
            }

            // The current node is element 0 here. On the first pass it is the start node, and
            // later it is the lowest-scored node taken from the sorted openSet; new neighbours are
            // always appended after it.
            openSet.removeElementAt(0);
            path.addElement(currentNode);

            if (!openSet.isEmpty()) {
                quickSort(openSet, 0, openSet.size() - 1);
                currentNode = (int[]) openSet.elementAt(0);
            }
        }

        // The loop ended either on the goal or with openSet exhausted. When the goal is reached
        // its node has not yet been added to path, so it is appended here.
        if (currentNode[0] == goalNode[0] && currentNode[1] == goalNode[1]) {
            // we should have found the goal
            openSet.removeAllElements();
            path.addElement(currentNode);

            // cull back
            int m = path.size() - 1;

            // Walks back from the goal and drops each earlier node that is not one tile from the
            // node after it, removing expanded nodes off the final route. For
            // (0,0),(1,0),(0,1),(0,2): (0,1) and (1,0) are two apart, so (1,0) goes. The same
            // later node is then compared with the next earlier one, leaving (0,0),(0,1),(0,2).
            while (m > 0) {
                if (Math.abs(((int[]) path.elementAt(m))[0] - ((int[]) path.elementAt(m - 1))[0]) + Math.abs(((int[]) path.elementAt(m))[1]
                        - ((int[]) path.elementAt(m - 1))[1]) > 1)
                    path.removeElementAt(m - 1);
                m--;
            }

            return true;
        }

        // No route was found within the step limit, so both lists are emptied.
        openSet.removeAllElements();
        path.removeAllElements();
        return false;
    }

    /**
     * Sorts nodes from start to end inclusive by score, ascending. Ranges of fewer than eight
     * nodes go to selectionSort. Otherwise the middle node is the pivot: it is parked at start
     * while partitioning and then swapped into its final slot. The left part is sorted by a
     * recursive call and the right part by the next turn of the outer loop.
     */
    private void quickSort(Vector array, int start, int end) {
        while (true) {
            if (end - start + 1 < 8)
                break;

            // Shift binds looser than addition, so this is (start + end) / 2 for non-negative
            // indices; with start 0 and end 9 the pivot is index 4.
            int mid = start + end >> 1;
            int pivot = ((int[]) array.elementAt(mid))[3];
            swapNodes(array, mid, start);
            int leftIdx = start + 1;
            int rightIdx = end;

            // leftIdx stops at the first score above the pivot and rightIdx at the last score not
            // above it. Out-of-order pairs are swapped until the two indices meet or cross.
            while (true) {
                for (; leftIdx <= rightIdx
                        && ((int[]) array.elementAt(leftIdx))[3] <= pivot; leftIdx++)
                    ;

                for (; leftIdx <= rightIdx
                        && ((int[]) array.elementAt(rightIdx))[3] > pivot; rightIdx--)
                    ;

                if (leftIdx < rightIdx)
                    swapNodes(array, leftIdx, rightIdx);

                if (leftIdx >= rightIdx) {
                    // rightIdx now marks the last slot whose score does not exceed the pivot, so
                    // the pivot moves there and sits between the two parts.
                    swapNodes(array, start, rightIdx);

                    if (rightIdx - start >= 8)
                        quickSort(array, start, rightIdx - 1);
                    else
                        selectionSort(array, start, rightIdx - 1);

                    if (end - rightIdx < 8) {
                        selectionSort(array, rightIdx + 1, end);
                        return;
                    }

                    start = rightIdx + 1;
                    break;
                }
            }
        }

        selectionSort(array, start, end);
    }

    /**
     * Sorts the inclusive range ascending by score, moving the largest remaining score to the end
     * on each pass; among equal scores the later one is taken. An empty or one-node range is left
     * as it is.
     */
    private static void selectionSort(Vector data, int start, int end) {
        for (int i = end; i > start; i--) {
            int largest = start;

            for (int j = start; j <= i; j++) {
                if (((int[]) data.elementAt(j))[3] >= ((int[]) data.elementAt(largest))[3])
                    largest = j;
            }

            swapNodes(data, largest, i);
        }
    }

    private static void swapNodes(Vector data, int i, int j) {
        Object temp = data.elementAt(i);
        data.setElementAt(data.elementAt(j), i);
        data.setElementAt(temp, j);
    }

    /**
     * Switches to another tile sheet and map file and resets scroll and the ring offsets. The
     * buffer is not repainted here; redrawAll does that. Objects in the new file are added to the
     * scene list by loadData.
     */
    public final void loadMap(String tileSet, String mapData) {
        offsetX = offsetY = 0;
        scrollX = scrollY = 0;
        setImageName(tileSet);
        tileSheet = getImage();
        sheetCols = (short) (tileSheet.getWidth() / tileSize);
        tileIds = null;
        overlayIds = null;
        solid = null;
        tileFlags = null;
        overlayFlags = null;
        dirtyBits = null;
        loadData(mapData);
    }

    public final void update() {
    }

    /**
     * Mode 0 writes the base layer, mode 1 the overlay layer and mode 2 the solid layer, all at
     * row * mapCols + col. For other modes, a cell inside the buffered window is then redrawn in
     * place, base tile first and overlay over it. Mode 1 needs a map version above 2, since only
     * then do the overlay arrays exist.
     */
    public final void setTile(int mode, int col, int row, int data,
            int flipFlags) {
        // determine layer and edit bytes
        switch (mode) {
            case 0:
                tileIds[row * mapCols + col] = (byte) data;
                tileFlags[row * mapCols + col] = (byte) flipFlags;
                break;
            case 1:
                overlayIds[row * mapCols + col] = (byte) data;
                overlayFlags[row * mapCols + col] = (byte) flipFlags;
                break;
            case 2:
                solid[row * mapCols + col] = (byte) data;
                break;
        }

        // set values in buffer
        if (mode != 2 && col >= firstCol && col < firstCol + visibleCols
                && row >= firstRow && row < firstRow + visibleRows) {
            data = tileIds[row * mapCols + col];

            int x = col - firstCol;
            int y = row - firstRow;
            // Buffer slots wrap around, so the cell lands at its window position shifted by the
            // ring offset: window column 10 with offsetX 48 gives (240 + 48) % 264 = 24.
            int drawX = (x * tileSize + offsetX) % bufferWidth;
            int drawY = (y * tileSize + offsetY) % bufferHeight;

            // The clip keeps the draw inside this one slot. A base id of 0 draws nothing, so the
            // slot keeps its previous pixels.
            bufferGraphics.setClip(drawX, drawY, tileSize, tileSize);

            if (data != 0) {
                // get source x, y
                if (data < 0)
                    data += 256;

                // Bytes are signed, so 256 is added to read ids 128 to 255. The id then splits
                // into a sheet row and column: with 10 sheet columns, id 23 is row 2, column 3,
                // read from pixel (72, 48).
                int sourceX = data / sheetCols;
                int sourceY = data % sheetCols;

                // draw the tile from default sheet
                ActionData.drawRegion(bufferGraphics, tileSheet, sourceY
                        * tileSize, sourceX * tileSize, tileSize, tileSize,
                        tileFlags[row * mapCols + col], drawX, drawY,
                        Graphics.LEFT | Graphics.TOP);
            }

            data = overlayIds[row * mapCols + col];

            if (data != 0) {
                // get source x, y
                if (data < 0)
                    data += 256;

                int sourceX = data / sheetCols;
                int sourceY = data % sheetCols;

                ActionData.drawRegion(bufferGraphics, tileSheet, sourceY
                        * tileSize, sourceX * tileSize, tileSize, tileSize,
                        overlayFlags[row * mapCols + col], drawX, drawY,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Brings the buffer up to date, then copies it to the screen in four pieces because the ring
     * offset splits the stored window. The part from the offset to the buffer's end goes first,
     * and the wrapped part from zero to the offset follows it. With offsetX 48 and width 264,
     * buffer columns 48 to 263 land at posX and columns 0 to 47 at posX + 216. posX and posY shift
     * everything by the part of a tile already scrolled past.
     */
    public final void paint(Graphics graphics) {
        scrollBuffer();
        posX = (short) (-(scrollX % tileSize));
        posY = (short) (-(scrollY % tileSize));

        // divide into four quadrants
        clipTo(graphics, posX, posY, bufferWidth - offsetX, bufferHeight
                - offsetY);
        graphics.drawImage(mapBuffer, posX - offsetX,
                posY - offsetY, Graphics.LEFT | Graphics.TOP);

        clipTo(graphics, posX + bufferWidth - offsetX, posY,
                offsetX, bufferHeight - offsetY);
        graphics.drawImage(mapBuffer, posX + bufferWidth
                - offsetX, posY - offsetY, Graphics.LEFT | Graphics.TOP);

        clipTo(graphics, posX, posY + bufferHeight - offsetY,
                bufferWidth - offsetX, offsetY);
        graphics.drawImage(mapBuffer, posX - offsetX, posY
                + bufferHeight - offsetY, Graphics.LEFT | Graphics.TOP);

        clipTo(graphics, posX + bufferWidth - offsetX, posY
                + bufferHeight - offsetY, offsetX, offsetY);
        graphics.drawImage(mapBuffer, posX + bufferWidth
                - offsetX, posY + bufferHeight - offsetY, Graphics.LEFT
                | Graphics.TOP);

        // reset clip
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Takes a rectangle in map pixels and clears the dirty bit of every covered cell that has an
     * overlay tile, so paintDirty draws those overlays again. Partly covered cells count: x 30, y
     * 50, 24 by 24 covers columns 1 to 2 and rows 2 to 3. Does nothing on maps without an overlay
     * layer.
     */
    final void markDirty(int x, int y, int width, int height) {
        if (overlayIds != null) {
            minCol = (short) (x / tileSize);
            minRow = (short) (y / tileSize);
            maxCol = (short) ((x + width) / tileSize);

            if ((x + width) % tileSize != 0)
                maxCol++;

            maxRow = (short) ((y + height) / tileSize);

            if ((y + height) % tileSize != 0)
                maxRow++;

            // The range is made relative to the buffered window and the window origin is added
            // back when indexing, so index is the cell's map position. Cells outside the layer
            // arrays are skipped.
            minCol -= firstCol;
            minRow -= firstRow;
            maxCol -= firstCol;
            maxRow -= firstRow;

            for (short row = minRow; row < maxRow; row++) {
                for (short col = minCol; col < maxCol; col++) {
                    int index = (row + firstRow) * mapCols + col
                            + firstCol;

                    if (index >= 0 && index < overlayIds.length
                            && overlayIds[index] != 0)
                        UiHelper.setBit(dirtyBits, index, 0);
                }
            }
        }
    }

    /**
     * Draws overlay tiles straight to the given Graphics instead of the buffer, for cells in the
     * buffered window whose dirty bit is clear. Each drawn cell's bit is set so it is not drawn
     * again until markDirty clears it. Positions use the same sub-tile shift as paint, and clipTo
     * keeps them within the map's screen area.
     */
    public final void paintDirty(Graphics graphics) {
        if (overlayIds != null) {
            posX = (short) (-(scrollX % tileSize));
            posY = (short) (-(scrollY % tileSize));

            for (int i = 0; i < visibleRows; i++) {
                for (int j = 0; j < visibleCols; j++) {
                    int index = (i + firstRow) * mapCols
                            + j + firstCol;

                    if (index < overlayIds.length && index >= 0
                            && !UiHelper.getBit(dirtyBits, index)) {
                        int value = overlayIds[index];

                        if (value != 0) {
                            if (value < 0)
                                value += 256;

                            int srcRow = value / sheetCols;
                            int srcCol = value % sheetCols;
                            int drawX = posX + j * tileSize;
                            int drawY = posY + i * tileSize;

                            clipTo(graphics, drawX, drawY, tileSize, tileSize);
                            ActionData.drawRegion(graphics, tileSheet,
                                    srcCol * tileSize, srcRow * tileSize,
                                    tileSize, tileSize, overlayFlags[index],
                                    drawX, drawY, Graphics.LEFT | Graphics.TOP);
                            UiHelper.setBit(dirtyBits, index, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Repaints the whole buffer for the current scroll position and restarts the ring at offset
     * zero, so buffer slot (0, 0) holds tile (firstCol, firstRow). This covers any scroll jump,
     * unlike scrollBuffer's one-strip update.
     */
    public final void redrawAll() {
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

        // initialise
        firstCol = (short) (scrollX / tileSize);
        firstRow = (short) (scrollY / tileSize);
        offsetX = offsetY = 0;

        // draw the visible portion of the map
        int maxRows = visibleRows;

        // Rows and columns past the map's edge are not drawn and keep the black fill. A scroll of
        // -24 or less gives a negative firstRow or firstCol, and the resulting negative indices
        // are skipped by the check below.
        if (firstRow + maxRows > mapRows)
            maxRows = mapRows - firstRow;

        int maxCols = visibleCols;

        if (firstCol + maxCols > mapCols)
            maxCols = mapCols - firstCol;

        for (int i = 0; i < maxRows; i++) {
            for (int j = 0; j < maxCols; j++) {
                int index = (i + firstRow) * mapCols + j
                        + firstCol;

                if (index < tileIds.length && index >= 0) {
                    byte value = tileIds[index];
                    int drawX = j * tileSize;
                    int drawY = i * tileSize;
                    bufferGraphics.setClip(drawX, drawY, tileSize, tileSize);

                    // A base id of 0 is filled with the colour set above, 0, instead of drawing a
                    // sheet tile.
                    if (value >= 0) {
                        if (value > 0) {
                            short srcRow = (short) (value / sheetCols);
                            short srcCol = (short) (value % sheetCols);
                            ActionData.drawRegion(bufferGraphics, tileSheet,
                                    srcCol * tileSize, srcRow * tileSize,
                                    tileSize, tileSize, tileFlags[(i + firstRow)
                                    * mapCols + j + firstCol], drawX, drawY,
                                    Graphics.LEFT | Graphics.TOP);
                        } else
                            bufferGraphics.fillRect(drawX, drawY, tileSize,
                                    tileSize);
                    }

                    // When the map has an overlay layer, the overlay is drawn over the base tile
                    // in the same slot.
                    if (overlayIds != null) {
                        value = overlayIds[(i + firstRow)
                                * mapCols + j + firstCol];

                        if (value >= 0 && value > 0) {
                            short srcRow = (short) (value / sheetCols);
                            short srcCol = (short) (value % sheetCols);
                            ActionData.drawRegion(bufferGraphics, tileSheet,
                                    srcCol * tileSize, srcRow * tileSize,
                                    tileSize, tileSize, overlayFlags[(i + firstRow)
                                    * mapCols + j + firstCol], drawX, drawY,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the scroll so that the tile at map pixel (x, y) sits at the screen centre, clamped so
     * no space shows past the map's edges. For a 960-pixel-wide map and x 480, scrollX is 480 + 12
     * - 120 = 372. A map narrower than the screen gets a negative scroll that centres it: width
     * 192 gives -48 >> 1 = -24.
     */
    public final void centerOn(int x, int y) {
        if (width > 240) {
            scrollX = x + (tileSize >> 1) - 120;

            if (scrollX + 240 > width)
                scrollX = width - 240;

            if (scrollX < 0)
                scrollX = 0;
        } else
            scrollX = (short) (-(240 - width) >> 1);

        if (height > 320) {
            scrollY = y + (tileSize >> 1) - 160;

            if (scrollY + 320 > height)
                scrollY = height - 320;

            // This is the same clamp as the horizontal case, written as an early return.
            if (scrollY >= 0)
                return;

            scrollY = 0;
        } else
            scrollY = (short) (-(320 - height) >> 1);
    }

    /**
     * Updates the ring buffer when the scroll crosses a tile boundary. For each axis, the slot of
     * the strip leaving view is repainted with the strip entering it, and the offset moves one
     * tile, columns first and then rows. At most one column and one row are repainted per call, so
     * the buffer matches the map only when the scroll moves by at most one tile per axis between
     * calls.
     */
    public final void scrollBuffer() {
        short newFirstCol = (short) (scrollX / tileSize);
        short newFirstRow = (short) (scrollY / tileSize);

        if (newFirstCol != firstCol || newFirstRow != firstRow) {
            // only redraw if required
            short drawX, drawY, toX, toY;
            int drawCol = -1;

            // check to see if we need to scroll horizontally
            if (newFirstCol < firstCol) {
                offsetX -= tileSize;

                if (offsetX < 0)
                    offsetX += bufferWidth;
            }

            drawX = offsetX;
            drawY = offsetY;

            // Scrolling right: the slot at offsetX still holds the old leftmost column, so the
            // column entering on the right is drawn there before offsetX advances. Going from
            // firstCol 0 and offsetX 0 to column 1 draws column 11 at buffer x 0 and sets offsetX
            // to 24, after which paint shows column 11 at the right edge.
            if (newFirstCol < firstCol) {
                firstCol = newFirstCol;
                drawCol = firstCol;
            } else if (newFirstCol > firstCol)
                drawCol = newFirstCol + visibleCols - 1;

            if (drawCol != -1) {
                // The column is painted down the ring starting at offsetY, wrapping at the buffer
                // height, over the row range from before this call's vertical step.
                for (int i = 0; i < visibleRows; i++) {
                    short tileId;
                    int index = (i + firstRow) * mapCols + drawCol;

                    if (index < tileIds.length && index >= 0) {
                        tileId = tileIds[index];
                        bufferGraphics.setClip(drawX, drawY, tileSize, tileSize);

                        if (tileId >= 0) {
                            if (tileId > 0) {
                                toY = (short) (tileId / sheetCols);
                                toX = (short) (tileId % sheetCols);
                                ActionData.drawRegion(bufferGraphics, tileSheet,
                                        toX * tileSize, toY * tileSize, tileSize,
                                        tileSize, tileFlags[(i + firstRow)
                                        * mapCols + drawCol], drawX, drawY,
                                        Graphics.LEFT | Graphics.TOP);
                            } else
                                bufferGraphics.fillRect(drawX, drawY, tileSize,
                                        tileSize);
                        }

                        if (overlayIds != null) {
                            tileId = overlayIds[index];

                            if (tileId >= 0 && tileId > 0) {
                                toY = (short) (tileId / sheetCols);
                                toX = (short) (tileId % sheetCols);
                                ActionData.drawRegion(bufferGraphics, tileSheet,
                                        toX * tileSize, toY * tileSize, tileSize,
                                        tileSize, overlayFlags[(i + firstRow)
                                        * mapCols + drawCol], drawX, drawY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }

                    // increment y
                    drawY = (short) ((drawY + tileSize) % bufferHeight);
                }
            }

            // offsetX advances only after the column is drawn, because drawX was taken from its
            // old value.
            if (newFirstCol > firstCol) {
                firstCol = newFirstCol;
                offsetX += tileSize;
                offsetX %= bufferWidth;
            }

            int drawRow = -1;

            // check to see if we need to scroll vertically
            if (newFirstRow < firstRow) {
                offsetY -= tileSize;

                if (offsetY < 0)
                    offsetY += bufferHeight;
            }

            // The row is placed using the offsetX and firstCol already updated above, so a
            // diagonal move draws the new row for the new column range.
            drawX = offsetX;
            drawY = offsetY;

            if (newFirstRow < firstRow) {
                firstRow = newFirstRow;
                drawRow = firstRow;
            } else if (newFirstRow > firstRow)
                drawRow = newFirstRow + visibleRows - 1;

            // As with columns, a new top row goes into the slot freed at the ring start, and a new
            // bottom row into the slot of the top row leaving view.
            if (drawRow != -1) {
                for (int i = 0; i < visibleCols; i++) {
                    short tileId;
                    int index = drawRow * mapCols + firstCol + i;

                    if (index < tileIds.length && index >= 0) {
                        tileId = tileIds[index];
                        bufferGraphics.setClip(drawX, drawY, tileSize, tileSize);

                        if (tileId >= 0) {
                            if (tileId > 0) {
                                toY = (short) (tileId / sheetCols);
                                toX = (short) (tileId % sheetCols);
                                ActionData.drawRegion(bufferGraphics, tileSheet,
                                        toX * tileSize, toY * tileSize, tileSize,
                                        tileSize, tileFlags[drawRow * mapCols
                                        + firstCol + i], drawX, drawY,
                                        Graphics.LEFT | Graphics.TOP);
                            } else {
                                // draw solid
                                bufferGraphics.fillRect(drawX, drawY, tileSize,
                                        tileSize);
                            }
                        }

                        if (overlayIds != null) {
                            tileId = overlayIds[index];

                            if (tileId < 0)
                                tileId += 256;

                            if (tileId > 0) {
                                toY = (short) (tileId / sheetCols);
                                toX = (short) (tileId % sheetCols);
                                ActionData.drawRegion(bufferGraphics, tileSheet,
                                        toX * tileSize, toY * tileSize, tileSize,
                                        tileSize, overlayFlags[drawRow * mapCols
                                        + firstCol + i], drawX, drawY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }

                    drawX = (short) ((drawX + tileSize) % bufferWidth);
                }
            }

            if (newFirstRow > firstRow) {
                firstRow = newFirstRow;
                offsetY += tileSize;
                offsetY %= bufferHeight;
            }
        }
    }

    /**
     * Pixel coordinates outside the map count as blocked. The x < 0 and y < 0 tests are needed
     * because integer division truncates toward zero, so x -10 would give column 0.
     */
    public final boolean isBlocked(int x, int y) {
        // determine tile location
        int column = x / tileSize;
        int row = y / tileSize;

        if (column >= mapCols || row >= mapRows || x < 0 || y < 0)
            return true;

        return solid[row * mapCols + column] != 0;
    }

    /**
     * True when a tile-sized box with its top-left corner at (x, y) lies entirely on the map.
     */
    public final boolean isInBounds(int x, int y) {
        return x >= 0 && y >= 0 && x + tileSize <= width && y + tileSize <= height;
    }

    /**
     * Reads the map file in this order: column and row counts as ints, a version byte, one skipped
     * byte, then one byte per cell for base ids, base flags, overlay ids and overlay flags (these
     * two only for versions above 2), and the solid layer. Then come a short count of sprite
     * names, the names, a short object count and five shorts per object. Sets width and height to
     * the map size in pixels and recomputes the shared clip rectangle.
     */
    private void loadData(String path) {
        BinaryReader reader = new BinaryReader();
        reader.open(path);

        // read in size
        mapCols = (short) reader.readInt();
        mapRows = (short) reader.readInt();

        // update dimensions
        height = (short) (mapRows * tileSize);
        width = (short) (mapCols * tileSize);

        byte version = reader.readByte(); // version
        reader.readByte();

        // tile layer
        int size = mapRows * mapCols;
        tileIds = new byte[size];
        tileFlags = new byte[size];
        reader.readBytes(tileIds, size);
        reader.readBytes(tileFlags, size);

        // overlay layer
        if (version > 2) {
            overlayIds = new byte[size];
            reader.readBytes(overlayIds, size);
            overlayFlags = new byte[size];
            reader.readBytes(overlayFlags, size);
            // One bit per cell with a spare byte's worth of rounding: 100 cells give 108 / 8 = 13
            // bytes.
            dirtyBits = new byte[(size + 8) / 8];
        }

        // solid layer
        solid = new byte[size];
        reader.readBytes(solid, size);

        // object layer
        String[] names;

        int n = reader.readShort();

        // Objects are read only when the name count is non-zero.
        if (n != 0) {
            names = new String[n];

            for (int i = 0; i < n; i++)
                names[i] = reader.readString();

            // now read in objects
            n = reader.readShort();

            for (int i = 0; i < n; i++) {
                // Each object holds hot-spot x and y, an index into names, a value passed to
                // setFrame and a start frame. It becomes a visible ActorSprite added to the
                // engine's scene objects.
                short hotX = reader.readShort();
                short hotY = reader.readShort();
                String name = names[reader.readShort()];
                short sequence = reader.readShort();
                short startFrame = reader.readShort();
                ActorSprite decor = new ActorSprite(name, -1, 0, 1);
                decor.setVisible(true);
                decor.setFrame(sequence);

                // In mode 3 the start frame goes to the composed sprite's current part; otherwise
                // it goes to the animation.
                if (decor.mode == 3)
                    decor.composed.current.sprite
                            .setFrameIndex(startFrame);
                else
                    decor.animation.setFrameIndex(startFrame);

                decor.setPosition(hotX, hotY);
                GameEngine.getInstance().sceneObjects.addElement(decor);
            }
        }

        reader.close();
        names = null;
        // Centres a map smaller than the screen: width 192 gives clipX 24 and clipWidth 192, while
        // a map 480 wide gives clipX 0 and clipWidth 240, the full screen width.
        clipX = (short) ((240 - width) >> 1);

        if (clipX < 0)
            clipX = 0;

        clipY = (short) ((320 - height) >> 1);

        if (clipY < 0)
            clipY = 0;

        clipWidth = (short) (clipX + width);

        if (clipWidth > 240)
            clipWidth = 240;

        clipWidth = (short) (clipWidth - clipX);
        clipHeight = (short) (clipY + height);

        if (clipHeight > 320)
            clipHeight = 320;

        clipHeight = (short) (clipHeight - clipY);
    }

    /**
     * Sets the clip to the requested rectangle cut down to the shared map rectangle, so nothing
     * drawn through it falls outside the map's screen area.
     */
    private static void clipTo(Graphics graphics, int x, int y, int width,
            int height) {
        int right = x + width;
        int bottom = y + height;

        if (x < clipX)
            x = clipX;

        if (y < clipY)
            y = clipY;

        if (right > clipX + clipWidth)
            right = clipX + clipWidth;

        if (bottom > clipY + clipHeight)
            bottom = clipY + clipHeight;

        graphics.setClip(x, y, right - x, bottom - y);
    }
}
