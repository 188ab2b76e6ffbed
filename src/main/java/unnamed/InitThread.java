/*
 * Loads the current scene on a background thread, pausing audio around the load when sound is on.
 * If a progress bar is active, it then polls every millisecond until progress reaches 100 or
 * maxProgress drops to 0. Finally it clears the transition, pending-slot and loading state, which
 * lets GameTickTask resume ticking.
 */
package unnamed;

import Engine.Midlet;

final class InitThread extends Thread {
    private final MainCanvas canvas;

    InitThread(MainCanvas mainCanvas) {
        this.canvas = mainCanvas;
    }

    public final void run() {
        if (MenuScene.getInstance().soundEnabled) {
            Midlet.canvas.audio.release();
        }
        MainCanvas.getCurrentScene(this.canvas).load();
        if (MenuScene.getInstance().soundEnabled) {
            Midlet.canvas.audio.restart();
        }
        if (MainCanvas.maxProgress != 0) {
            try {
                while (MainCanvas.progress < 100 && MainCanvas.maxProgress != 0) {
                    Thread.sleep(1L);
                }
                if (MainCanvas.progress == 100) {
                    Thread.sleep(3L);
                }
            } catch (Exception ignored) {
            }
        }
        this.canvas.transitioning = false;
        MainCanvas.clearPendingSlot(this.canvas);
        MainCanvas.clearLoading(this.canvas);
    }
}
