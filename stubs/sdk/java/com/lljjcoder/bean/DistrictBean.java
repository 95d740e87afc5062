// Stand-in for com.lljjcoder.bean.DistrictBean of the lljjcoder city picker (citypickerview), which
// no registry serves.
package com.lljjcoder.bean;

/**
 * A district (county) of a city.
 */
public class DistrictBean {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
