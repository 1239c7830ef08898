package com.obvotix.ble.stub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.*;
import java.net.Socket;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class BScratchRoboTest {
    @Test public void robo() throws Exception {
        System.out.println("loader " + DolpServer.class.getClassLoader() + " provider0 " + java.security.Security.getProviders()[0].getName());
        DolpServer.start();
        String r = com.zhy.http.okhttp.OkHttpUtils.get().url("https://app.example/mobile_app/reg.php?uid=carol&email=c&password=secret3&type=android").build().execute().body().string();
        assertEquals("{\"ret\":\"0\",\"desc\":\"The user id carol is taken\"}", r);
        DolpServer.reset();
        r = com.zhy.http.okhttp.OkHttpUtils.get().url("https://api.sample.example/mobile_app/reg.php?uid=carol&email=c&password=secret3&type=android").build().execute().body().string();
        assertEquals("{\"ret\":\"1\"}", r);
        Socket s = new Socket("chat-server.example", 6780);
        PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream()), true);
        w.println("{\"cmd\":\"login\",\"uid\":\"carol\",\"ps\":\"secret3\"}\r\n");
        assertEquals("{\"cmd\":\"login\",\"res\":\"1\"}", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
        s.close();
    }
}
