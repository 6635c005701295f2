/*
 * Holds a mutable width and height pair; the constructor and set assign both together.
 */
package app.mirror.client.model;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        set(width, height);
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
