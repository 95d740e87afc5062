// Stand-in for com.lljjcoder.bean.CityBean of the lljjcoder city picker (citypickerview), which no
// registry serves.
package com.lljjcoder.bean;

import java.util.ArrayList;

/**
 * A city of a province, with its districts.
 */
public class CityBean {
    private String name;
    private ArrayList<DistrictBean> cityList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<DistrictBean> getCityList() {
        return cityList;
    }
}
