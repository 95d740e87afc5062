/*
 * Holds client identification values and renders them as Gson JSON in toString.
 */
package com.albeno.zjzmlp.model;

import com.google.gson.Gson;

public class ClientInfo {

    public int clientId;
    public String clientSecret;
    public String phoneId;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
