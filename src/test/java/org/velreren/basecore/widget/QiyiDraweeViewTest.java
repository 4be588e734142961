/*
 * Robolectric tests for QiyiDraweeView: loading from a file and over HTTP, failure counting,
 * mapping src and scaleType onto the Fresco hierarchy, and Fresco starting up when the view is
 * created. setUp shuts Fresco down before every test. Most tests then call initTestFresco, which
 * fetches over OkHttp and decodes with BitmapFactory in place of native code. The last test relies
 * on the view initialising Fresco itself. load sets the URI with a Result listener and idles the
 * main looper until a callback marks it done. It also checks that ImageLoader.sImageLoadTracker
 * reports the URI as running before the load and not running after.
 */
package org.velreren.basecore.widget;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.soloader.SoLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velreren.basecore.imageloader.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QiyiDraweeViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private FrameLayout root;

    private static class Result extends BaseControllerListener<ImageInfo> {
        /**
         * These fields are volatile because Fresco callbacks write them while the loop in load
         * reads them.
         */
        volatile ImageInfo info;
        volatile Throwable failure;
        volatile boolean done;

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            info = imageInfo;
            done = true;
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            failure = throwable;
            done = true;
        }
    }

    @Before
    public void setUp() {
        // Clears any pipeline left by an earlier test. The last test needs Fresco to be
        // uninitialised at its start.
        Fresco.shutDown();
        // SoLoader test mode keeps it from trying to load native libraries, which Robolectric
        // cannot provide.
        SoLoader.setInTestMode();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /** 宿主一侧的解码：Robolectric 没有 Fresco 的原生库，测试里改用 BitmapFactory */
    private void initTestFresco() {
        // The decoder ignores length, quality and options and decodes the whole encoded stream
        // into one full-quality static bitmap with rotation 0.
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(activity)
                .setNetworkFetcher(new OkHttpNetworkFetcher(new OkHttpClient()))
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setImageDecoder((encoded, length, quality, options) -> new CloseableStaticBitmap(
                        BitmapFactory.decodeStream(encoded.getInputStream()),
                        SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0));
        // With native code disabled the pipeline stays on the Java paths chosen above, namely
        // buffer memory and the Java transcoder.
        builder.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(activity, builder.build());
    }

    /**
     * Encodes a blank w×h RGB PNG in memory with the host JVM's ImageIO. Only its dimensions
     * matter to the assertions.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private QiyiDraweeView addView(AttributeSet attrs) {
        QiyiDraweeView view = new QiyiDraweeView(activity, attrs);
        // Robolectric 的窗口不可见：按旧方式处理可见性，controller 才会挂上
        view.setLegacyVisibilityHandlingEnabled(true);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Idling runs the attach and any posted layout work before the test starts a load.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static AttributeSet wrapContent() {
        return Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content").build();
    }

    private static Result load(QiyiDraweeView view, Uri uri) throws Exception {
        Result result = new Result();
        view.setImageURI(uri, result);
        // The tracker is keyed by the URI string and must mark the load as running as soon as
        // setImageURI returns.
        assertTrue(ImageLoader.sImageLoadTracker.isRunning(String.valueOf(uri)));
        // At most 500 rounds of 10 ms, about 5 s. Each round idles the main looper so Fresco's
        // main-thread callbacks can arrive.
        for (int i = 0; i < 500 && !result.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(result.done);
        // One more idle runs anything posted after the final callback, so the tracker has finished
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ImageLoader.sImageLoadTracker.isRunning(String.valueOf(uri)));
        return result;
    }

    @Test
    public void fileImageIsShownAndWrapContentTakesItsSize() throws Exception {
        initTestFresco();
        File file = tmp.newFile("a.png");
        Files.write(file.toPath(), png(40, 30));
        QiyiDraweeView view = addView(wrapContent());
        // The tracker is static and counts across tests, so the assertion compares against the
        // count read just before the load.
        int successes = ImageLoader.sImageLoadTracker.getSuccessCount();

        Result result = load(view, Uri.fromFile(file));
        assertNull(result.failure);
        assertEquals(40, result.info.getWidth());
        assertEquals(30, result.info.getHeight());
        assertEquals(successes + 1, ImageLoader.sImageLoadTracker.getSuccessCount());
        // With wrap_content the view resizes to the decoded 40×30 image.
        assertEquals(40, view.getWidth());
        assertEquals(30, view.getHeight());
    }

    @Test
    public void httpImageComesThroughOkHttp() throws Exception {
        initTestFresco();
        MockWebServer server = new MockWebServer();
        // Queued before start, so this body answers the first request.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png(20, 10))));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            QiyiDraweeView view = addView(wrapContent());
            Result result = load(view, Uri.parse("http://127.0.0.1:" + server.getPort() + "/img.png"));
            assertEquals(20, result.info.getWidth());
            assertEquals(20, view.getWidth());
            assertEquals(10, view.getHeight());
            // Confirms the image bytes came from this server at the requested path.
            assertEquals("/img.png", server.takeRequest().getPath());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void missingFileFailsAndTheTrackerRecordsIt() throws Exception {
        initTestFresco();
        QiyiDraweeView view = addView(wrapContent());
        int failures = ImageLoader.sImageLoadTracker.getFailureCount();

        // The file is never created, so Fresco reports a failure and the tracker's failure count
        // rises by one.
        Result result = load(view, Uri.fromFile(new File(tmp.getRoot(), "none.png")));
        assertNotNull(result.failure);
        assertEquals(failures + 1, ImageLoader.sImageLoadTracker.getFailureCount());
    }

    @Test
    public void srcIsThePlaceholderAndScaleTypeMapsToFresco() {
        initTestFresco();
        // Resolved separately so its intrinsic size can be compared with the layout params the
        // view sets.
        Drawable src = activity.getDrawable(android.R.drawable.star_big_on);
        QiyiDraweeView view = addView(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(android.R.attr.src, "@android:drawable/star_big_on")
                .addAttribute(android.R.attr.scaleType, "centerCrop").build());
        assertTrue(view.getHierarchy().hasPlaceholderImage());
        assertEquals(ScalingUtils.ScaleType.CENTER_CROP, view.getHierarchy().getActualImageScaleType());
        // The drawable must have a real size, so the two equalities below show the layout params
        // took that size.
        assertTrue(src.getMinimumWidth() > 2);
        assertEquals(src.getMinimumWidth(), view.getLayoutParams().width);
        assertEquals(src.getMinimumHeight(), view.getLayoutParams().height);

        // matrix 在 Fresco 中没有对应，退回 FIT_CENTER
        view = addView(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.scaleType, "matrix").build());
        // This view gets no layout size attributes, so only the scale type mapping is checked.
        assertEquals(ScalingUtils.ScaleType.FIT_CENTER, view.getHierarchy().getActualImageScaleType());
    }

    @Test
    public void viewMadeBeforeAnySetUpInitialisesFrescoWithInitFrescoConfig() throws Exception {
        // A null supplier shows Fresco is not initialised, since setUp shut it down and this test
        // never calls initTestFresco.
        assertNull(Fresco.getDraweeControllerBuilderSupplier());
        MockWebServer server = new MockWebServer();
        // A 404 makes the load fail; only the request's headers are inspected afterwards.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            QiyiDraweeView view = addView(wrapContent());
            // Creating the view is what initialised Fresco here.
            assertNotNull(Fresco.getDraweeControllerBuilderSupplier());
            Result result = load(view, Uri.parse("http://127.0.0.1:" + server.getPort() + "/none.png"));
            assertNotNull(result.failure);
            // initFresco 配置的网络层是 OkHttp
            assertTrue(server.takeRequest().getHeader("User-Agent").startsWith("okhttp/"));
        } finally {
            server.shutdown();
        }
    }
}
