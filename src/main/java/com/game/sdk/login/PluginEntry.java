/*
 * Plain mutable holder for one entry of ug_plugins.json: its params, class name, type, name and
 * the plugin instance created from the class. Setters only store references and getters return
 * them unchanged, with no synchronization, so every value is null until PluginLoader sets it.
 */
package com.game.sdk.login;

import com.game.sdk.data.UParams;

/**
 * 插件配置项。
 */
public class PluginEntry {

    private UParams params;
    private String className;
    private String type;
    private String name;

    private ParamsListener instance;

    public String getClassName() {
        return className;
    }

    public void setParams(UParams params) {
        this.params = params;
    }

    public void setInstance(ParamsListener instance) {
        this.instance = instance;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UParams getParams() {
        return params;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ParamsListener getInstance() {
        return instance;
    }

    public String getType() {
        return type;
    }
}
