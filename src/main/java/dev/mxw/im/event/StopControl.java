/*
 * An immutable event that carries a uid string from its constructor.
 */
package dev.mxw.im.event;

public class StopControl {
    private String uid;

    public StopControl(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
