/*
 * An event that pairs a uid with a res string, both fixed at construction.
 */
package dev.mxw.im.event;

public class AckAskControl {
    private String uid;
    private String res;

    public AckAskControl(String uid, String res) {
        this.uid = uid;
        this.res = res;
    }

    public String getUid() {
        return uid;
    }

    public String getRes() {
        return res;
    }
}
