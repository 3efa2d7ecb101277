/**
 * Holds a tile column x and row y for Sprite.setTilePos.
 */
class TilePos {

    int x;

    int y;
}
