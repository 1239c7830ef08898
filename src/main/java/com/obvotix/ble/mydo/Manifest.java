/*
 * Holds the custom permission name that MainActivity requires of broadcast senders.
 */
package com.obvotix.ble.mydo;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.obvotix.ble.mydo.permission.C2D_MESSAGE";
    }
}
