/**
 * Abstract base for game objects that holds position, size, animation frame arrays, hit boxes and
 * life flags as public fields. Subclasses supply update, reset, state changes and hit handling.
 * The constructor only sets frames to a single frame 0.
 */
public abstract class BaseSprite {
    public Sprite sprite;
    public byte state;
    public int frameIndex;
    public int[] frames;
    public int[] animSteps;
    public short[] hitBoxes;
    public int x;
    public int y;
    public int hurt;
    public boolean visible;
    public int width;
    public int height;
    public int lifeTicks;
    public int offsetX;
    public byte direction;
    public boolean solid;
    public boolean dead;

    public BaseSprite(Game game) {
        this.frames = new int[]{0};
    }

    public abstract void update();

    public abstract void reset();

    public abstract void setState(int state);

    public abstract void onHit();
}
