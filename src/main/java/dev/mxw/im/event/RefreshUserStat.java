/*
 * An event with no fields; its type alone is the message.
 */
package dev.mxw.im.event;

public class RefreshUserStat {
}
