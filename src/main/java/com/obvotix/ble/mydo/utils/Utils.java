/*
 * URL-encodes and decodes strings as UTF-8, returning the input unchanged if that charset is
 * reported missing; e.g. encode("a b&c") gives "a+b%26c".
 */
package com.obvotix.ble.mydo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Utils {

    //URL编码，UTF-8
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    //URL解码，UTF-8
    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
