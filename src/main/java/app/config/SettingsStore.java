/*
 * Keeps settings in a raw map and reports the assetOnlyUpdates flag, writing false to it whenever
 * the initialized flag is unset.
 */
package app.config;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SettingsStore {

  public final HashMap settings = new HashMap();

  public final AtomicBoolean initialized = new AtomicBoolean(false);

  public final boolean isAssetOnlyUpdates() {
    synchronized (this) {
      if (!initialized.get()) {
        synchronized (this) {
          settings.put("assetOnlyUpdates", Boolean.FALSE);
        }
      }
      final Object o = settings.get("assetOnlyUpdates");
      // A missing or non-Boolean value reads as false.
      return (o instanceof Boolean) && (boolean) o;
    }
  }
}
