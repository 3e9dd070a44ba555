/*
 * Holds one integer resource id as a compile-time constant.
 */
package resourceids;

public final class ResourceId {
    public static final int resourceId = 2131296588;
}
