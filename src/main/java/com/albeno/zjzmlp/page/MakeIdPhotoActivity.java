/*
 * Shows a finished ID photo as a watermarked preview and a print version, and offers one or two
 * products to buy. The make result, the chosen photo and the photo format come from intent extras,
 * which are read before the views and products are set up because both use them. Products come
 * from ZygoteVM: the first goes to the save entrance, and the second goes to the print entrance
 * only when at least two exist and the result has a print version. Saving opens a PayPopWindow
 * with a copy of the shared PayOrderInfo, while printing passes the shared object to
 * ConfirmOrderActivity.
 */
package com.albeno.zjzmlp.page;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.model.IDPhoto;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.model.IDPhotoMakeResult;
import com.albeno.zjzmlp.model.IDPhotoProduct;
import com.albeno.zjzmlp.model.PayOrderInfo;
import com.albeno.zjzmlp.ui.GetPhotoEntranceView;
import com.albeno.zjzmlp.ui.TitleView;
import com.albeno.zjzmlp.vm.ZygoteVM;

import java.util.List;

/**
 * 证件照制作完成后的展示与购买入口
 * 入参：制作结果、选中的证件照、证件规格
 */
public class MakeIdPhotoActivity extends BaseActivity {

    private TitleView titleView;

    private ImageView withWaterMarkView;
    private ImageView printVersionView;

    private GetPhotoEntranceView saveEntranceView;
    private GetPhotoEntranceView printEntranceView;

    /**
     * Created in loadProducts with the picture id, the photo index and a quantity of 1; each
     * entrance sets productId just before it is used.
     */
    private PayOrderInfo payOrderInfo;

    private IDPhotoItem photoFormat;

    private IDPhoto selectedPhoto;

    private IDPhotoMakeResult makeResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_id_photo);
        requestStoragePermission();

        // The extras must be read before initViews and loadProducts, because both dereference
        // selectedPhoto and makeResult.
        readIntentExtras();
        initViews();
        loadProducts();
    }

    private void readIntentExtras() {
        // These keys must match the ones the launching page puts into the intent.
        makeResult = getIntent().getParcelableExtra("KEY_MAKE_RESULT");
        selectedPhoto = getIntent().getParcelableExtra("KEY_SELECTED_ID_PHOTO");
        Logger.log("MakeIdPhotoActivity_", makeResult.toString());

        photoFormat = getIntent().getParcelableExtra("KEY_PHOTO_FORMAT");
    }

    private void initViews() {
        withWaterMarkView = findViewById(R.id.igv_id_photo_with_water_marker);
        printVersionView = findViewById(R.id.igv_id_photo_with_print_version);

        saveEntranceView = findViewById(R.id.view_get_photo_entrance_view_1);
        printEntranceView = findViewById(R.id.view_get_photo_entrance_view_2);
        saveEntranceView.setDefaultIcon(R.mipmap.ic_save_id_photo);
        printEntranceView.setDefaultIcon(R.mipmap.ic_print);

        // The preview loads url, while the print view loads url_print.
        Glide.with(this).load(selectedPhoto.url).into(withWaterMarkView);
        Glide.with(this).load(selectedPhoto.url_print).into(printVersionView);

        titleView = findViewById(R.id.titleView);
        titleView.setTitle("");
    }

    private void loadProducts() {
        List<IDPhotoProduct> products = ZygoteVM.getInstance().getProducts();
        if (products != null && products.size() != 0) {
            // Worked example: with products [A, B] and hasPrintVersion false, only A appears on
            // the save entrance and the print entrance is hidden. With [A, B] and true, A goes to
            // save and B to print. Any products beyond the second are never shown.
            if (products.size() == 1 || !makeResult.hasPrintVersion) {
                saveEntranceView.setProductInfo(products.get(0));
                printEntranceView.setVisibility(View.GONE);
            } else {
                saveEntranceView.setProductInfo(products.get(0));

                printEntranceView.setProductInfo(products.get(1));
            }
            saveEntranceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storage permission is requested again on each save tap, and the order step
                    // below still runs whether or not it is granted.
                    requestStoragePermission();
                    IDPhotoProduct selectedProduct = saveEntranceView.getProductInfo();
                    // An order is placed only when the entrance holds a product.
                    if (selectedProduct != null) {
                        placeOrder(selectedProduct.id);
                    }
                }
            });
            printEntranceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IDPhotoProduct selectedProduct = printEntranceView.getProductInfo();
                    // Writes the productId into the shared payOrderInfo itself, not into a copy.
                    payOrderInfo.productId = selectedProduct.id;
                    ConfirmOrderActivity.start(MakeIdPhotoActivity.this, selectedProduct, photoFormat, selectedPhoto.url, payOrderInfo);
                }
            });

            // Built after the listeners are attached; the listeners read it only when tapped, so
            // it exists by then.
            payOrderInfo = new PayOrderInfo();
            payOrderInfo.picId = makeResult.picId;
            payOrderInfo.index = selectedPhoto.index;
            payOrderInfo.quantity = 1;
        } else {
            ToastUtil.show("暂无可用服务！");
        }
    }

    private void requestStoragePermission() {
        int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is matched in onRequestPermissionsResult.
            android.support.v4.app.ActivityCompat.requestPermissions(MakeIdPhotoActivity.this, new String[]{}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Re-checks the permission instead of reading grantResults, and warns by toast if it
            // is still denied.
            int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.show("没有SD卡存储权限会导致图片无法存储到手机！");
                return;
            }
        }
    }

    /**
     * Sets productId on the shared order, then gives the popup the result of PayOrderInfo.copy
     * rather than the shared instance.
     */
    private void placeOrder(String productId) {
        payOrderInfo.productId = productId;
        final PayOrderInfo copy = PayOrderInfo.copy(payOrderInfo);
        PayPopWindow payPopWindow = new PayPopWindow(MakeIdPhotoActivity.this);
        payPopWindow.setPayOrder(copy);
        // 显示窗口
        payPopWindow.getPopupWindow().setAnimationStyle(R.style.anim_pop_bottombar);
        payPopWindow.getPopupWindow().setTouchable(true);
        // Shows the popup as a drop-down anchored under the save entrance with no offset, using
        // the bottom-bar animation style.
        payPopWindow.getPopupWindow().showAsDropDown(saveEntranceView, 0, 0);
    }
}
