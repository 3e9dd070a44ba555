/*
 * Holds fixed integer resource ids as constants, one set in a static initializer.
 */
package app.resources;

/**
 * Raw resource ids.
 */
public final class ResourceIds {
  public static final int idFirst = 2130968626;
  public static final int idSecond = 2130968800;
  public static final int idThird = 2130968846;
  public static final int resourceId;

  static {
    resourceId = 2131623971;
  }
}
