/*
 * Holds one shared list of ExpressInfo entries that is set from elsewhere.
 */
package com.albeno.zjzmlp.manager;

import com.albeno.zjzmlp.model.ExpressInfo;

import java.util.ArrayList;
import java.util.List;

public class ExpressManager {


    private ExpressManager(){}

    private static volatile ExpressManager instance;

    public static ExpressManager getInstance(){
        if(instance == null){
            synchronized (ExpressManager.class){
                if(instance == null){
                    instance = new ExpressManager();
                }
            }
        }
        return instance;
    }

    private List<ExpressInfo> expressInfos = new ArrayList<>();

    public void setExpressInfos(List<ExpressInfo> expressInfos){
        // Null or empty input is ignored, so this call can replace the list but never empty it.
        if(expressInfos != null && expressInfos.size() > 0){
            this.expressInfos.clear();
            this.expressInfos.addAll(expressInfos);
        }
    }

    public List<ExpressInfo> getExpressInfos(){
        // Returns the internal list itself, so changes made by callers alter the stored entries.
        return expressInfos;
    }

}
