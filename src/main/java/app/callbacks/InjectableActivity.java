package app.callbacks;

import androidx.lifecycle.ViewModelProvider;

import com.evsatro.evsatro.ui.ActivityBase;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import java.util.Set;

public abstract class InjectableActivity extends ActivityBase implements pd.b_2 {

    /**
     * volatile is needed for the double-checked locking in c(), so other threads see a fully built
     * manager.
     */
    public volatile ActivityComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public boolean injected = false;

    public InjectableActivity() {
        z(new ActivityInjectCallback(this));
    }

    @Override
    public final Object c() {
        // Lazily create the component manager with double-checked locking
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                // Checked again under the lock so two threads can't each create a manager.
                if (componentManager == null) {
                    componentManager = new ActivityComponentManager(this);
                }
            }
        }
        // Every call asks the same single manager for its component.
        return componentManager.c();
    }

    @Override
    public final ViewModelProvider.Factory f() {
        // Wraps the default factory with the injected view model factory
        ViewModelProvider.Factory delegateFactory = super.f();
        od.c_2 factoryFactory = ((od.a_2) w8.a_2.j(od.a_2.class, this)).a();
        if (getIntent() != null) {
            getIntent().getExtras();
        }
        // Throws NullPointerException here if the default factory is null.
        delegateFactory.getClass();
        nd.a_2 viewModelComponentBuilder = factoryFactory.b;
        Set<String> keySet = factoryFactory.a;
        return new od.e_2(keySet, delegateFactory, viewModelComponentBuilder);
    }
}
