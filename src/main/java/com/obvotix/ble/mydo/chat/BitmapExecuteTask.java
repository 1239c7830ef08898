/*
 * Task whose doTask blocks the calling thread for one second and then returns the same instance.
 */
package com.obvotix.ble.mydo.chat;

import android.graphics.Bitmap;

/**
 * 获取bitmap数据的具体任务
 */
public class BitmapExecuteTask extends ExecuteTask {

    public Bitmap bitmap;

    public BitmapExecuteTask() {

    }

    @Override
    public ExecuteTask doTask() {

        //延时1秒模拟耗时
        try {
            // An interruption is caught and printed, so the method still returns this.
            Thread.sleep(1000l);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

}
