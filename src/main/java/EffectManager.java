/*
 * Manages short-lived visual effects: four effect sprites loaded from one sheet, each bound to its
 * own frame list, plus ten explosion slots kept only as position, timer and active flag.
 * spawnEffect places and restarts one sprite for types 0 to 3, or claims a free slot for type 4.
 * updateEffects hides sprites whose animation has finished and ages the slots. The constructor
 * must finish before either is called, and dispose drops the explosion sheet.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    public Sprite[] sprites;
    public SpriteSet explosion;
    /**
     * Shared by all four sprites; both tables have sixteen entries, one for each frame index 0 to
     * 15 named in animationFrames.
     */
    public final int[] frameSequence = new int[]{4, 6, 7, 9, 11, 1, 3, 3, 4, 1, 0, 1, 2, 4, 4, 5};
    public final int[] frameOffsets = new int[]{-1, -1, -2, -3, -4, 0, -2, -2, -4, -6, -3, -1, -1, 1, 1, 1};
    /**
     * Rows 0 to 3 are the frame lists of sprites 0 to 3; rows 2 and 3 hold the same frames, so
     * those two sprites play the same sequence.
     */
    public final int[][] animationFrames = new int[][]{{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9, 10}, {11, 12, 13, 14, 15}, {11, 12, 13, 14, 15}};
    /**
     * Only its length is read: an explosion slot is freed once its timer reaches 6.
     */
    public int[] stepIndices = new int[]{0, 1, 2, 3, 4, 5};
    /**
     * Parallel arrays over ten explosion slots, indexed together; a slot's position and timer
     * matter only while its effectActive entry is true.
     */
    public int[] effectX;
    public int[] effectY;
    public int[] effectTimers;
    public boolean[] effectActive;

    public EffectManager(Game game) {
        this.sprites = new Sprite[5];

        // If any load throws, the exception is printed and every field assigned after that point
        // stays null.
        try {
            this.sprites[0] = game.map.createSprite("eff.lmb", 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, false, 0, this.animationFrames[0], true, false, false, null);
            this.sprites[0].frameSequence = this.frameSequence;
            this.sprites[0].frameOffsets = this.frameOffsets;
            this.sprites[0].visible = false;
            this.sprites[1] = game.map.createSprite("eff.lmb", 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, false, 0, this.animationFrames[1], true, false, false, null);
            this.sprites[1].frameSequence = this.frameSequence;
            this.sprites[1].frameOffsets = this.frameOffsets;
            this.sprites[1].visible = false;
            this.sprites[2] = game.map.createSprite("eff.lmb", 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, false, 0, this.animationFrames[2], true, false, false, null);
            this.sprites[2].frameSequence = this.frameSequence;
            this.sprites[2].frameOffsets = this.frameOffsets;
            this.sprites[2].visible = false;
            this.sprites[3] = game.map.createSprite("eff.lmb", 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, false, 0, this.animationFrames[3], true, false, false, null);
            this.sprites[3].frameSequence = this.frameSequence;
            this.sprites[3].frameOffsets = this.frameOffsets;
            this.sprites[3].visible = false;
            this.explosion = new SpriteSet("exp.lmb");
            this.effectX = new int[10];
            this.effectY = new int[10];
            this.effectTimers = new int[10];
            this.effectActive = new boolean[10];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void dispose() {
        this.explosion.release();
        this.explosion = null;
    }

    /**
     * Types 0 to 3 each own a single sprite, so spawning the same type again moves that sprite and
     * restarts it, cutting off any animation still playing. Type 4 uses the animation argument as
     * the slot's starting timer. Any other type does nothing.
     */
    public final void spawnEffect(int type, int x, int y, int facing, int animation) {
        // 8192 mirrors the sprite horizontally
        facing = facing == 0?8192:0;
        switch(type) {
            case 0:
                this.sprites[0].setAnimation((byte)animation);
                this.sprites[0].x = x;
                this.sprites[0].y = y;
                this.sprites[0].flip = facing;
                this.sprites[0].active = true;
                this.sprites[0].visible = true;
                this.sprites[0].restart = true;
                break;
            case 1:
                // Type 1 flips the value a second time, so it ends up the reverse of the other
                // types: facing 0 gives 0 here, and any other facing gives 8192.
                facing = facing == 0?8192:0;
                this.sprites[1].setAnimation((byte)animation);
                this.sprites[1].x = x;
                this.sprites[1].y = y;
                this.sprites[1].flip = facing;
                this.sprites[1].visible = true;
                this.sprites[1].active = true;
                this.sprites[1].restart = true;
                break;
            case 2:
                this.sprites[2].setAnimation((byte)animation);
                this.sprites[2].x = x;
                this.sprites[2].y = y;
                this.sprites[2].flip = facing;
                this.sprites[2].visible = true;
                this.sprites[2].active = true;
                this.sprites[2].restart = true;
                break;
            case 3:
                this.sprites[3].setAnimation((byte)animation);
                this.sprites[3].x = x;
                this.sprites[3].y = y;
                this.sprites[3].flip = facing;
                this.sprites[3].visible = true;
                this.sprites[3].active = true;
                this.sprites[3].restart = true;
                break;
            case 4:
                // Slots are scanned from 9 down to 0 and the first inactive one is taken; if all
                // ten are active the explosion is dropped without notice.
                int slot = 10;

                // find a free explosion slot
                do {
                    if(--slot < 0) {
                        return;
                    }
                } while(this.effectActive[slot]);

                this.effectX[slot] = x;
                this.effectY[slot] = y;
                // The timer counts up to 6, so a start of 2 lives for four updates (3, 4, 5, 6)
                // before the slot is freed.
                this.effectTimers[slot] = animation;
                this.effectActive[slot] = true;
        }

    }

    public final void updateEffects() {
        if(this.sprites[0].isAnimationDone()) {
            this.sprites[0].visible = false;
            this.sprites[0].active = false;
        }

        if(this.sprites[2].isAnimationDone()) {
            this.sprites[2].visible = false;
            this.sprites[2].active = false;
        }

        if(this.sprites[1].isAnimationDone()) {
            this.sprites[1].visible = false;
            this.sprites[1].active = false;
        }

        if(this.sprites[3].isAnimationDone()) {
            this.sprites[3].visible = false;
            this.sprites[3].active = false;
        }

        // Walks slots 9 down to 0; a slot spawned with timer 0 stays active through six calls
        // before it is freed.
        int slot = 10;

        while(--slot >= 0) {
            if(this.effectActive[slot]) {
                ++this.effectTimers[slot];
                if(this.effectTimers[slot] >= this.stepIndices.length) {
                    this.effectActive[slot] = false;
                }
            }
        }
    }
}
