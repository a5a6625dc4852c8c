/*
 * Runnable template: run drives the abstract hooks in a fixed order, and halt lets another thread
 * stop the loop and cut short a sleep.
 */
package cn.melvoza.util;

/**
 * 工作线程模板<br>
 * run时先prepareWorker,在未停止且isCondition为真时反复执行work,异常交给handleError,最后releaseWorker<br>
 */
public abstract class BaseThread implements Runnable {
    /**
     * volatile so that a halt from another thread is seen by the loop check.
     */
    private volatile boolean halted = false;
    /**
     * Set when run starts so halt knows which thread to interrupt; before that it is null, and
     * halt only sets the flag.
     */
    private volatile Thread worker;

    protected abstract void prepareWorker() throws Exception;

    protected abstract void releaseWorker() throws Exception;

    protected abstract void work() throws Exception;

    protected abstract void handleError(Throwable t);

    protected abstract boolean isCondition();

    @Override
    public void run() {
        worker = Thread.currentThread();
        try {
            prepareWorker();
            while (!halted && isCondition()) {
                try {
                    work();
                } catch (Throwable t) {
                    // A failure in one work call is handled and the loop goes on; only halted or a
                    // false isCondition ends it.
                    handleError(t);
                }
            }
        } catch (Throwable t) {
            handleError(t);
        } finally {
            try {
                releaseWorker();
            } catch (Throwable t) {
                handleError(t);
            }
        }
    }

    /**
     * 停止循环,正在sleep的线程被唤醒
     */
    public void halt() {
        halted = true;
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Swallows the interrupt so a halted worker returns at once and the loop checks halted again;
     * the catch also clears the thread's interrupt flag.
     */
    protected void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // halt唤醒
        }
    }
}
