/*
 * Replaces the app's application class in tests. Robolectric creates a new application for each
 * test but keeps static state within one JVM. Before super.onCreate, onCreate clears the app's
 * singletons and cached sync time, the listener broker's queue and the ViewModel factory, so the
 * new application builds everything afresh. The static block runs once, when the class is first
 * loaded, so Retrofit's platform check happens before any onCreate.
 */
package com.velbeto.extremetour;

import androidx.lifecycle.ViewModelProvider;

import app.api.ListenerBroker;
import app.data.DeviceInfo;
import app.data.SessionManager;
import app.data.TokenRefreshManager;

import com.velbeto.extremetour.Activity.MainActivity;
import com.velbeto.extremetour.Model.ApiDatabase;
import com.velbeto.extremetour.Model.GameCardDatabase;
import com.velbeto.extremetour.Model.PaymentDatabase;
import com.velbeto.extremetour.Model.SupportDatabase;

import java.lang.reflect.Field;

/**
 * The application under Robolectric, which creates one per test in a JVM that keeps static state. Each test
 * starts as a new process would: the app's singletons are dropped first. Retrofit picks its callback thread by
 * the VM's name: on a device (Dalvik) its callbacks run on the main looper, as the app expects, but under
 * Robolectric's JVM they would run on OkHttp's threads, so Retrofit is set up as on a device.
 */
public class TestKFFApplication extends KFFApplication {
    static {
        // The real VM name is kept so that it can be restored once Platform is loaded.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Passing true to Class.forName runs Platform's static initializer now, while the VM
            // name reads "Dalvik".
            Class.forName("retrofit2.Platform", true, TestKFFApplication.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            // The finally block puts the real name back even when loading fails, so later code
            // sees the JVM as it is.
            System.setProperty("java.vm.name", vmName);
        }
    }

    @Override
    public void onCreate() {
        // Every field is cleared before super.onCreate, so the application starts with none of the
        // previous test's objects.
        SessionManager.instance = null;
        TokenRefreshManager.instance = null;
        DeviceInfo.instance = null;
        MainActivity.lastSyncTime = 0;
        ApiDatabase.instance = null;
        GameCardDatabase.instance = null;
        PaymentDatabase.instance = null;
        SupportDatabase.instance = null;
        // Both fields change while the broker's monitor is held, so code that synchronizes on it
        // never sees one reset without the other.
        synchronized (ListenerBroker.INSTANCE) {
            ListenerBroker.INSTANCE.inProgress = false;
            ListenerBroker.INSTANCE.pendingListeners.clear();
        }
        try {
            // The factory's shared instance sits in a private static field, which is reached by
            // reflection and set to null. Without this, the instance made for the previous test's
            // application would be used again. A renamed field surfaces as an
            // IllegalStateException.
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("_instance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
