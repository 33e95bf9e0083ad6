/*
 * Tests the Door wallpaper under Robolectric with native graphics, so the engine's drawing lands
 * in real pixels of a shared bitmap. Each test starts from a freshly bound, visible engine whose
 * surface draws into screen. Tests move time by idling the main looper, which runs the engine's
 * posted frames, and send taps through onCommand. Results are read by sampling a few pixels of
 * screen, by counting canvas locks in frames, and by reading private fields through reflection.
 */
package com.dalrato.greendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import com.android.internal.view.BaseSurfaceHolder;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the wallpaper system for Door: binds the service, takes the engine from onCreateEngine,
 * gives it a surface that draws into {@link #screen}, shows it and sends it taps as the system
 * does. The job tests (job1 to job4) are the start; the others test the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoorTest {

    /**
     * The stretch test's expected sizes are worked from W and H, so changing them changes those
     * numbers.
     */
    private static final int W = 320;
    private static final int H = 470;
    /**
     * The colour every test expects wherever the door covers the screen.
     */
    private static final int GREEN = 0xFF1E8C2E;

    private final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    /**
     * Counts canvas locks, so the difference across a run is the number of frames drawn in it.
     */
    private int frames;
    private Door door;
    private Door.PaperEngine engine;

    /** What the system hands a shown wallpaper: a surface whose canvas is {@link #screen}. */
    private class ScreenSurface extends Surface {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            frames++;
            // Every frame draws over the same bitmap, so screen always holds the last frame drawn.
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    @Before
    public void bindAndShow() throws Exception {
        set(Door.class, null, "isOpening", false);
        set(Door.class, null, "isClosing", false);
        // Robolectric's clock starts at 100 ms, within a tap's timeout of the engine's 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The door flags are static and are reset first, so a state left by an earlier test can't
        // leak into this one.
        door = Robolectric.buildService(Door.class).create().get();
        engine = (Door.PaperEngine) door.onCreateEngine();
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        // Setting the holder's surface directly makes the engine's canvas locks reach
        // ScreenSurface.
        holder.mSurface = new ScreenSurface();
        set(android.service.wallpaper.WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
        // Same order as the system: create, surface created, size given, then shown, which starts
        // the frames.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
        engine.onVisibilityChanged(true);
    }

    @Test
    public void job1ShowsTheDoorScaledToTheScreenEvery40ms() {
        assertCovered(GREEN);
        int before = frames;
        run(400);
        // At one frame per 40 ms, 400 ms gives 10 frames.
        assertEquals(10, frames - before);
    }

    @Test
    public void job2TripleTapOpensTheDoorHoldsAndClosesIt() {
        tapTimes(3);
        // 200 ms into the opening, the door has moved only partway, so its right edge is still
        // green.
        run(200);
        assertDoorOnTheRightOnly();
        run(400);
        int picture = screen.getPixel(0, 0);
        assertNotEquals(GREEN, picture);
        assertCovered(picture);
        // After the hold the door closes; midway it sits on the right again, and 400 ms later it
        // covers the screen.
        run(6000);
        assertDoorOnTheRightOnly();
        run(400);
        assertCovered(GREEN);
    }

    @Test
    public void job3EachOfP1ToP29IsChosenStretchedToTheScreen() throws Exception {
        Set<Integer> pictures = new HashSet<>();
        for (int i = 1; i <= 29; i++) {
            int id = door.getResources().getIdentifier("p" + i, "drawable", door.getPackageName());
            // The top-left pixel stands in for each picture, so the chosen set can be compared
            // with the full set.
            pictures.add(BitmapFactory.decodeResource(door.getResources(), id).getPixel(0, 0));
        }
        Method choose = Door.PaperEngine.class.getDeclaredMethod("chooseHiddenPic");
        choose.setAccessible(true);
        Set<Integer> chosen = new HashSet<>();
        // The least likely picture is chosen 3 times in 100; all turn up in 600 picks.
        for (int i = 0; i < 600; i++) {
            Bitmap lady = (Bitmap) get(engine, "lady");
            assertTrue(lady.getWidth() >= W && lady.getHeight() >= H);
            chosen.add(lady.getPixel(0, 0));
            // Each chosen bitmap is freed before the next pick replaces it.
            lady.recycle();
            choose.invoke(engine);
        }
        assertEquals(pictures, chosen);
    }

    @Test
    public void job4StopsDrawingWhenHiddenOrGoneAndReleasesOnDestroy() throws Exception {
        engine.onVisibilityChanged(false);
        int before = frames;
        run(1000);
        assertEquals(before, frames);
        engine.onVisibilityChanged(true);
        // Visible again but without a surface, the engine still draws no frames.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        before = frames;
        run(1000);
        assertEquals(before, frames);
        Bitmap doorBitmap = (Bitmap) get(engine, "door");
        Bitmap lady = (Bitmap) get(engine, "lady");
        engine.onDestroy();
        // onDestroy recycles both bitmaps and clears the door field.
        assertTrue(doorBitmap.isRecycled() && lady.isRecycled());
        assertNull(get(engine, "door"));
    }

    @Test
    public void tapsCountOnlyWithinASecondOfEachOtherAndNotWhileTheDoorMoves() throws Exception {
        tapTimes(2);
        // The third tap comes 1041 ms after the second, so the count starts over and the door
        // stays shut.
        run(1001);
        tapTimes(1);
        run(200);
        assertCovered(GREEN);
        tapTimes(2);
        // With 1040 ms before the next tap, these two don't count, and the three new taps alone
        // open the door.
        run(1000);
        tapTimes(3);
        run(200);
        assertCovered(screen.getPixel(0, 0));
        run(5300);
        assertTrue((Boolean) get(Door.class, null, "isClosing"));
        // Taps while the door is closing start no opening.
        tapTimes(3);
        run(1000);
        assertFalse((Boolean) get(Door.class, null, "isOpening"));
        assertCovered(GREEN);
    }

    @Test
    public void holdEndsAtSixSecondsAndTheCloseRestoresTheDoorWithANewPicture() throws Exception {
        Bitmap lady = (Bitmap) get(engine, "lady");
        tapTimes(3);
        run(600);
        long shown = (Long) get(engine, "startShowingTime");
        assertTrue(shown > 0);
        // Door's System.currentTimeMillis runs on Robolectric's clock, as SystemClock does.
        run(shown + 5999 - SystemClock.uptimeMillis());
        assertTrue((Boolean) get(Door.class, null, "isOpening"));
        run(40);
        assertTrue((Boolean) get(Door.class, null, "isClosing"));
        run(400);
        assertFalse((Boolean) get(Door.class, null, "isClosing"));
        assertCovered(GREEN);
        // Closing brings in a new picture object.
        assertNotSame(lady, get(engine, "lady"));
    }

    @Test
    public void stretchCoversTheScreenKeepingTheAspect() throws Exception {
        Method stretch = Door.PaperEngine.class.getDeclaredMethod("stretchBitmap", Bitmap.class);
        stretch.setAccessible(true);
        // The scale is the larger of 320/640 = 0.5 and 470/100 = 4.7, so 640 × 4.7 = 3008 wide by
        // 470 high.
        Bitmap wide = (Bitmap) stretch.invoke(engine, Bitmap.createBitmap(640, 100, Bitmap.Config.ARGB_8888));
        assertEquals(H, wide.getHeight());
        assertEquals(3008, wide.getWidth());
        // Here 320/100 = 3.2 beats 470/1000 = 0.47, giving 320 by 1000 × 3.2 = 3200.
        Bitmap tall = (Bitmap) stretch.invoke(engine, Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888));
        assertEquals(W, tall.getWidth());
        assertEquals(3200, tall.getHeight());
    }

    private void tapTimes(int taps) {
        for (int i = 0; i < taps; i++) {
            // Taps are 40 ms apart, one frame each, well inside one second.
            run(40);
            engine.onCommand(WallpaperManager.COMMAND_TAP, W / 2, H / 2, 0, null, false);
        }
    }

    /** Lets the given milliseconds pass, running the frames that fall in them. */
    private static void run(long millis) {
        // Advances the clock and runs every message due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertDoorOnTheRightOnly() {
        // Right edge at mid-height is still door; left edge already shows the picture.
        assertEquals(GREEN, screen.getPixel(W - 1, H / 2));
        assertNotEquals(GREEN, screen.getPixel(0, H / 2));
    }

    private void assertCovered(int color) {
        // Two opposite corners stand for the whole screen.
        assertEquals(color, screen.getPixel(0, 0));
        assertEquals(color, screen.getPixel(W - 1, H - 1));
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not on its
        // superclasses.
        return get(owner.getClass(), owner, name);
    }

    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Owner is null for static fields.
        return field.get(owner);
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
