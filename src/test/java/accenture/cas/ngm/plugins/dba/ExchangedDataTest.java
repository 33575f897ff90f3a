/*
 * Checks that ExchangedData's get returns what put stored, and that a get blocked on an empty slot
 * returns null once the supplier passed to the constructor turns true.
 */
package accenture.cas.ngm.plugins.dba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ExchangedDataTest {

    @Test
    public void getHandsOnAValueAndEndsWithNullOnceCancelled() throws Exception {
        AtomicBoolean cancelled = new AtomicBoolean();
        ExchangedData data = new ExchangedData(cancelled::get);
        data.put("first");
        assertEquals("first", data.get());

        ExecutorService waiter = Executors.newSingleThreadExecutor();
        try {
            Future<Object> waiting = waiter.submit(data::get);
            // The pause lets the second get start waiting (no second value is ever put) before the
            // flag flips. The five-second bound fails the test if get never notices.
            Thread.sleep(200);
            cancelled.set(true);
            assertNull(waiting.get(5, TimeUnit.SECONDS));
        } finally {
            waiter.shutdownNow();
        }
    }
}
