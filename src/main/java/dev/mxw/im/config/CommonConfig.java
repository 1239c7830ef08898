/*
 * Holds one compile-time boolean switch for local testing, set to false.
 */
package dev.mxw.im.config;

public class CommonConfig {
    public static final boolean LOCAL_TEST_ENABLE = false;
}
