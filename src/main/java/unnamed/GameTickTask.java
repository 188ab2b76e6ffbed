package unnamed;

import java.util.TimerTask;

final class GameTickTask extends TimerTask {
    private final MainCanvas canvas;

    GameTickTask(MainCanvas mainCanvas) {
        this.canvas = mainCanvas;
    }

    public final void run() {
        try {
            if (MainCanvas.getState(this.canvas) == 0) {
                MainCanvas.setState(this.canvas, (byte) 1);
                MainCanvas.initSlots(this.canvas);
                MainCanvas.setState(this.canvas, (byte) 2);
                return;
            }
            if (MainCanvas.getState(this.canvas) == 2 || MainCanvas.getState(this.canvas) == 4 || MainCanvas.getState(this.canvas) == 3) {
                if (!MainCanvas.isReady(this.canvas)) {
                    return;
                }
                if (MainCanvas.isPaused(this.canvas)) {
                    return;
                }
                if (MainCanvas.getGame(this.canvas) == null || this.canvas.transitioning || MainCanvas.getState(this.canvas) == 3) {
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    return;
                }
                if (MainCanvas.getPendingKey(this.canvas) != -1) {
                    MainCanvas.setScene(this.canvas, MainCanvas.getPendingKey(this.canvas));
                    MainCanvas.finishInit(this.canvas);
                    return;
                }
                MainCanvas.setBusy(this.canvas, true);
                MainCanvas.setLastTickTime(this.canvas, System.currentTimeMillis());
                MainCanvas.tickGame(this.canvas);
                if (!MainCanvas.needsRepaint(this.canvas)) {
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                }
                MainCanvas.setBusy(this.canvas, false);
                MainCanvas.processTick(this.canvas);
                // Once per second
                if (MainCanvas.getTickTime(this.canvas) - MainCanvas.getElapsed(this.canvas) > 1000L) {
                    MainCanvas.resetPending(this.canvas);
                    MainCanvas.setTickTime(this.canvas, MainCanvas.getTickTime(this.canvas));
                    MainCanvas.onTickDone(this.canvas);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
