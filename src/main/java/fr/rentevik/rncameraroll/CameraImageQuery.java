package fr.rentevik.rncameraroll;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's images from MediaStore, newest first by date taken.
 */
class CameraImageQuery {
    private static final String[] PROJECTION = {Media._ID, Media.WIDTH, Media.HEIGHT, Media.ORIENTATION, Media.DATE_TAKEN};

    /**
     * At most {@code first} images; when {@code after} is not empty, only those taken before that
     * timestamp, so that the last timestamp of one page asks for the next.
     */
    static List<CameraImage> getImages(Context context, int first, String after) {
        List<CameraImage> images = new ArrayList<>();
        String selection = after.isEmpty() ? null : Media.DATE_TAKEN + " < ?";
        String[] selectionArgs = after.isEmpty() ? null : new String[] {after};
        try (Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, PROJECTION,
                selection, selectionArgs, Media.DATE_TAKEN + " DESC")) {
            while (cursor != null && images.size() < first && cursor.moveToNext()) {
                String uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString();
                images.add(new CameraImage(uri, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getLong(4)));
            }
        }
        return images;
    }
}
