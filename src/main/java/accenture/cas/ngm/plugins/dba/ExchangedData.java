package accenture.cas.ngm.plugins.dba;

import java.util.LinkedList;
import java.util.List;

/**
 * Blocking FIFO handoff: get waits until a value arrives or cancellation is seen.
 */
class ExchangedData {
    private List<Object> contents;
    ICancellable cancellable;

    public ExchangedData(ICancellable bReqCanceled) {
    	cancellable = bReqCanceled;
        contents = new LinkedList<Object>();
    }

    public synchronized Object get() {
        while (contents.size() == 0 && !cancellable.IsCancelling()) {
            try {
                wait();
            } catch (InterruptedException e) {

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
