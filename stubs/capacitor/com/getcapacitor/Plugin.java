/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor), with only the members this app calls.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.annotation.ActivityCallback;

import java.lang.reflect.Method;

/** Base of the app's plugins; the bridge makes one instance of each and hands itself in. */
public class Plugin {
    private Bridge bridge;

    void load(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public ComponentActivity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    /**
     * Launches the intent through the activity's result registry; the result goes to this plugin's
     * @ActivityCallback method named callbackName, with the call.
     */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        getActivity().getActivityResultRegistry()
            .register(getClass().getName() + "#" + callbackName, new ActivityResultContracts.StartActivityForResult(), result -> {
                try {
                    for (Method method : getClass().getDeclaredMethods()) {
                        if (method.getName().equals(callbackName) && method.isAnnotationPresent(ActivityCallback.class)) {
                            method.setAccessible(true);
                            method.invoke(this, call, result);
                            return;
                        }
                    }
                    throw new NoSuchMethodException(callbackName);
                } catch (ReflectiveOperationException cause) {
                    throw new IllegalStateException(cause);
                }
            })
            .launch(intent);
    }

    protected void handleOnDestroy() {}
}
