/*
 * Holds a public, mutable static text colour, black by default, changeable app-wide.
 */
package dev.mxw.im.config;

import android.graphics.Color;

public class UIConfig {
    public static int MyTextViewColor = Color.BLACK;
}
