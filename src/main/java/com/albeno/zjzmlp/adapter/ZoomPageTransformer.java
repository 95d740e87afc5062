/*
 * Shrinks ViewPager pages as they move away from the centre: a page at offset 0 is drawn at full
 * size, one a whole page away or further at 0.65, with a small horizontal shift toward the centre.
 */
package com.albeno.zjzmlp.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomPageTransformer implements ViewPager.PageTransformer {
    //缩放比率
    private float maxScale = 1f;
    private float minScale = 0.65f;
    //透明度
    private float minAlpha = 1f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1) {
            view.setScaleX(minScale);
            view.setScaleY(minScale);
        } else if (position <= 1) { // [-1,1]

            //position绝对值的大小可以知道当前View就在动画的百分之几
            float scaleFactor = minScale + (1 - Math.abs(position)) * (maxScale - minScale);
            // With minAlpha and maxScale both 1 this factor is always 1, so the pages stay opaque.
            float alphaFactor = minAlpha + (1 - Math.abs(position)) * (maxScale - minAlpha);
            if (position > 0) {
                // Example: position 0.5 gives scale 0.65 + 0.5 × 0.35 = 0.825 and a shift of −1.65
                // pixels.
                view.setTranslationX(-scaleFactor*2);
            } else if (position < 0) {
                view.setTranslationX(scaleFactor*2);
            }
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            view.setAlpha(alphaFactor);
        } else {
            view.setScaleX(minScale);
            view.setScaleY(minScale);
            view.setAlpha(minAlpha);
        }
    }


}
