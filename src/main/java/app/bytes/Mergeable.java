/*
 * Contract for objects that can merge another instance into themselves and copy themselves.
 */
package app.bytes;

public interface Mergeable {

  void merge(Mergeable other);

  Mergeable copy();

}
