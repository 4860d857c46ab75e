/*
 * Holds one media-store image as an immutable value. CameraImageQuery fills it from a single
 * cursor row, and the package-private getters read it back.
 */
package fr.rentevik.rncameraroll;

/**
 * One image of the device's media store.
 */
class CameraImage {
    private final String uri;
    private final int width;
    private final int height;
    private final int orientation;
    private final long timestamp;

    /**
     * Arguments arrive in the query's projection order: the content URI built from the row id,
     * then width, height, orientation and date taken.
     */
    CameraImage(String uri, int width, int height, int orientation, long timestamp) {
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.timestamp = timestamp;
    }

    String getUri() {
        return uri;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getOrientation() {
        return orientation;
    }

    /** Date taken, in ms since the epoch. */
    long getTimestamp() {
        return timestamp;
    }
}
