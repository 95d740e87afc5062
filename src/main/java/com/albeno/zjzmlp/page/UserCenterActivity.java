/*
 * Shows the user's avatar and display name above a menu of account actions. initViews binds the
 * title, avatar and name views, builds the menu rows, and then observes UserInfoModel's user-info
 * LiveData so the header refreshes whenever the user data changes while the activity is started.
 * Each menu row is a HorizontalItemView made by addItem and appended in call order, so the order
 * of calls in initMenuItems is the order on screen. Tapping the avatar opens the login screen only
 * when no user is logged in.
 */
package com.albeno.zjzmlp.page;

import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.dialog.LogoutDialog;
import com.albeno.zjzmlp.dialog.ShareDialog;
import com.albeno.zjzmlp.dialog.UpdateDialog;
import com.albeno.zjzmlp.login.QQLoginManager;
import com.albeno.zjzmlp.login.UserInfo;
import com.albeno.zjzmlp.manager.UpdateManager;
import com.albeno.zjzmlp.ui.HorizontalItemListView;
import com.albeno.zjzmlp.ui.HorizontalItemView;
import com.albeno.zjzmlp.ui.TitleView;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.vm.UserInfoModel;

public class UserCenterActivity extends BaseActivity {
    private TitleView titleView;
    private ImageView avatarView;
    private HorizontalItemListView itemListView;
    private TextView nickNameView;

    /**
     * Rows are built in code rather than declared in the layout; itemListView must already be
     * bound, which is why initViews looks it up before calling initMenuItems.
     */
    private void addItem(@StringRes int title, View.OnClickListener listener) {
        HorizontalItemView itemView = new HorizontalItemView(this);
        itemView.setItemText(title);
        itemView.setOnClickListener(listener);
        itemListView.addItem(itemView);
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.showBackButton();
        titleView.setTitle(R.string.user_center);

        avatarView = findViewById(R.id.img_head_portrait);
        avatarView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // When a user is logged in, the avatar tap does nothing.
                if(!UserInfoModel.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(UserCenterActivity.this, CommonLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        itemListView = findViewById(R.id.horizontal_item_list_view);
        nickNameView = findViewById(R.id.txv_nick_name);

        initMenuItems();

        // Observing with this activity as owner ties the observer to its lifecycle, so it is
        // removed on destroy and gets updates only while started; LiveData also delivers the
        // current value, if one is set, when the activity starts.
        UserInfoModel.getInstance().getUserInfoLiveData().observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo userInfo) {
                String iconUrl = userInfo.avatarUrl;
                String nickName = userInfo.nickname;

                // Fall back to the user name when no nickname is set
                if(TextUtils.isEmpty(nickName)) {
                    // Example: an empty nickname with a set username shows the username; if both
                    // are empty, the name view falls back to the not_login string below.
                    nickName = userInfo.username;
                }
                if (!TextUtils.isEmpty(iconUrl)) {
                    Logger.d("MineFragment_","iconUrl=" + iconUrl);
                    // Glide loads the URL asynchronously, crops the image to a circle and ties the
                    // request to this activity's lifecycle.
                    com.bumptech.glide.Glide.with(UserCenterActivity.this).load(iconUrl).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(avatarView);
                } else {
                    // Setting the default image replaces any earlier avatar when the new user info
                    // has no URL.
                    avatarView.setImageResource(R.mipmap.ic_user_icon_default_big);
                }

                if(!TextUtils.isEmpty(nickName)) {
                    nickNameView.setText(nickName);
                } else {
                    nickNameView.setText(R.string.not_login);
                }
            }
        });
    }

    private void initMenuItems() {
        addItem(R.string.my_order, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserCenterActivity.this, OrderListActivity.class);
                startActivity(intent);
            }
        });
        addItem(R.string.invite_friends, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog dialog = new ShareDialog(UserCenterActivity.this);
                dialog.show();
            }
        });
        addItem(R.string.customer_service, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQLoginManager.getInstance().openQQChat();
            }
        });
        addItem(R.string.about_us, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserCenterActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });
        addItem(R.string.feedback, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserCenterActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        });
        addItem(R.string.check_update, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice depends on UpdateManager's state at the moment of the tap.
                if (UpdateManager.getInstance().hasUpdate()) {
                    UpdateDialog dialog = new UpdateDialog(UserCenterActivity.this);
                    dialog.show();
                } else {
                    ToastUtil.show("\u60a8\u5df2\u66f4\u65b0\u5230\u6700\u65b0\u7248");
                }
            }
        });
        addItem(R.string.logout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout happens only through the dialog's confirm listener, so the user must
                // confirm first.
                if(UserInfoModel.getInstance().isLoggedIn()) {
                    LogoutDialog dialog = new LogoutDialog(UserCenterActivity.this);
                    dialog.confirmListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserInfoModel.getInstance().logout();
                        }
                    };
                    dialog.show();
                } else {
                    ToastUtil.show("");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run after setContentView, because every findViewById in it needs the
        // inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        initViews();
    }
}
