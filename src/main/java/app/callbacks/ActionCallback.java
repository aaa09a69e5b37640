/*
 * Callback with one no-argument method, called when an action completes.
 */
package app.callbacks;

public interface ActionCallback {
  void onComplete();
}
