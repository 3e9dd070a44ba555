package app.resources;

/**
 * Raw resource ids.
 */
public final class ResourceIds {
  /**
   * Plain int constants, so code compiled against them holds copies of the values.
   */
  public static final int idFirst = 2130968626;
  public static final int idSecond = 2130968800;
  public static final int idThird = 2130968846;
}
