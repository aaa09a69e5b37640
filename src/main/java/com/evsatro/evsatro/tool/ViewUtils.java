package com.evsatro.evsatro.tool;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.evsatro.evsatro.App;

import app.connection.ConnectionManager;

public final class ViewUtils {

    /**
     * A live Activity is returned unchanged. Otherwise the current activity is used if it is not
     * finishing. Only a null or finishing context then falls back to the application context
     * that App stores in ConnectionManager, read under that class's lock. A non-Activity context is returned as-is when no live activity exists.
     */
    public static Context getActivityContext(Context context) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Activity host = App.instance.getCurrentActivity();
            if (host != null && !host.isFinishing()) {
                context = host;
            } else if (context == null
                    || (context instanceof Activity && ((Activity) context).isFinishing())) {
                synchronized (ConnectionManager.class) {
                    context = ConnectionManager.appContext;
                }
            }
        }
        return context;
    }

    @Deprecated
    public static void hideKeyboard(FragmentActivity activity) {
        if (activity == null) return;
        View currentFocusView = activity.getWindow().getCurrentFocus();
        // The keyboard is hidden only while an EditText holds focus, and focus is cleared
        // afterwards.
        if ((currentFocusView instanceof EditText) && currentFocusView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
            currentFocusView.clearFocus();
        }
    }

}
