/*
 * An immutable event that carries a path string set once.
 */
package dev.mxw.im.event;

public class RefreshHead {
    private String path;

    public RefreshHead(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
