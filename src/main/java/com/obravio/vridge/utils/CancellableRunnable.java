package com.obravio.vridge.utils;

/**
 * Call runInBackground before interrupt, because bgThread is null until then.
 */
public abstract class CancellableRunnable implements Runnable {
    protected Thread bgThread;
    protected boolean isInterrupted = false;

    public void interrupt() {
        isInterrupted = true;
        this.bgThread.interrupt();
    }

    public void runInBackground() {
        this.bgThread = new Thread(this);
        bgThread.start();
    }
}
