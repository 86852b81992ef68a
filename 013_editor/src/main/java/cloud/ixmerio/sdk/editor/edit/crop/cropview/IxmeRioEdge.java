package cloud.ixmerio.sdk.editor.edit.crop.cropview;

/**
 * The four edges of the crop window, in view pixels. There is one crop window on screen at a time,
 * so each edge keeps its coordinate statically; IxmeRioCropView sets them and the crop readers
 * (IxmeRioCropVideoView.getCropRect, the cover picker) read them.
 */
public enum IxmeRioEdge {
    LEFT, TOP, RIGHT, BOTTOM;

    private float coordinate;

    public float getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    /** Width of the crop window (RIGHT - LEFT). */
    public static float getWidth() {
        return RIGHT.coordinate - LEFT.coordinate;
    }

    /** Height of the crop window (BOTTOM - TOP). */
    public static float getHeight() {
        return BOTTOM.coordinate - TOP.coordinate;
    }
}
