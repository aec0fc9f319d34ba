package app.core;

/**
 * A configuration, identified by its flags.
 */
public final class Config {

  public final int flags;

  public Config(int flags) {
    this.flags = flags;
  }
}
