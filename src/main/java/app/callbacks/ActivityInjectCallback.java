package app.callbacks;

import com.evsatro.evsatro.ui.NavActivity;

public final class ActivityInjectCallback implements b.b_2 {

  /** Activity that is injected on the first call. */
  public final InjectableActivity owner;

  /** Creates an ActivityInjectCallback for the supplied InjectableActivity. */
  public ActivityInjectCallback(InjectableActivity owner) {
    this.owner = owner;
  }

  @Override
  public void a() {
    InjectableActivity activity = owner;
    // The injected flag makes injection run once, even if a() is called again.
    if (!activity.injected) {
      activity.injected = true;
      // The component returned by c() must implement ActionCallback, or this cast throws.
      ActionCallback injector = (ActionCallback) activity.c();
      NavActivity navActivity = (NavActivity) activity;
      injector.onComplete();
    }
  }
}
