/*
 * Checks that SynchronizedLazyImpl keeps no result from a failed initialiser: the first call
 * throws and leaves it uninitialised, and the next call runs the initialiser again and keeps that
 * result.
 */
package app.functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SynchronizedLazyImplTest {
    @Test
    public void initialisesOnceAndRetriesAfterAThrow() {
        AtomicInteger calls = new AtomicInteger();
        SynchronizedLazyImpl<String> lazy = new SynchronizedLazyImpl<>(() -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("not yet");
            }
            return "value " + calls.get();
        }, null);

        try {
            lazy.getValue();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(lazy.isInitialized());
        assertEquals("Lazy value not initialized yet.", lazy.toString());

        // The second call is the initialiser's second run, giving "value 2"; the third call must
        // reuse it, so the run count stays at 2.
        assertEquals("value 2", lazy.getValue());
        assertEquals("value 2", lazy.getValue());
        assertTrue(lazy.isInitialized());
        assertEquals(2, calls.get());
    }
}
