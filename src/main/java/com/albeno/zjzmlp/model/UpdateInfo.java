/*
 * Holds update details (mode, text, APK URL and MD5) and renders them as Gson JSON in toString.
 */
package com.albeno.zjzmlp.model;

import com.google.gson.Gson;

public class UpdateInfo {

    public int updateMode; //IGNORE = 0, INFORM = 1, AUTO = 2; 2表示不管当前版本是多少，都要安装强制安装
    public String updateInfo;
    public String apkUrl;
    public String apkMd5;

    public UpdateInfo() {
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
