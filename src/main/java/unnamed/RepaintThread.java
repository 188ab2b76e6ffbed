/*
 * Repaints the canvas every 100 ms while a load is in progress, covering the time when
 * GameTickTask skips its own repaint. It exits once the canvas is no longer alive.
 */
package unnamed;

final class RepaintThread extends Thread {
    private final MainCanvas canvas;

    RepaintThread(MainCanvas mainCanvas) {
        this.canvas = mainCanvas;
    }

    public final void run() {
        while (MainCanvas.isAlive(this.canvas)) {
            try {
                if (MainCanvas.isLoading(this.canvas)) {
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                }
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }

    }
}
