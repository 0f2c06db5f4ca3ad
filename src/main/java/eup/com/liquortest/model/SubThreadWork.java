package eup.com.liquortest.model;

/**
 * A worker thread that can be asked to stop. cancel() only sets a flag; the loops in run() read
 * isCanceled() and return on their own, so a sleeping loop stops at its next check.
 */
public class SubThreadWork extends Thread {
    /**
     * volatile lets the loop in run() see a cancel made from another thread.
     */
    private volatile boolean isCanceled = false;

    public void cancel() {
        this.isCanceled = true;
    }

    public boolean isCanceled() {
        return this.isCanceled;
    }
}
