/*
 * Lists every photo format from PhotoFormatViewModel, with a search box that filters the list by
 * title or size text, and forwards the selected format to the next step. The KEY_FROM_GALLERY
 * extra decides the target page: PicPreviewActivity for a gallery image, TakePhotoActivity
 * otherwise, each receiving the format as KEY_PHOTO_FORMAT. initViews must run before loadSizes,
 * because loadSizes attaches the adapter to the RecyclerView that initViews looks up.
 */
package com.albeno.zjzmlp.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.adapter.SizeAdapter;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.vm.PhotoFormatViewModel;

import java.util.ArrayList;
import java.util.List;

public class MoreSizeActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private TextView notFoundView;
    private SizeAdapter sizeAdapter;
    private EditText searchEdit;
    private TextView nextStepButton;

    /**
     * Full list of formats; filtering builds new lists from it and never changes it.
     */
    private List<IDPhotoItem> allSizes;

    private boolean fromGallery = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_size);

        fromGallery = getIntent().getBooleanExtra("KEY_FROM_GALLERY", false);

        initViews();
        loadSizes();
    }

    /**
     * Empty input or the literal text "null" returns allSizes itself. Any other input builds a new
     * list of the items whose title contains the text or, failing that, whose size contains it, so
     * each item is added at most once. Matching uses String.contains and is case-sensitive.
     * Example: "35" keeps an item with size "35x45" even if its title lacks "35".
     */
    private List<IDPhotoItem> filterSizes(String filterStr) {
        List<IDPhotoItem> out = null;
        if (!TextUtils.isEmpty(filterStr) && !"null".equals(filterStr)) {
            out = new ArrayList<>();

            for (IDPhotoItem item : allSizes) {
                if (!TextUtils.isEmpty(item.title) && item.title.contains(filterStr)) {
                    out.add(item);
                } else if (!TextUtils.isEmpty(item.size) && item.size.contains(filterStr)) {
                    out.add(item);
                }
            }
        } else {
            out = allSizes;
        }
        return out;
    }

    private void loadSizes() {
        allSizes = new ArrayList<>();
        sizeAdapter = new SizeAdapter(this);
        recyclerView.setAdapter(sizeAdapter);
        allSizes.addAll(PhotoFormatViewModel.getInstance().getFormats());
        sizeAdapter.setItems(allSizes);

        // The preselected index defaults to 0 and refers to the unfiltered list set just above.
        int selectedPos = getIntent().getIntExtra("KEY_SELECTED_POS", 0);
        sizeAdapter.setSelectedPosition(selectedPos);
    }

    private void initViews() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        notFoundView = findViewById(R.id.txv_size_not_found);

        searchEdit = findViewById(R.id.edt_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole text from the EditText rather than from s; appending "" turns
                // the Editable into a String.
                String filterStr = searchEdit.getText() + "";
                List<IDPhotoItem> filteredSizes = filterSizes(filterStr);
                // The adapter is created in loadSizes, after this watcher is attached, so it is
                // checked for null.
                if (sizeAdapter != null) {
                    sizeAdapter.setItems(filteredSizes);
                }

                // Zero matches show the not-found text and hide the list; INVISIBLE keeps the
                // list's space in the layout.
                if (filteredSizes.size() == 0) {
                    showNotFound();
                } else {
                    showResults();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nextStepButton = findViewById(R.id.txv_next_step);
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextStep();
            }
        });
    }

    private void showNotFound() {
        notFoundView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
    }

    private void showResults() {
        notFoundView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void goNextStep() {
        if (fromGallery) {
            Intent intent = new Intent(MoreSizeActivity.this, PicPreviewActivity.class);
            // Whatever item the adapter reports as selected is passed on, even if it is filtered
            // out of the visible list.
            intent.putExtra("KEY_PHOTO_FORMAT", sizeAdapter.getSelectedItem());
            startActivity(intent);
        } else {
            Intent intent = new Intent(MoreSizeActivity.this, TakePhotoActivity.class);
            intent.putExtra("KEY_PHOTO_FORMAT", sizeAdapter.getSelectedItem());
            startActivity(intent);
        }
    }
}
