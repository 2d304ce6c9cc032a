/*
 * Exposes a one-element int array as a public static field whose elements remain writable.
 */
package resources;

public abstract class ResourceIds {
    public static final int[] ids = {2130904073};
}
