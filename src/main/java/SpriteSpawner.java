public final class SpriteSpawner {
    public Sprite sprite;
    public int[] spawnFlags = new int[] { 0 };

    /**
     * Types 2 and 3 are placed using the scene's ground offset. Every other type uses the object
     * sheet, is lowered 4 pixels, is stored in spawnFlags[0] and marks a map tile.
     */
    public SpriteSpawner(Game game, int column, int y, int type) throws Exception {
        switch(type) {
            case 2:
                sprite = game.scene.createSprite("kow.lmb", game.scene.map.columnToX(column) + 1, y, 0, 33, 0, true, 204, spawnFlags, false, false, false, null);
                sprite.y += game.scene.groundOffset;
                return;
            case 3:
                sprite = game.scene.createSprite("ka.lmb", game.scene.map.columnToX(column) + 1, y, 0, 33, 0, true, 204, spawnFlags, false, false, false, null);
                sprite.y += game.scene.groundOffset;
                return;
            default:
                sprite = game.scene.createSprite("obj.lmb", game.scene.map.columnToX(column) + 1, y, 2, 33, 0, true, 204, spawnFlags, false, false, false, null);
                sprite.y += 4;
                spawnFlags[0] = type;
                // mark the map tile under the object
                game.scene.map.setTile(game.scene.map.xToColumn(sprite.x), game.scene.map.yToRow(sprite.y - game.tileHeight / 2), (short)(game.tileBase - 2));
        }
    }
}
