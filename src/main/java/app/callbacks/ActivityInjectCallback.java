package app.callbacks;

import com.evsatro.evsatro.ui.NavActivity;

public final class ActivityInjectCallback implements androidx.activity.contextaware.OnContextAvailableListener {

  /** Activity that is injected on the first call. */
  public final InjectableActivity owner;

  /** Creates an ActivityInjectCallback for the supplied InjectableActivity. */
  public ActivityInjectCallback(InjectableActivity owner) {
    this.owner = owner;
  }

  @Override
  public void onContextAvailable(android.content.Context context) {
    InjectableActivity activity = owner;
    // The injected flag makes injection run once, even if onContextAvailable is called again.
    if (!activity.injected) {
      activity.injected = true;
      // The component returned by generatedComponent() must implement ActionCallback, or this cast throws.
      ActionCallback injector = (ActionCallback) activity.generatedComponent();
      NavActivity navActivity = (NavActivity) activity;
      injector.onComplete();
    }
  }
}
