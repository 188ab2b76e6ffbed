package unnamed;

import Engine.Midlet;

final class InitThread extends Thread {
    private final MainCanvas canvas;

    InitThread(MainCanvas mainCanvas) {
        this.canvas = mainCanvas;
    }

    public final void run() {
        if (AppConfig.getConfig().engineEnabled) {
            Midlet.app.engine.start();
        }
        MainCanvas.getGame(this.canvas).start();
        if (AppConfig.getConfig().engineEnabled) {
            Midlet.app.engine.stop();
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
        MainCanvas.finishInit(this.canvas);
        MainCanvas.startGameLoop(this.canvas);
    }
}
