/*
 * Reports to JavaScript whether the device's auto-rotate setting is on, reading the system setting
 * through the app context's content resolver and passing a boolean to the caller's callback.
 */
package com.obrario;

import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SystemProviderModule extends ReactContextBaseJavaModule {
    final ReactApplicationContext ctx;

    SystemProviderModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        this.ctx = reactApplicationContext;
    }

    @ReactMethod
    public void getAutoRotateState(Callback callback) {
        // A missing setting falls back to 0, so only a stored value of exactly 1 reads as true.
        boolean autoRotate = Settings.System.getInt(this.ctx.getContentResolver(), "accelerometer_rotation", 0) == 1;
        callback.invoke(autoRotate);
    }

    @Override
    public String getName() {
        return "SystemProviderModule";
    }
}
