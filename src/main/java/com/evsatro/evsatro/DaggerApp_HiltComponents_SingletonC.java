/*
 * Builds a chain of components, each made by the builder that its parent returns.
 * builder().build() yields the singleton, which makes the retained builder. The retained component
 * makes the activity builder, and the activity component makes the view-model builder inside a
 * view-model factory. Every builder discards what it is given, and every build() returns a new
 * instance. The only state a component holds is the retained lifecycle.
 */
package com.evsatro.evsatro;

import android.app.Activity;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import app.callbacks.ActionCallback;
import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponent;
import java.util.Collections;
import java.util.Map;
import javax.inject.Provider;

/**
 * The app's Hilt components in the form that Hilt's processor generates them (the build runs no
 * annotation processors): the singleton component that App's base holds, the activity-retained and
 * activity components that NavActivity's component manager asks for, and the view model component.
 * Nothing is bound in them: NavActivity has no injected fields, and the app's one @HiltViewModel has
 * an empty constructor and is made by its fragment's default factory.
 */
public final class DaggerApp_HiltComponents_SingletonC {
  /**
   * Not instantiable; the component is reached only through builder().
   */
  private DaggerApp_HiltComponents_SingletonC() {
  }

  /**
   * Each call returns a new builder, and each build() creates a separate singleton.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private Builder() {
    }

    /**
     * Typed as Object, so the holder reaches the entry point by casting to the interfaces that
     * SingletonCImpl implements.
     */
    public Object build() {
      return new SingletonCImpl();
    }
  }

  /**
   * Holds no bindings; it only hands out retained builders.
   */
  private static final class SingletonCImpl implements GeneratedComponent,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder();
    }
  }

  private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    @Override
    public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder holder) {
      return this;
    }

    @Override
    public ActivityRetainedComponent build() {
      // Each call creates a retained component with its own lifecycle.
      return new ActivityRetainedCImpl();
    }
  }

  private static final class ActivityRetainedCImpl implements ActivityRetainedComponent, GeneratedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
    /**
     * Created once per retained component and returned unchanged by the getter below, so
     * everything that asks this component sees the same lifecycle object.
     */
    private final ActivityRetainedLifecycle lifecycle =
        ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // A new activity builder on each call; nothing is shared with the parent.
      return new ActivityCBuilder();
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return lifecycle;
    }
  }

  private static final class ActivityCBuilder implements ActivityComponentBuilder {
    @Override
    public ActivityComponentBuilder activity(Activity activity) {
      // The activity is ignored, since nothing here is bound to it.
      return this;
    }

    @Override
    public ActivityComponent build() {
      return new ActivityCImpl();
    }
  }

  /**
   * Also serves as the entry point from which Hilt obtains view-model factories for the activity.
   */
  private static final class ActivityCImpl implements ActivityComponent, GeneratedComponent, ActionCallback,
      DefaultViewModelFactories.ActivityEntryPoint {
    /** Injects NavActivity, which has no injected members. */
    @Override
    public void onComplete() {
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // With an empty class map, Hilt's factory claims no view model class, so every request
      // passes to the default factory it wraps.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
          Collections.<Class<?>, Boolean>emptyMap(), new ViewModelCBuilder());
    }
  }

  private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
    @Override
    public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
      return this;
    }

    @Override
    public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) {
      return this;
    }

    @Override
    public ViewModelComponent build() {
      return new ViewModelCImpl();
    }
  }

  private static final class ViewModelCImpl implements ViewModelComponent, GeneratedComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint {
    @Override
    public Map<Class<?>, Provider<ViewModel>> getHiltViewModelMap() {
      // An empty map gives HiltViewModelFactory no provider for any class.
      return Collections.emptyMap();
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // No assisted view-model factories are registered either.
      return Collections.emptyMap();
    }
  }
}
