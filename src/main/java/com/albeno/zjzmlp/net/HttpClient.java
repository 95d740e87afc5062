package com.albeno.zjzmlp.net;

import android.text.TextUtils;

import com.albeno.zjzmlp.vm.UserInfoModel;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The app's one OkHttp client and the request builders its callers use. Builders named Auth, and
 * the GET, PUT and DELETE builders, carry the signed-in user's token.
 */
public class HttpClient {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * When this system property holds a base URL (e.g. "http://127.0.0.1:8080"), every request is
     * sent to its scheme, host and port instead, keeping path and query. Unset on a phone.
     */
    public static final String BACKEND_PROPERTY = "idphoto.backend";

    private static volatile HttpClient instance;

    private final OkHttpClient client;

    private HttpClient() {
        client = new OkHttpClient.Builder()
                .addInterceptor(new BackendInterceptor())
                .build();
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * A plain GET without the user's token, for outside services.
     */
    public Request createRequest(String url) {
        return new Request.Builder().url(url).get().build();
    }

    /**
     * A POST without the user's token.
     */
    public Request buildPost(String url, RequestBody body) {
        return new Request.Builder().url(url).post(body).build();
    }

    public Request buildAuthPost(String url, RequestBody body) {
        return authorized(new Request.Builder().url(url).post(body)).build();
    }

    public Request buildGet(String url) {
        return authorized(new Request.Builder().url(url).get()).build();
    }

    public Request buildPut(String url, RequestBody body) {
        return authorized(new Request.Builder().url(url).put(body)).build();
    }

    public Request buildDelete(String url) {
        return authorized(new Request.Builder().url(url).delete()).build();
    }

    /**
     * POSTs json without the user's token and hands the answer to callback on OkHttp's thread.
     */
    public void postJson(String url, JSONObject json, Callback callback) {
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
        client.newCall(buildPost(url, body)).enqueue(callback);
    }

    /**
     * GETs url with the user's token and hands the answer to callback on OkHttp's thread.
     */
    public void get(String url, Callback callback) {
        client.newCall(buildGet(url)).enqueue(callback);
    }

    /**
     * Adds "Authorization: token_type access_token" of the user held by UserInfoModel.
     */
    private Request.Builder authorized(Request.Builder builder) {
        return builder.header("Authorization",
                UserInfoModel.getInstance().getTokenType() + " " + UserInfoModel.getInstance().getAccessToken());
    }

    /**
     * Points every request at the backend named by BACKEND_PROPERTY, read on each request.
     */
    private static class BackendInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String backend = System.getProperty(BACKEND_PROPERTY);
            if (!TextUtils.isEmpty(backend)) {
                HttpUrl target = HttpUrl.parse(backend);
                if (target != null) {
                    HttpUrl url = request.url().newBuilder()
                            .scheme(target.scheme())
                            .host(target.host())
                            .port(target.port())
                            .build();
                    request = request.newBuilder().url(url).build();
                }
            }
            return chain.proceed(request);
        }
    }
}
