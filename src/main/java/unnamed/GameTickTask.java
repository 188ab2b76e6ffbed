/*
 * Runs one step of the canvas main loop each time the timer fires, and uses the canvas phase to
 * decide what to do. The first run moves the phase from 0 through 1 to 2 around initStage. Later
 * runs in phases 2, 3 or 4 do one of three things: only repaint, perform a pending scene switch,
 * or tick the scene and repaint. They also keep tick and second counters.
 */
package unnamed;

import java.util.TimerTask;

final class GameTickTask extends TimerTask {
    private final MainCanvas canvas;

    GameTickTask(MainCanvas mainCanvas) {
        this.canvas = mainCanvas;
    }

    public final void run() {
        try {
            if (MainCanvas.getPhase(this.canvas) == 0) {
                MainCanvas.setPhase(this.canvas, (byte) 1);
                MainCanvas.initStage(this.canvas);
                MainCanvas.setPhase(this.canvas, (byte) 2);
                return;
            }
            // A run is skipped while the canvas is stopped or while isPainting reports a paint in
            // progress.
            if (MainCanvas.getPhase(this.canvas) == 2 || MainCanvas.getPhase(this.canvas) == 4 || MainCanvas.getPhase(this.canvas) == 3) {
                if (!MainCanvas.isRunning(this.canvas)) {
                    return;
                }
                if (MainCanvas.isPainting(this.canvas)) {
                    return;
                }
                // With no scene, during a transition, or in phase 3, the scene is not ticked and
                // only the screen is redrawn.
                if (MainCanvas.getCurrentScene(this.canvas) == null || this.canvas.transitioning || MainCanvas.getPhase(this.canvas) == 3) {
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    return;
                }
                // A queued slot switch uses up the whole run; -1 means no switch is pending.
                if (MainCanvas.getPendingSlot(this.canvas) != -1) {
                    MainCanvas.requestSwitch(this.canvas, MainCanvas.getPendingSlot(this.canvas));
                    MainCanvas.clearPendingSlot(this.canvas);
                    return;
                }
                // The busy flag brackets the scene tick and the repaint.
                MainCanvas.setBusy(this.canvas, true);
                MainCanvas.setLastTickTime(this.canvas, System.currentTimeMillis());
                MainCanvas.tickScene(this.canvas);
                // While loading, repainting is left to RepaintThread.
                if (!MainCanvas.isLoading(this.canvas)) {
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                }
                MainCanvas.setBusy(this.canvas, false);
                MainCanvas.nextTickCount(this.canvas);
                // Once per second
                if (MainCanvas.getLastTickTime(this.canvas) - MainCanvas.getLastSecondTime(this.canvas) > 1000L) {
                    // The tick count restarts and the second count advances, so the tick count
                    // covers roughly the last second.
                    MainCanvas.resetTickCount(this.canvas);
                    MainCanvas.setLastSecondTime(this.canvas, MainCanvas.getLastTickTime(this.canvas));
                    MainCanvas.nextSecondCount(this.canvas);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
