/*
 * Creates test data through the app's own API classes. call() wraps a callback-based request and
 * returns the answer body as JSON, and address() and make() are built on it. picture() waits for
 * an image view to be filled. make uploads a generated picture, creates an order, optionally marks
 * it paid on the server, reloads OrderManager and returns the OrderInfo from its list, so callers
 * get the object the app itself holds.
 */
package com.albeno.zjzmlp.page;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.model.PayOrderInfo;
import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.vm.OrderApi;
import com.albeno.zjzmlp.vm.PhotoApi;
import com.albeno.zjzmlp.vm.UserApi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/** Orders and addresses made on the backend stand-in through the app's own API classes (the picture plays the camera's shot). */
final class Orders {
    /** Sends a request through one of the app's API classes and gives its JSON answer. */
    static JSONObject call(Consumer<Callback> request) throws Exception {
        // The body is handed over through an AtomicReference because the callback may run on
        // another thread.
        AtomicReference<String> body = new AtomicReference<>();
        request.accept(new Callback() {
            // Failures are ignored, and the body then stays null.
            public void onFailure(Call c, IOException e) {}
            public void onResponse(Call c, Response r) throws IOException { body.set(r.body().string()); }
        });
        // Settle lets the response arrive before the body is read.
        AppTestRunner.settle();
        return new JSONObject(body.get());
    }

    /** Adds an address for the logged-in user through UserApi and gives its id. */
    static String address(String name) throws Exception {
        UserAddress a = new UserAddress();
        a.name = name;
        a.tel = "13800000000";
        a.province = "广东省";
        a.city = "深圳市";
        a.area = "南山区";
        a.street = "科技园1号";
        // Returns the server's address_id as a String; make parses it to an int.
        return call(cb -> UserApi.getInstance().addAddress(a, cb)).getString("address_id");
    }

    /** The picture Glide puts in the view (it loads on its own threads), or null after a few seconds. */
    static Drawable picture(ImageView view) throws InterruptedException {
        // Up to 60 rounds of a 50 ms sleep plus settle, about three seconds. After that, whatever
        // the view holds is returned, possibly null.
        for (int i = 0; i < 60 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            AppTestRunner.settle();
        }
        return view.getDrawable();
    }

    /** An order of two (print: to addressId by express 2), paid when asked; OrderManager then reloads. */
    static OrderInfo make(String productId, String addressId, boolean paid) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 300x400 RGB image, encoded as JPEG and then Base64, serves as the uploaded
        // picture.
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String pic = Base64.getEncoder().encodeToString(jpeg.toByteArray());
        PayOrderInfo pay = new PayOrderInfo();
        pay.picId = call(cb -> PhotoApi.getInstance().uploadPhoto(pic, "1", cb)).getString("pic_id");
        pay.productId = productId;
        pay.quantity = 2;
        pay.payType = PayOrderInfo.PAY_TYPE_ALI;
        // Without an addressId, no express or address is set on the order.
        if (addressId != null) {
            pay.expressId = "2";
            pay.addressId = Integer.parseInt(addressId);
        }
        String id = call(cb -> OrderApi.getInstance().createOrder(pay, cb)).getString("order_id");
        // The order is marked paid before the refresh, so the listed order already carries the
        // paid state.
        if (paid) AppTestRunner.server.markPaid(id);
        OrderManager.getInstance().refreshOrders();
        AppTestRunner.settle();
        // Searches the reloaded list by order_id; an order missing after the reload fails the test
        // with its id.
        for (OrderInfo o : OrderManager.getInstance().getOrders()) if (o.order_id.equals(id)) return o;
        throw new AssertionError("order " + id + " not listed");
    }
}
