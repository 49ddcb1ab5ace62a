package com.velbeto.extremetour;

/**
 * The application under Robolectric. Retrofit picks its callback thread by the VM's name: on a device
 * (Dalvik) its callbacks run on the main looper, as the app expects, but under Robolectric's JVM they
 * would run on OkHttp's threads. Retrofit is set up as on a device before the app starts.
 */
public class TestKFFApplication extends KFFApplication {
    static {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestKFFApplication.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }
}
