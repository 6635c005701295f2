package app.mirror.client.pen;

/**
 * Shape of the pen preview in the pen settings dialog.
 */
public enum PenShape {
    CIRCLE
}
