package com.torsavio.partial;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaldemex.casacam.TestEnv;
import com.torsavio.cloud.P2PTunnel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class RenderToolsTest {
    private final List<String> ptz = new ArrayList<>();
    private final RenderTools.DefaultRenderViewTouchListener listener = new RenderTools.DefaultRenderViewTouchListener();
    private ImageView monitor;
    private P2PTunnel tunnel;

    @Before
    public void setUp() {
        tunnel = new P2PTunnel(TestEnv.context(), "CAM0001", "") {
            @Override
            public boolean SetPTZ(int ch, int cmd, int speed, int reserved) {
                ptz.add(ch + ":" + cmd);
                return true;
            }
        };
        FrameLayout parent = new FrameLayout(TestEnv.context());
        monitor = new ImageView(TestEnv.context());
        parent.addView(monitor);
        monitor.layout(0, 0, 1000, 800);
        listener.SetRender(monitor);
        listener.SetImageSize(640, 480);
        flips(true);
    }

    @After
    public void tearDown() {
        tunnel.CloseTCPService();
    }

    private void flips(boolean flip) {
        listener.SetPTZControllerH(2, tunnel, flip);
        listener.SetPTZControllerV(2, tunnel, flip);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        listener.onTouch(monitor, MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A drag from the middle; moves within 200 ms of the touch are ignored, so it waits that long. */
    private void drag(float dx, float dy) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        Thread.sleep(210);
        touch(MotionEvent.ACTION_MOVE, 500, 400);
        touch(MotionEvent.ACTION_MOVE, 500 + dx, 400 + dy);
    }

    @Test
    public void dragSendsThePtzCommandOfItsDirectionAndFlip() throws Exception {
        drag(100, 0);
        assertEquals("no PTZ before sliding is allowed", 0, ptz.size());
        listener.setIsSlide(true);
        drag(100, 10);
        touch(MotionEvent.ACTION_MOVE, 600, 400);
        touch(MotionEvent.ACTION_MOVE, 500, 400);
        assertEquals("a second slide within 300 ms sends nothing", "[2:3]", ptz.toString());
        Thread.sleep(100);
        drag(-100, 0);
        Thread.sleep(100);
        drag(10, 100);
        Thread.sleep(100);
        drag(0, -100);
        flips(false);
        Thread.sleep(100);
        drag(100, 0);
        Thread.sleep(100);
        drag(0, 100);
        assertEquals("[2:3, 2:6, 2:1, 2:2, 2:6, 2:2]", ptz.toString());
    }

    @Test
    public void zoomedDragMovesThePictureWithinTheView() throws Exception {
        monitor.setImageBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        Matrix zoom = new Matrix();
        zoom.setScale(2, 2);
        monitor.setScaleType(ImageView.ScaleType.MATRIX);
        monitor.setImageMatrix(zoom);
        listener.setIsSlide(true);
        float[] values = new float[9];
        drag(-100, -50);
        monitor.getImageMatrix().getValues(values);
        assertEquals(-100, values[Matrix.MTRANS_X], 0.5);
        assertEquals(-50, values[Matrix.MTRANS_Y], 0.5);
        drag(-1000, 300);
        monitor.getImageMatrix().getValues(values);
        assertEquals(1000 - 1280, values[Matrix.MTRANS_X], 0.5);
        assertEquals(0, values[Matrix.MTRANS_Y], 0.5);
        assertEquals(0, ptz.size());
    }

    @Test
    public void switchingAwayFromADetachedViewHandsTouchToTheNewOne() {
        ((FrameLayout) monitor.getParent()).removeView(monitor);
        ImageView next = new ImageView(TestEnv.context());
        listener.SetRender(next);
        assertSame(next, listener._Monitor);
    }
}
