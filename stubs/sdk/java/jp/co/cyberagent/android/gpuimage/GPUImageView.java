// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageView of GPUImage for Android 2.1.0, which
// renders with OpenGL ES 2.0, which this host lacks.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * GPUImage's view. Without OpenGL ES no filter can run: the view shows the image it is given,
 * keeps the filter it is given, and a capture gives the shown image.
 */
public class GPUImageView extends FrameLayout {

    private final ImageView imageView;
    private Bitmap image;
    private GPUImageFilter filter;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setFilter(GPUImageFilter filter) {
        // Only kept for getFilter here; GPUImage's own view hands the filter to its renderer and
        // redraws with it.
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    /**
     * @return a copy of the shown image, or null when none was set.
     */
    public Bitmap capture() throws InterruptedException {
        if (image == null) {
            return null;
        }
        return image.copy(Bitmap.Config.ARGB_8888, false);
    }
}
