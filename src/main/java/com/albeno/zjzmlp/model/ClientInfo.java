package com.albeno.zjzmlp.model;

import com.b.a.f;

/**
 * Unlike most models in this package, it is not Parcelable.
 */
public class ClientInfo {

    public int clientId;
    public String clientSecret;
    public String phoneId;

    @Override
    public String toString() {
        f gson = new f();
        String str = gson.a(this);
        return str;
    }
}
