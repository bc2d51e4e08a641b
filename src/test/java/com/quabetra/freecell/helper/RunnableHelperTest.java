/*
 * Checks that RunnableHelper still runs a request pushed again after its first run threw.
 */
package com.quabetra.freecell.helper;

import com.quabetra.freecell.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The queue that runs the app's requests on worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public class RunnableHelperTest {

    @Test
    public void aRequestThatThrewCanBeQueuedAgain() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Runnable request = () -> {
            // Each run is counted first, and only the first run throws.
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("the first run fails");
            }
        };
        RunnableHelper.getInstance().pushRequest(request);
        Table.waitFor(() -> runs.get() == 1);

        // The request is pushed on every poll, so the test passes once any push made after the
        // failure runs it.
        Table.waitFor(() -> {
            RunnableHelper.getInstance().pushRequest(request);
            return runs.get() >= 2;
        });
    }
}
