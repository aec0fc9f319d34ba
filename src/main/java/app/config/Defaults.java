/*
 * Holds one shared default Config, built with the argument zero.
 */
package app.config;

import app.core.Config;

public final class Defaults {

  public static final Config DEFAULT_CONFIG = new Config(0);

}
