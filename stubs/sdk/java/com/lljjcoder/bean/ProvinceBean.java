// Stand-in for com.lljjcoder.bean.ProvinceBean of the lljjcoder city picker (citypickerview), which
// no registry serves.
package com.lljjcoder.bean;

import java.util.ArrayList;

/**
 * A province, with its cities.
 */
public class ProvinceBean {
    private String name;
    private ArrayList<CityBean> cityList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<CityBean> getCityList() {
        return cityList;
    }
}
