/*
 * Returns a page of camera images to JavaScript: it reads the page size and optional cursor from
 * the params map, fetches images through CameraImageQuery, converts each to a map of uri, size,
 * orientation and timestamp, and calls back once with the array.
 */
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
    public void getCameraImages(ReadableMap params, Callback callback) {
        WritableNativeArray media = new WritableNativeArray();
        // When no after cursor is given, an empty string is passed instead of null.
        for (CameraImage cameraImage : CameraImageQuery.getImages(this.context, params.getInt("first"), params.hasKey("after") ? params.getString("after") : "")) {
            WritableMap image = new WritableNativeMap();
            image.putString("uri", cameraImage.getUri());
            image.putInt("width", cameraImage.getWidth());
            image.putInt("height", cameraImage.getHeight());
            image.putInt("orientation", cameraImage.getOrientation());
            // Sent as a string so the full long value survives; a JavaScript number could lose
            // precision past 2^53.
            image.putString("timestamp", Long.toString(cameraImage.getTimestamp()));
            media.pushMap(image);
        }
        callback.invoke(media);
    }

    @Override
    public String getName() {
        return "CameraRollAndroid";
    }
}
