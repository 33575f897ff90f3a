package accenture.cas.ngm.plugins.dba;

import java.util.LinkedList;
import java.util.List;

/**
 * Blocking FIFO handoff: get waits until a value arrives, cancellation is seen or its thread is
 * interrupted.
 */
class ExchangedData {
    private List<Object> contents;
    ICancellable cancellable;

    public ExchangedData(ICancellable cancellable) {
    	this.cancellable = cancellable;
        contents = new LinkedList<Object>();
    }

    public synchronized Object get() {
        while (contents.size() == 0 && !cancellable.IsCancelling()) {
            try {
                // Timed, so a cancellation without a later put is seen.
                wait(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }

        // Cancellation wins over queued values; null means cancelled.
        if (cancellable.IsCancelling())
            return null;

        return contents.remove(0);
    }

    public synchronized void put(Object value) {
        contents.add(value);
        notifyAll();
    }
}
