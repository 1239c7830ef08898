package com.obvotix.ble.stub;
import org.junit.Test;
import static org.junit.Assert.*;
public class AScratchPlainTest {
    @Test public void plain() throws Exception {
        DolpServer.start(); DolpServer.reset();
        okhttp3.OkHttpClient c = new okhttp3.OkHttpClient();
        String r = c.newCall(new okhttp3.Request.Builder().url("https://chat-server.example/mobile_app/reg.php?uid=carol&email=c&password=secret3&type=android").build()).execute().body().string();
        assertEquals("{\"ret\":\"1\"}", r);
    }
}
