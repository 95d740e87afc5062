// Stand-in for com.lljjcoder.style.cityjd.JDCityPicker of the lljjcoder city picker
// (citypickerview), which no registry serves.
package com.lljjcoder.style.cityjd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A province / city / district picker over the small region list in region_data.json (next to
 * this class on the class path). It shows one list dialog per level; picking a district calls
 * onSelected(province, city, district), and cancelling a dialog calls onCancel.
 */
public class JDCityPicker {

    private Context context;
    private OnCityItemClickListener listener;
    private List<ProvinceBean> provinces;

    public void init(Context context) {
        this.context = context;
        provinces = loadRegions();
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void showCityPicker() {
        String[] names = new String[provinces.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = provinces.get(i).getName();
        }
        showLevel("选择省份", names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCities(provinces.get(which));
            }
        });
    }

    private void showCities(final ProvinceBean province) {
        final List<CityBean> cities = province.getCityList();
        String[] names = new String[cities.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cities.get(i).getName();
        }
        showLevel(province.getName(), names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDistricts(province, cities.get(which));
            }
        });
    }

    private void showDistricts(final ProvinceBean province, final CityBean city) {
        final List<DistrictBean> districts = city.getCityList();
        String[] names = new String[districts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = districts.get(i).getName();
        }
        showLevel(province.getName() + " " + city.getName(), names,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelected(province, city, districts.get(which));
                        }
                    }
                });
    }

    private void showLevel(String title, String[] names, DialogInterface.OnClickListener onPick) {
        // Each level gets its own AlertDialog here, whereas the library's JDCityPicker shows one
        // popup with a tab per level.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(names, onPick)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .show();
    }

    private static List<ProvinceBean> loadRegions() {
        List<ProvinceBean> provinces = new ArrayList<>();
        try {
            JSONArray provinceArray = new JSONObject(readData()).getJSONArray("provinces");
            for (int p = 0; p < provinceArray.length(); p++) {
                JSONObject provinceJson = provinceArray.getJSONObject(p);
                ProvinceBean province = new ProvinceBean();
                province.setName(provinceJson.getString("name"));
                JSONArray cityArray = provinceJson.getJSONArray("cityList");
                for (int c = 0; c < cityArray.length(); c++) {
                    JSONObject cityJson = cityArray.getJSONObject(c);
                    CityBean city = new CityBean();
                    city.setName(cityJson.getString("name"));
                    JSONArray districtArray = cityJson.getJSONArray("cityList");
                    for (int d = 0; d < districtArray.length(); d++) {
                        DistrictBean district = new DistrictBean();
                        district.setName(districtArray.getString(d));
                        city.getCityList().add(district);
                    }
                    province.getCityList().add(city);
                }
                provinces.add(province);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("region_data.json cannot be read", e);
        }
        return provinces;
    }

    private static String readData() throws IOException {
        InputStream in = JDCityPicker.class.getResourceAsStream("region_data.json");
        if (in == null) {
            throw new IOException("region_data.json is not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
