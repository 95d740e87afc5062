package com.albeno.zjzmlp.model;

/**
 * No constructor or toString override. Fields hold their Java defaults until set.
 */
public class VerifyCodeResponse {

    public int ret;//0表示成功 1表示系统错误
    public String message;
    public String errorMsg;// 详细的错误信息，开发模式用
    public int wait;// 等待时间，仅在系统错误时才有效
}
