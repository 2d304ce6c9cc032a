/*
 * Checks that the provider gives each thread that thread's ThreadLocalRandom.current(), and that
 * draws made on two threads differ.
 */
package random;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

public class ThreadLocalRandomProviderTest {

    /** The calling thread's own generator, and four values drawn from it. */
    private static long[] draw(ThreadLocalRandomProvider provider) {
        Random random = provider.getRandom();
        // The provider must return the calling thread's own instance, not one shared across
        // threads.
        assertSame(ThreadLocalRandom.current(), random);
        return random.longs(4).toArray();
    }

    @Test
    public void eachThreadDrawsFromItsOwnGenerator() throws Exception {
        ThreadLocalRandomProvider provider = new ThreadLocalRandomProvider();
        AtomicReference<long[]> there = new AtomicReference<>();
        Thread other = new Thread(() -> there.set(draw(provider)));
        other.start();
        // Joining first ensures the other thread's values are set and visible before they are
        // read.
        other.join();
        // The arrays are compared through Arrays.toString because array equals only checks
        // identity.
        assertNotEquals(Arrays.toString(draw(provider)), Arrays.toString(there.get()));
    }
}
