package randombase;

import java.util.Random;

/** Hands out the Random that a caller should use. */
public abstract class RandomProvider {
    public abstract Random getRandom();
}
