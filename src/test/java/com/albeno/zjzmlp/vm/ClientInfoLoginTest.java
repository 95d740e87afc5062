/*
 * Checks start-up against AppTestRunner's test server: ZygoteVM's client info and products, the
 * express infos and the update state, plus a stored phone login that /api/user accepts. A process
 * restart is imitated by nulling the singletons' instance fields and rerunning the application's
 * onCreate. The login must come back from KeyValueStore, while client info and a newly published
 * release are fetched again. The second test points HttpClient's backend at a local server that
 * answers 503 and checks that the earlier client info survives.
 */
package com.albeno.zjzmlp.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.login.UserInfo;
import com.albeno.zjzmlp.manager.ExpressManager;
import com.albeno.zjzmlp.manager.UpdateManager;
import com.albeno.zjzmlp.net.HttpClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Client info from /api/phone at start, the fast login, and the login kept over a restart. */
@RunWith(AppTestRunner.class)
public class ClientInfoLoginTest {
    /**
     * Nulls the static field named instance, so the class's singleton is built anew on next use,
     * as in a fresh process.
     */
    private static void clear(Class<?> c) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void startKeepsClientInfoAndLoginSurvivesRestart() throws Exception {
        AppTestRunner.settle();
        ZygoteVM zygote = ZygoteVM.getInstance();
        assertTrue(zygote.checkClientInfo(false));
        int firstClientId = zygote.getClientInfo().clientId;
        assertEquals("19.90", zygote.findProductById("print").price);
        assertEquals(2, ExpressManager.getInstance().getExpressInfos().size());
        assertFalse(UpdateManager.getInstance().hasUpdate());

        UserInfo stored = UserInfo.fromJson(KeyValueStore.getInstance().getString("KEY_USER_INFO"));
        assertEquals("phone", stored.loginType);
        assertTrue(UserInfoModel.getInstance().isLoggedIn());
        String url = AppTestRunner.server.baseUrl() + "/api/user";
        // try-with-resources closes the response, handing its connection back to OkHttp's pool.
        try (Response user = HttpClient.getInstance().getClient()
                .newCall(HttpClient.getInstance().buildGet(url)).execute()) {
            assertEquals(200, user.code());
        }

        // A restart of the process: new ZygoteVM and UserInfoModel, the store kept.
        AppTestRunner.server.publishRelease(99, "修复问题", 1);
        clear(ZygoteVM.class);
        clear(UserInfoModel.class);
        // Cleared too, or the first instance, which found no update, would answer the checks
        // below.
        clear(UpdateManager.class);
        IDPhotoApp.instance.onCreate();
        // Checked before settle: the login is back from the store right after onCreate, without
        // waiting for the server.
        assertTrue(UserInfoModel.getInstance().isLoggedIn());
        AppTestRunner.settle();

        // A different client id shows the info was fetched again, not carried over.
        assertNotEquals(firstClientId, ZygoteVM.getInstance().getClientInfo().clientId);
        assertEquals(stored.accessToken, UserInfoModel.getInstance().getAccessToken());
        assertEquals(stored.toString(), KeyValueStore.getInstance().getString("KEY_USER_INFO"));
        assertTrue(UpdateManager.getInstance().isForceUpdate());
        assertEquals("修复问题", UpdateManager.getInstance().getUpdateInfo().updateInfo);
        assertTrue(UpdateManager.getInstance().getUpdateInfo().apkUrl.endsWith(".apk"));
    }

    @Test
    public void errorAnswerKeepsTheClientInfo() throws Exception {
        AppTestRunner.settle();
        int clientId = ZygoteVM.getInstance().getClientInfo().clientId;
        String backend = System.getProperty(HttpClient.BACKEND_PROPERTY);
        // Port 0 lets the system pick a free port.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            byte[] body = "{\"message\":\"服务维护中\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        down.start();
        System.setProperty(HttpClient.BACKEND_PROPERTY, "http://127.0.0.1:" + down.getAddress().getPort());
        ZygoteVM.getInstance().requestClientInfo();
        AppTestRunner.settle();
        System.setProperty(HttpClient.BACKEND_PROPERTY, backend);
        down.stop(0);
        // After the 503 answer, the earlier info is still valid and has the same client id.
        assertTrue(ZygoteVM.getInstance().checkClientInfo(false));
        assertEquals(clientId, ZygoteVM.getInstance().getClientInfo().clientId);
    }
}
