/*
 * Keeps up to two MailWorker objects in fixed slots and starts a Ticker bound to this scheduler on
 * construction. add fills the first empty slot and returns false when both are taken; remove
 * clears only the slot holding that exact reference.
 */
package unnamed;

final public class Scheduler {

    public Object[] slots = new Object[2];
    public final Ticker ticker;

    public Scheduler() {
        this.ticker = Ticker.create(this);
        this.ticker.start();
    }

    public final void refresh() {
        this.ticker.setStopped(true);
    }

    /**
     * Anything stored in slots must be a MailWorker, or the cast throws ClassCastException.
     */
    public final boolean isIdle() {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] != null) {
                if (((MailWorker) this.slots[i]).isSessionOpen())
                    return false;
            }
        }

        return true;
    }

    public final boolean add(MailWorker worker) {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == null) {
                this.slots[i] = worker;
                return true;
            }
        }

        return false;
    }

    public final void remove(MailWorker worker) {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == worker) {
                this.slots[i] = null;
                return;
            }
        }
    }
}
