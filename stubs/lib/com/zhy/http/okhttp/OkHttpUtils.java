// Stand-in for the unserved okhttputils library (com.zhy.http.okhttp), written for Dolp from its callers:
// get()/post() request builders handed to one shared okhttp3 client.
package com.zhy.http.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpUtils {

    static final OkHttpClient client = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
