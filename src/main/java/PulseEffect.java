/*
 * Holds one item sprite built from the item sheet, with its frame list chosen by kind, and paints
 * a pulsing red box for kinds 5 to 7. The constructor converts the column argument to a pixel x
 * before creating the sprite. Kinds 5 to 7 pass this object to createSprite, while kinds 1 to 4
 * pass null. update and paintOverlay do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class PulseEffect implements Drawable {
    public int kind;
    public int variant;
    public Sprite sprite;
    private final Game world;

    public PulseEffect(Game world, int x, int y, byte kind, byte variant) throws Exception {
        this.world = world;
        this.kind = kind;
        this.variant = variant;
        // x arrives as a map column and is converted here; y goes to createSprite as given.
        x = world.map.grid.columnToX(x);
        int[] frames = new int[]{0, 1};
        // Kinds 1 to 4 get two frames, kind minus 1 and kind plus 3 (kind 3 gives 2 and 6); kinds
        // 5 to 7 get the single frame 8, 9 or 10. Any other kind leaves sprite null.
        switch(this.kind) {
            case 1:
                frames[0] = 0;
                frames[1] = 4;
                sprite = world.map.createSprite("it.lmb", x, y, 2, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 0, frames, true, true, true, null);
                break;
            case 2:
                frames[0] = 1;
                frames[1] = 5;
                sprite = world.map.createSprite("it.lmb", x, y, 2, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 0, frames, true, true, true, null);
                break;
            case 3:
                frames[0] = 2;
                frames[1] = 6;
                sprite = world.map.createSprite("it.lmb", x, y, 2, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 0, frames, true, true, true, null);
                break;
            case 4:
                frames[0] = 3;
                frames[1] = 7;
                sprite = world.map.createSprite("it.lmb", x, y, 2, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 0, frames, true, true, true, null);
                break;
            case 5:
                frames = new int[]{8};
                sprite = world.map.createSprite("it.lmb", x, y, 2, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 0, frames, true, true, true, this);
                break;
            case 6:
                frames = new int[]{9};
                sprite = world.map.createSprite("it.lmb", x, y, 2, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 0, frames, true, true, true, this);
                break;
            case 7:
                frames = new int[]{10};
                sprite = world.map.createSprite("it.lmb", x, y, 2, Graphics.BOTTOM | Graphics.HCENTER, 0, true, 0, frames, true, true, true, this);
                break;
            default:
        }
    }

    public final void update() {
    }

    public final void paintOverlay(Graphics g) {
    }

    public final void paint(Graphics g) {
        // pulsing red box behind the item
        if(this.kind == 5 || this.kind == 6 || this.kind == 7) {
            // phase runs 0 to 9 over ten ticks; the red value climbs 54, 74, 94, 114, 134 to a
            // peak of 154 at phase 5, then falls back by 20 per tick.
            int phase = this.world.ticks % 10;
            g.setColor(54 + (phase < 5?phase * 20:(10 - phase) * 20), 0, 0);
            // The box spans from 4 pixels right of the sprite's left edge to 1 pixel left of its
            // right edge, and covers the sprite's height ending one pixel below its y. The map
            // scroll is subtracted to get screen coordinates.
            g.fillRect(this.sprite.x - this.sprite.width / 2 + 4 - this.world.map.scrollX, this.sprite.y - this.sprite.height + 1 - this.world.map.scrollY, this.sprite.width - 5, this.sprite.height);
        }

    }
}
