package fr.rentevik.rncameraroll;

import android.content.Context;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

class CameraRollModule extends ReactContextBaseJavaModule {

    private Context context;

    public CameraRollModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void getCameraImages(ReadableMap params, Callback promise) {
        WritableNativeArray media = new WritableNativeArray();
        // "first" is required, since getInt fails without it; a missing "after" is passed on as an
        // empty string.
        for (CameraImage camera_image : CameraImageQuery.getImages(this.context, params.getInt("first"), params.hasKey("after") ? params.getString("after") : "")) {
            WritableMap image = new WritableNativeMap();
            image.putString("uri", camera_image.getUri());
            image.putInt("width", camera_image.getWidth());
            image.putInt("height", camera_image.getHeight());
            image.putInt("orientation", camera_image.getOrientation());
            // Sent as a string so the long is not turned into a bridge double.
            image.putString("timestamp", Long.toString(camera_image.getTimestamp()));
            media.pushMap(image);
        }
        // Invoked once with the whole list, an empty array when nothing matched.
        promise.invoke(media);
    }

    @Override
    public String getName() {
        // JavaScript uses this name, not the class name.
        return "CameraRollAndroid";
    }
}
