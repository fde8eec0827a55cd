/**
 * Measures wall-clock milliseconds since start() and lets waitFor sleep out whatever remains of a
 * budget; an interrupted sleep just returns early.
 */
public final class FrameTimer {
    private long startTime;

    public final void start() {
        this.startTime = System.currentTimeMillis();
    }

    public final int elapsed() {
        return (int) (System.currentTimeMillis() - this.startTime);
    }

    public final void waitFor(long budget) {
        long remaining = budget - this.elapsed();
        if (remaining > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (Exception ignored) {
                return;
            }
        }
    }
}
