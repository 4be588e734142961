/*
 * Extends Fresco's SimpleDraweeView so that an XML ImageView-style src and scaleType become the
 * placeholder and the actual-image scale type, and wrap_content sides get a real size. During
 * construction, fixWrapContent records the src drawable's size for each wrap_content side.
 * setLayoutParams then substitutes those sizes while the view still measures under 2 pixels.
 * setImageURI builds a Fresco request resized to the layout or the screen width, and reports the
 * start and end of each load to ImageLoader's tracker. On success it resizes any still-unsized
 * wrap_content side to the decoded image. initFresco sets up the shared pipeline once, and
 * inflateHierarchy calls it if that has not happened yet.
 */
package org.velreren.basecore.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.velreren.basecore.debug.DebugConfig;
import org.velreren.basecore.imageloader.ImageLoader;
import org.velreren.pluginlibrary.utils.ResourcesToolForPlugin;

/**
 * 1: init the fresco with default config.
 * 2: support the view's dynamic wrap_content
 * 3: 根据view size控制图片返回大小，优化内存
 */
public class QiyiDraweeView extends SimpleDraweeView {
    private static final String TAG = "QiyiDraweeView";

    /**
     * Implemented by a hosting Context that wants to receive each animation that setImageURI
     * starts.
     */
    public interface IAnimatable {
        void collectAnimatables(Animatable animatable);
    }

    /**
     * layout_width|layout_height= "wrap_content"
     * 才对layout_width|layout_height进行修改
     * layoutParams(xml or java) resImageWidth|resImageHeight
     * getMeasuredWidth/getMeasuredHeight
     * getSuggestedMinimumWidth/getSuggestedMinimumHeight
     * setImageResource   BitmapDrawable   xml
     * setImageURI        BitmapDrawable   自己修改
     * setImageDrawable   drawable         自己修改
     */
    private int resourceImageWidth;
    /**
     * Size of the XML src drawable, set in fixWrapContent only for a side declared wrap_content; 0
     * means nothing was recorded, and setLayoutParams then leaves that side alone.
     */
    private int resourceImageHeight;
    private Paint mPaint;

    /**
     * Ordered to match the integer values of the android:scaleType enum, so the index read from
     * the TypedArray selects the entry directly; for example, 6 gives CENTER_CROP.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE};
    /**
     * Screen width in pixels, cached across all instances by getScreenWidth; -1 means it has not
     * been read yet.
     */
    private static int sScreenWidth = -1;

    public QiyiDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public QiyiDraweeView(Context context) {
        super(context);
    }

    public QiyiDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the AttributeSet constructors run fixWrapContent; a view built in code has no XML
        // src or layout sizes to read.
        fixWrapContent(context, attrs);
    }

    public QiyiDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fixWrapContent(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public QiyiDraweeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        fixWrapContent(context, attrs);
    }

    /**
     * Applies the XML scaleType to the actual image and the XML src as the placeholder, then
     * remembers the src size for each side declared wrap_content. Any failure is swallowed so
     * construction continues, unless FLog is at VERBOSE, in which case the failure is rethrown as
     * a RuntimeException.
     */
    private void fixWrapContent(Context context, AttributeSet attrs) {
        try {
            // The helper resolves the styleable ids once and is then shared by every instance
            // through the static field.
            if (sImageViewAttributeHelper == null) {
                sImageViewAttributeHelper = new ImageViewAttributeHelper(context);
            }

            TypedArray imageViewTA = context
                    .obtainStyledAttributes(attrs, sImageViewAttributeHelper.imageViewAttrs);
            Drawable resourceDrawable = imageViewTA
                    .getDrawable(sImageViewAttributeHelper.imageViewSrc);
            // The default of -1 means scaleType is absent; the resulting null maps to FIT_CENTER
            // in transformScaleType.
            final int index = imageViewTA.getInt(sImageViewAttributeHelper.imageViewScaleType, -1);
            ScaleType scaleType = null;
            if (index >= 0) {
                scaleType = SCALE_TYPES[index];
            }
            // Recycled before the second obtainStyledAttributes call; a TypedArray must not be
            // read after recycle.
            imageViewTA.recycle();
            ScalingUtils.ScaleType frescoScaleType = transformScaleType(scaleType);

            getHierarchy().setActualImageScaleType(frescoScaleType);
            if (resourceDrawable != null) {
                // The placeholder uses the same scale type as the actual image.
                getHierarchy().setPlaceholderImage(resourceDrawable, frescoScaleType);
			}

            TypedArray layoutTA = context
                    .obtainStyledAttributes(attrs, sImageViewAttributeHelper.layoutAttrs);

            // getLayoutDimension returns WRAP_CONTENT (-2) or MATCH_PARENT (-1) for those keywords
            // and a pixel size otherwise. It throws, naming the attribute, if the attribute is
            // missing, and the catch below handles that.
            int layout_width = layoutTA.getLayoutDimension(sImageViewAttributeHelper.viewGroupLayoutWidth, "layout_width");
            int layout_height = layoutTA.getLayoutDimension(sImageViewAttributeHelper.viewGroupLayoutHeight, "layout_height");

            layoutTA.recycle();

            if (resourceDrawable != null) {
                if (layout_width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // getMinimumWidth gives the drawable's intrinsic width, or 0 if it has none,
                    // in which case setLayoutParams ignores this side.
                    resourceImageWidth = resourceDrawable
                            .getMinimumWidth();
                }

                if (layout_height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resourceImageHeight = resourceDrawable
                            .getMinimumHeight();
                }

            }

        } catch (Throwable t) {
            if (FLog.isLoggable(FLog.VERBOSE)) {
                t.printStackTrace();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Holds styleable arrays and indexes from the framework's internal resources, looked up by
     * name through ResourcesToolForPlugin because they are not public SDK constants.
     */
    private static class ImageViewAttributeHelper {
        private final int[] imageViewAttrs;
        private final int imageViewSrc;
        private final int imageViewScaleType;
        private final int[] layoutAttrs;
        private final int viewGroupLayoutWidth;
        private final int viewGroupLayoutHeight;

        public ImageViewAttributeHelper(Context context) {
            final ResourcesToolForPlugin rtfp = new ResourcesToolForPlugin(Resources.getSystem(), "com.android.internal", context.getClassLoader(), true);
            imageViewAttrs = rtfp.getResourceForStyleables("ImageView");
            imageViewSrc = rtfp.getResourceForStyleable("ImageView_src");
            imageViewScaleType = rtfp.getResourceForStyleable("ImageView_scaleType");
            layoutAttrs = rtfp.getResourceForStyleables("ViewGroup_Layout");
            viewGroupLayoutWidth = rtfp.getResourceForStyleable("ViewGroup_Layout_layout_width");
            viewGroupLayoutHeight = rtfp.getResourceForStyleable("ViewGroup_Layout_layout_height");
        }
    }

    private static volatile ImageViewAttributeHelper sImageViewAttributeHelper;

    /**
     * Maps an ImageView ScaleType to the Fresco type of the same name. Null gives FIT_CENTER, and
     * so does MATRIX, which Fresco lacks, unless verbose logging turns MATRIX into an exception.
     */
    private ScalingUtils.ScaleType transformScaleType(ScaleType scaleType) {
        ScalingUtils.ScaleType ret = ScalingUtils.ScaleType.FIT_CENTER;

        if (scaleType != null) {
            switch (scaleType) {
                case CENTER:
                    ret = ScalingUtils.ScaleType.CENTER;
                    break;
                case CENTER_CROP:
                    ret = ScalingUtils.ScaleType.CENTER_CROP;
                    break;
                case CENTER_INSIDE:
                    ret = ScalingUtils.ScaleType.CENTER_INSIDE;
                    break;

                case FIT_CENTER:
                    ret = ScalingUtils.ScaleType.FIT_CENTER;
                    break;
                case FIT_END:
                    ret = ScalingUtils.ScaleType.FIT_END;
                    break;
                case FIT_START:
                    ret = ScalingUtils.ScaleType.FIT_START;
                    break;
                case FIT_XY:
                    ret = ScalingUtils.ScaleType.FIT_XY;
                    break;
                case MATRIX:
                    if (FLog.isLoggable(FLog.VERBOSE)) {
                        throw new RuntimeException("transformScaleType: unsupported ImageView ScaleType");
                    }
                    break;
            }
        }


        return ret;
    }

    /**
     * A wrap_content side that is still unsized takes the remembered src size, so the XML src
     * shows at its own size until an image arrives. For example, a 48-pixel-wide src with
     * layout_width wrap_content sets params.width to 48. The passed params object is modified in
     * place.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        Pair<Boolean, Boolean> notSupportParams = notSupportParams(params);

        if (notSupportParams.first && resourceImageWidth != 0) {
            //wrap_content时使用xml中资源图片的宽高来保持显示
            params.width = resourceImageWidth;
        }
        if (notSupportParams.second && resourceImageHeight != 0) {
            params.height = resourceImageHeight;
        }

        super.setLayoutParams(params);
    }

    //返回值[布尔-width-width是否不支持,布尔-height-height是否不支持]
    private Pair<Boolean, Boolean> notSupportParams(ViewGroup.LayoutParams params) {
        // A side is unsupported when it is wrap_content and both the measured size and the
        // suggested minimum are under 2 pixels. For example, wrap_content width measured at 0 with
        // no minimum gives true, but after measuring 120 it gives false.
        final float aspectRatio = getAspectRatio();
        //如果aspectRatio > 0 且宽高不都是wrap_content，则宽高会按照其比例显示，
        //这里不更改宽高的值
        final boolean isWrapContentAndSupportAspectRatio =
                aspectRatio > 0.0f &&
                        (params.width != ViewGroup.LayoutParams.WRAP_CONTENT ||
                                params.height != ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isWrapContentAndSupportAspectRatio) {
            return new Pair<Boolean, Boolean>(false, false);
        }

        final boolean notSupportWidth =
                params.width == ViewGroup.LayoutParams.WRAP_CONTENT
                        && (Math.max(getMeasuredWidth(), getSuggestedMinimumWidth()) < 2);
        final boolean notSupportHeight =
                params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                        && (Math.max(getMeasuredHeight(), getSuggestedMinimumHeight()) < 2);

        return new Pair<Boolean, Boolean>(notSupportWidth, notSupportHeight);
    }

    /**
     * Loads uri through a new controller, tracked in ImageLoader.sImageLoadTracker under the uri's
     * string form ("null" for a null uri). The wrapper listener does its own work first and then
     * forwards onFinalImageSet and onFailure to outsideListener when it is non-null; other
     * callbacks are not forwarded.
     */
    public void setImageURI(Uri uri, final ControllerListener outsideListener) {
        final WeakReference<ImageView> reference = new WeakReference<ImageView>(this);
        final String url = String.valueOf(uri);
        final ControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                //report the load result to the tracker
                ImageLoader.sImageLoadTracker.onTaskComplete(url, true, 0);

                // Runs before the outside listener, so that listener sees the view's updated
                // layout params.
                updateViewSize(imageInfo, reference);
                if (animatable != null) {
                    // Controller is responsible to start the Animatable.
                    animatable.start();

                    // Only a Context that implements IAnimatable receives the started animatable.
                    if (getContext() instanceof IAnimatable) {
                        IAnimatable iAnimatable = (IAnimatable) getContext();
                        iAnimatable.collectAnimatables(animatable);
                    }
                }
                if (outsideListener != null) {
                    outsideListener.onFinalImageSet(id, imageInfo, animatable);
                }
            }

            // Gives each still-unsized wrap_content side the decoded image's pixel size. For
            // example, a 300x200 image in a view that is wrap_content by 100 sets width to 300 and
            // leaves height. Because width is no longer WRAP_CONTENT, the setLayoutParams override
            // keeps the new value.
            private void updateViewSize(
                    final ImageInfo imageInfo,
                    final WeakReference<ImageView> reference) {
                ImageView imageView = reference.get();
                if (imageView == null) {
                    return;
                }

                Pair<Boolean, Boolean> notSupportParams =
                        notSupportParams(QiyiDraweeView.this.getLayoutParams());

                if (notSupportParams.first || notSupportParams.second) {
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    if (notSupportParams.first) {
                        layoutParams.width = imageInfo.getWidth();
                    }

                    if (notSupportParams.second) {
                        layoutParams.height = imageInfo.getHeight();
                    }

                    imageView.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                //report the load result to the tracker
                ImageLoader.sImageLoadTracker.onTaskComplete(url, false, 0);

                if (outsideListener != null) {
                    outsideListener.onFailure(id, throwable);
                }
            }
        };

        // Decoding is scaled toward the size from getResizeOption, and setDecodePreviewFrame asks
        // for a preview frame of animated images.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setResizeOptions(getResizeOption())
                .setImageDecodeOptions(ImageDecodeOptions.newBuilder().setDecodePreviewFrame(true).build())
                .build();
        // setOldController lets Fresco reuse the existing controller where it can instead of
        // replacing it outright.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setControllerListener(listener)
                .setOldController(getController())
                .build();

        //register the load task with the tracker
        ImageLoader.sImageLoadTracker.onAddTask(url, true);
        // setController can start the load, so registering the task first keeps onAddTask ahead of
        // the matching onTaskComplete.
        setController(controller);
    }

    public void setImageURI(Uri uri) {
        this.setImageURI(uri, null);
    }

    /**
     * A positive layout size is used as it is; otherwise width falls back to the screen width and
     * height to 1. For example, match_parent by 200 gives 1080x200 on a 1080-pixel-wide screen,
     * and missing params give 1080x1.
     */
    private ResizeOptions getResizeOption() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        int w, h;
        if (layoutParams != null && layoutParams.width > 0) {
            w = layoutParams.width;
        } else {
            w = getScreenWidth();
        }
        if (layoutParams != null && layoutParams.height > 0) {
            h = layoutParams.height;
        } else {
            h = 1;
        }

        return new ResizeOptions(w, h);
    }

    /**
     * Reads the display width once and caches it in the static field. If the read fails, the cache
     * holds 720, and in debug builds the failure is also rethrown, with 720 still cached.
     */
    private int getScreenWidth() {
        if (sScreenWidth == -1) {
            try {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                sScreenWidth = displayMetrics.widthPixels;
            } catch (Exception e) {
                sScreenWidth = 720;
                if (DebugConfig.isDebug()) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }
        return sScreenWidth;
    }

    /**
     * Initializes Fresco with the application context, a request-logging listener, ARGB_8888
     * bitmaps, an OkHttp network fetcher and downsampling. The synchronized check on the
     * controller builder supplier stops repeat calls from initializing again. Errors are printed
     * and swallowed, which leaves Fresco uninitialized.
     */
    public static synchronized void initFresco(Context context) {
        try {
            if (Fresco.getDraweeControllerBuilderSupplier() == null) {
                context = context.getApplicationContext();
                // Verbose logging in debug builds also makes fixWrapContent and transformScaleType
                // rethrow their errors.
                FLog.setMinimumLoggingLevel(DebugConfig.isDebug() ? FLog.VERBOSE : 8);
                Set<RequestListener> listeners = new HashSet<>();
                listeners.add(new RequestLoggingListener());

                ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                        .setRequestListeners(listeners)
                        .setBitmapsConfig(Bitmap.Config.ARGB_8888)
                        .setNetworkFetcher(new OkHttpNetworkFetcher(new OkHttpClient()))
                        .setDownsampleEnabled(true)
                        .build();
                Fresco.initialize(context, config);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Makes sure Fresco is initialized before the superclass builds the hierarchy, so inflating
     * this view works without an earlier initFresco call.
     */
    @Override
    protected void inflateHierarchy(Context context, AttributeSet attrs) {
        if (Fresco.getDraweeControllerBuilderSupplier() == null) {
            initFresco(context);
        }

        super.inflateHierarchy(context, attrs);
    }

}
