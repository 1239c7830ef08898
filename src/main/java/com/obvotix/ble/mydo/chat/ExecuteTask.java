/*
 * Abstract task whose subclasses implement doTask and return a task; the parameter map is shared
 * and mutable through its getter, and status stays 0 until set.
 */
package com.obvotix.ble.mydo.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务基类：参数放在taskParam里，doTask执行后结果在json/status里
 */
public abstract class ExecuteTask {

    private Map<String, Object> taskParam = new HashMap<String, Object>();

    private String json;

    private int status;

    public abstract ExecuteTask doTask();

    public Map<String, Object> getTaskParam() {
        return taskParam;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
