/*
 * An immutable event that carries only a uid string.
 */
package dev.mxw.im.event;

public class AskControl {
    private String uid;

    public AskControl(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
