package random;

import randombase.RandomProvider;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomProvider {
    @Override
    public final Random getRandom() {
        // Each calling thread gets its own generator state, so threads never share a sequence.
        return ThreadLocalRandom.current();
    }
}
