/*
 * Shows up to nine ID-photo formats in a three-column grid and passes the chosen one on to the
 * next screen. onCreate reads the gallery flag and wires the title bar and the two "more sizes"
 * entry points in initViews. initData then fills selectedItems from PhotoFormatViewModel, either
 * at once when formats are already cached or on the first LiveData delivery. The adapter is
 * created only after the list is filled, so openMoreSize and goToNextStep treat a null adapter as
 * not ready yet. The gallery flag decides whether next step opens the picture preview or the
 * camera, and it is forwarded to the more-sizes screen.
 */
package com.albeno.zjzmlp.page;

import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.adapter.PhotoItemAdapter;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.ui.TitleView;
import com.albeno.zjzmlp.vm.PhotoFormatViewModel;

import java.util.ArrayList;
import java.util.List;

public class SizeSelectActivity extends BaseActivity {
    private TitleView  titleView;
    private View       searchLayout;
    private RecyclerView recyclerView;

    private PhotoItemAdapter adapter;
    private TextView         moreSizeText;
    /**
     * Backing list handed to the adapter; it is filled once and capped at nine entries by
     * addItems.
     */
    private List<IDPhotoItem>  selectedItems = new ArrayList<>();
    /**
     * Read from the launching intent in onCreate; it picks the target screen in goToNextStep and
     * is forwarded to the more-sizes screen.
     */
    private boolean            fromGallery   = false;

    /**
     * Appends at most the first nine formats: a list of 14 adds indices 0 to 8, and a list of 5
     * adds all five. It appends rather than replaces, so callers must not run it twice on a filled
     * list.
     */
    private void addItems(List<IDPhotoItem> items) {
        if (items.size() <= 9) {
            selectedItems.addAll(items);
        } else {
            selectedItems.addAll(items.subList(0, 9));
        }
    }

    private void initData() {
        List<IDPhotoItem> items = PhotoFormatViewModel.getInstance()
                                                      .getFormats();
        // An empty cached list means the formats have not loaded yet, so the code waits on the
        // LiveData; otherwise it builds the grid straight away.
        if (items.size() == 0) {
            PhotoFormatViewModel.getInstance()
                                .getFormatsLiveData()
                                .observe(this, new Observer<List<IDPhotoItem>>() {
                    @Override
                    public void onChanged(List<IDPhotoItem> items) {
                        // The observer stays registered for the activity's lifetime, so emissions
                        // after the list is filled are ignored and the adapter is not rebuilt; an
                        // empty emission leaves the list empty, so the next one is still taken.
                        if (selectedItems.size() == 0) {
                            addItems(items);
                            adapter = new PhotoItemAdapter(
                                    SizeSelectActivity.this, selectedItems);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                });
        } else {
            addItems(items);
            adapter = new PhotoItemAdapter(this, selectedItems);
            recyclerView.setAdapter(adapter);
        }

        // The layout manager is set whichever branch ran, so the grid is ready even when the
        // adapter is attached later from the observer.
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(R.string.select_size);
        titleView.setLeftText(R.string.next_step);
        titleView.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNextStep();
            }
        });
        searchLayout = findViewById(R.id.rl_search);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreSize();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        moreSizeText = findViewById(R.id.txv_more_size);
        moreSizeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreSize();
            }
        });
    }

    private void openMoreSize() {
        // Until the formats arrive there is no adapter, and a tap here or on next step does nothing.
        if (adapter == null)
            return;
        Intent intent = new Intent(SizeSelectActivity.this,
                MoreSizeActivity.class);
        // Passes the adapter's current selection along with the gallery flag.
        intent.putExtra("KEY_SELECTED_POS",
                adapter.getSelectedPosition());
        intent.putExtra("KEY_FROM_GALLERY", fromGallery);
        startActivity(intent);
    }

    /**
     * Both branches send the adapter's selected item under KEY_PHOTO_FORMAT; only the target
     * screen differs, chosen by fromGallery.
     */
    private void goToNextStep() {
        if (adapter == null)
            return;
        if (fromGallery) {
            Intent intent = new Intent(SizeSelectActivity.this,
                    PicPreviewActivity.class);
            intent.putExtra("KEY_PHOTO_FORMAT",
                    adapter.getSelectedItem());
            startActivity(intent);
        } else {
            Intent intent = new Intent(SizeSelectActivity.this,
                    TakePhotoActivity.class);
            intent.putExtra("KEY_PHOTO_FORMAT",
                    adapter.getSelectedItem());
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_select);
        // Defaults to false, so a launch without the extra takes the camera path in goToNextStep.
        fromGallery = getIntent().getBooleanExtra("KEY_FROM_GALLERY",
                false);
        // initViews must run first, because initData uses recyclerView, which is only looked up
        // there.
        initViews();
        initData();
    }


}
