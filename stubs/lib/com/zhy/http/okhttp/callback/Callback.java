// Stand-in for the unserved okhttputils library, written for Dolp from its callers:
// the common base of StringCallback and FileCallBack. parseNetworkResponse runs on
// OkHttp's thread; onError and onResponse are called on the Android main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
