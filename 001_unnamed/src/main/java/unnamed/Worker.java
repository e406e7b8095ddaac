package unnamed;

public abstract class Worker
implements Runnable {
    public int priority;
    public boolean signalled;
    public long delay;

    public Worker(int priority) {
        this.signalled = false;
        this.delay = 0L;
        this.priority = priority;
    }

    public final void start() {
        this.signalled = true;
        this.wake();
    }

    public final synchronized void wake() {
        this.notify();
    }

    public final synchronized void pause(int duration) {
        try {
            if (duration <= 0) {
                this.wait();
            } else {
                this.wait(duration);
            }
        }
        catch (InterruptedException exception) {
            // empty catch block
        }
    }

    public abstract void run();
}
