package httputil;

import java.time.Duration;

public final class Timeouts {
    private Timeouts() {}

    /** The connect, read and write timeout of every request. */
    public static Duration defaultTimeout() {
        return Duration.ofSeconds(15);
    }
}
