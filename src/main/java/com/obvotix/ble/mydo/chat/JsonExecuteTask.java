/*
 * Task that builds a JSON string from its "Count" and "Url" parameters and then blocks for one
 * second. When either parameter is absent, it sets status -1 and returns at once.
 */
package com.obvotix.ble.mydo.chat;

/**
 * 获取json数据的具体任务
 */
public class JsonExecuteTask extends ExecuteTask {

    public JsonExecuteTask() {

    }

    @Override
    /**
     * 模拟从某处获取图片的url，根据count和url生成json数据返回
     * */
    public ExecuteTask doTask() {

        if (getTaskParam() != null
                && getTaskParam().get("Count") != null
                && getTaskParam().get("Url") != null) {

            String url = getTaskParam().get("Url").toString();

            // Values are concatenated as they are; for Count 3 and Url a.png the result is
            // {"status":0,"count":3,"url":"a.png"}.
            setJson("{\"status\":0,\"count\":"
                    + getTaskParam().get("Count").toString()
                    + ",\"url\":\""
                    + url + "\"}");

            //延时1秒模拟耗时
            try {
                Thread.sleep(1000l);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return this;
        } else {
            setStatus(-1);
        }

        return this;
    }

}
