import javax.microedition.lcdui.Graphics;

public final class SpriteSpawner {
    public Sprite sprite;
    public int[] frames = new int[] { 0 };

    /**
     * Types 2 and 3 are placed using the scene's ground offset. Every other type uses the object
     * sheet, is lowered 4 pixels, is stored in frames[0] and marks a map tile.
     */
    public SpriteSpawner(Game game, int column, int y, int type) throws Exception {
        switch(type) {
            case 2:
                sprite = game.map.createSprite("kow.lmb", game.map.grid.columnToX(column) + 1, y, 0, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 204, frames, false, false, false, null);
                sprite.y += game.map.groundOffset;
                return;
            case 3:
                sprite = game.map.createSprite("ka.lmb", game.map.grid.columnToX(column) + 1, y, 0, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 204, frames, false, false, false, null);
                sprite.y += game.map.groundOffset;
                return;
            default:
                sprite = game.map.createSprite("obj.lmb", game.map.grid.columnToX(column) + 1, y, 2, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 204, frames, false, false, false, null);
                sprite.y += 4;
                frames[0] = type;
                // mark the map tile under the object
                game.map.grid.setTile(game.map.grid.toColumn(sprite.x), game.map.grid.toRow(sprite.y - game.cellHeight / 2), (short)(game.tileBase - 2));
        }
    }
}
