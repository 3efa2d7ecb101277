/**
 * Holds a rectangular tile region and a pixel rectangle derived from it. readBounds or setBounds
 * fill the inclusive min/max limits and the edges, contains and containsWithMargin test points
 * against them, and setScale turns the tile limits into the pixel rect through setRect. readBounds
 * takes the edges straight from the bytes, while setBounds derives them as one tile outside the
 * limits.
 */
class Bounds {
    public int minX;

    public int maxX;

    public int minY;

    public int maxY;

    public int leftEdge;

    public int rightEdge;

    public int topEdge;

    public int bottomEdge;

    public int unitA;

    public boolean flag;

    public int originX;

    public int originY;

    public int sizeW;

    public int sizeH;

    /**
     * Inclusive test against the edges: after setBounds(2, 3, 10, 8) the point (1, 3) passes here
     * but fails contains, since leftEdge is 1.
     */
    public boolean containsWithMargin(int x, int y) {
        return x < this.leftEdge || x > this.rightEdge || y < this.topEdge || y > this.bottomEdge ? false : true;
    }

    public boolean contains(int x, int y) {
        return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
    }

    // each byte is read as an unsigned value
    public void readBounds(byte[] data) {
        // Needs at least 14 bytes, indices 0 to 13, or the array access throws. The byte order is
        // minX, minY, maxX, maxY, then the left, top, right and bottom edges, which unlike
        // setBounds are taken as given. A byte of -1 becomes 255.
        this.minX = data[0] < 0 ? 256 + data[0] : data[0];
        this.minY = data[1] < 0 ? 256 + data[1] : data[1];
        this.maxX = data[2] < 0 ? 256 + data[2] : data[2];
        this.maxY = data[3] < 0 ? 256 + data[3] : data[3];
        this.leftEdge = data[4] < 0 ? 256 + data[4] : data[4];
        this.topEdge = data[5] < 0 ? 256 + data[5] : data[5];
        this.rightEdge = data[6] < 0 ? 256 + data[6] : data[6];
        this.bottomEdge = data[7] < 0 ? 256 + data[7] : data[7];
        this.unitA = data[8] < 0 ? 256 + data[8] : data[8];
        // Only a byte of exactly 1 sets flag; any other value clears it.
        this.flag = data[9] == 1 ? true : false;
        this.originX = data[10] < 0 ? 256 + data[10] : data[10];
        this.originY = data[11] < 0 ? 256 + data[11] : data[11];
        this.sizeW = data[12] < 0 ? 256 + data[12] : data[12];
        this.sizeH = data[13] < 0 ? 256 + data[13] : data[13];
    }

    public void setScale(int scale) {
        // Starts the pixel rect one pixel before the scaled minimum and makes it one pixel larger
        // than the scaled span: minX 2, maxX 4 and scale 8 give originX 15 and sizeW 25, covering
        // pixels 15 to 39.
        this.setRect(this.minX * scale - 1, this.minY * scale - 1, (this.maxX - this.minX + 1) * scale + 1, (this.maxY - this.minY + 1) * scale + 1);
    }

    public void setRect(int x, int y, int w, int h) {
        this.originX = x;
        this.originY = y;
        this.sizeW = w;
        this.sizeH = h;
    }

    public void setBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // Edges sit one step outside the limits, so containsWithMargin accepts a one-tile border
        // that contains rejects.
        this.leftEdge = minX - 1;
        this.rightEdge = maxX + 1;
        this.topEdge = minY - 1;
        this.bottomEdge = maxY + 1;
    }
}
