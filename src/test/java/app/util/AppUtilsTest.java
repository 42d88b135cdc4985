/*
 * Exercises the AppUtils helpers under Robolectric: statistics stashing and reporting, the tag
 * loggers, the JSON helpers, EXIF mirroring on real bitmaps, display corner lookup, and the
 * release-folder checks behind findVoicePack. Statistics are read back from the app's statistics
 * file by stored(). The static AppUtils.enabled decides whether stashing runs inline or on
 * TaskExecutor. resetSetting returns it to null after each test, because a static value would
 * otherwise carry into the next test.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.RoundedCorner;
import android.view.RoundedCorners;

import app.offlinetts.OfflineVoicePlugin;
import app.offlinetts.TtsException;

import display.CornerInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stats.StatContext;
import voice.VoicePack;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file StatisticStore appends to; stored() reads it as "" while it does not exist.
     */
    private final File statistics = new File(app.getFilesDir(), "statistics");

    @After
    public void resetSetting() {
        AppUtils.enabled = null;
    }

    private String stored() throws IOException {
        return statistics.exists() ? new String(Files.readAllBytes(statistics.toPath())) : "";
    }

    @Test
    public void stashStatisticStoresTheRecordInline() throws Exception {
        StatContext context = new StatContext();
        // logBiz adds the tag biz=checkout, which the record carries after its name.
        AppUtils.logBiz(context, "checkout");
        // enabled is null, so the setting is off and the save finishes before this call returns;
        // the file can be read straight away.
        AppUtils.stashStatistic(app, "pay", "{\"n\":1}", context);
        JSONObject line = new JSONObject(stored().trim());
        // Record and data are both stored as JSON strings; the data is not parsed into an object.
        assertEquals("pay\nbiz=checkout", line.getString("record"));
        assertEquals("{\"n\":1}", line.getString("data"));
    }

    @Test
    public void stashStatisticStoresFromTheBackgroundWhenEnabled() throws Exception {
        AppUtils.enabled = true;
        AppUtils.stashStatistic(app, "pay", "{}", new StatContext());
        // The save runs on the background thread, so this polls for up to 500 × 10 ms = 5 s.
        for (int wait = 0; wait < 500 && stored().isEmpty(); ++wait) Thread.sleep(10);
        assertEquals("pay", new JSONObject(stored().trim()).getString("record"));
    }

    @Test
    public void stashStatisticNeedsContextAndStatContext() throws Exception {
        // A null Context or a null StatContext stores nothing and does not throw.
        AppUtils.stashStatistic(null, "pay", "{}", new StatContext());
        AppUtils.stashStatistic(app, "pay", "{}", null);
        assertEquals("", stored());
    }

    @Test
    public void reportStatisticLogsTheRecordAndData() {
        StatContext context = new StatContext();
        // logEvent stores the tag tap with the value button|7, so the logged message is the name,
        // that tag, then the data on its own line.
        AppUtils.logEvent(context, "tap", "button", "7");
        AppUtils.reportStatistic(app, "ui", "{\"x\":2}", context);
        // A null StatContext must not throw.
        AppUtils.reportStatistic(app, "ui", "{}", null);
        assertEquals("ui\ntap=button|7\n{\"x\":2}", ShadowLog.getLogsForTag("StatisticReporter").get(0).msg);
    }

    @Test
    public void tagLoggersFeedTheNextRecord() {
        StatContext context = new StatContext();
        IllegalStateException thrown = new IllegalStateException("broken");
        AppUtils.logTagged(context, "net", "timeout", "E1");
        AppUtils.logError(context, "io", "read failed", thrown);
        AppUtils.logBizError(context, "pay", thrown, "declined");
        // Split into at most 3 parts: the name r, the first log line, and everything after it,
        // which holds the stack traces with their own newlines.
        String[] lines = context.tags.encode("r").split("\n", 3);
        assertEquals("net,timeout,E1", lines[1]);
        // logError puts the stack trace after the key and message; logBizError's line has kind
        // biz, then the tag and its message before a colon and the trace.
        assertTrue(lines[2].startsWith("io,read failed,java.lang.IllegalStateException: broken\n\tat app.util.AppUtilsTest"));
        assertTrue(lines[2].contains("biz,pay,declined: java.lang.IllegalStateException: broken"));
        // Every logger ignores a null context.
        AppUtils.logBiz(null, "x");
        AppUtils.logTagged(null, "a", "b", "c");
        AppUtils.logError(null, "a", "b", thrown);
        AppUtils.logBizError(null, "a", thrown, "b");
        AppUtils.logEvent(null, "a", "b", "c");
    }

    @Test
    public void mergeJsonLetsTheSecondWin() throws Exception {
        JSONObject merged = AppUtils.mergeJson(new JSONObject("{\"a\":1,\"b\":1}"), new JSONObject("{\"b\":2}"));
        // a stays from the first object and b takes the second's value; the asserted string also
        // fixes the key order as a, then b.
        assertEquals("{\"a\":1,\"b\":2}", merged.toString());
        // A null first object yields the second's content.
        assertEquals("{\"b\":2}", AppUtils.mergeJson(null, new JSONObject("{\"b\":2}")).toString());
    }

    @Test
    public void putNullableBooleanRemovesOnNull() throws Exception {
        JSONObject target = new JSONObject("{\"k\":false}");
        AppUtils.putNullableBoolean(target, "k", true);
        assertTrue(target.getBoolean("k"));
        // null removes the key rather than storing a null value.
        AppUtils.putNullableBoolean(target, "k", null);
        assertFalse(target.has("k"));
    }

    private static Bitmap marked() {
        // 4×2 with one red pixel at (0, 0), so a left-right flip moves it to (3, 0) and a
        // top-bottom flip moves it to (0, 1).
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void applyExifMirrorFlipsOnlyMirroredOrientations() {
        // Mirrored orientations: 2 and 7 flip left-right, 4 and 5 flip top-bottom, and each
        // returns a new bitmap after recycling the input.
        for (int orientation : new int[]{2, 7, 4, 5}) {
            Bitmap input = marked();
            Bitmap output = AppUtils.applyExifMirror(input, orientation);
            boolean leftRight = orientation == 2 || orientation == 7;
            assertEquals(Color.RED, output.getPixel(leftRight ? 3 : 0, leftRight ? 0 : 1));
            assertTrue(input.isRecycled());
        }
        // Every other orientation, the unknown 0 included, hands back the same bitmap untouched.
        for (int orientation : new int[]{1, 3, 6, 8, 0}) {
            Bitmap input = marked();
            assertSame(input, AppUtils.applyExifMirror(input, orientation));
            assertEquals(Color.RED, input.getPixel(0, 0));
        }
        // The first ImageUtils entry is 0's message even though 1, 3, 6 and 8 ran before it, so
        // only 0 logs under that tag.
        assertEquals("Unknown EXIF orientation: 0", ShadowLog.getLogsForTag("ImageUtils").get(0).msg);
    }

    @Test
    public void requireNonNegativeAcceptsZero() {
        AppUtils.requireNonNegative("size", 0);
        // Zero passes; -1 throws with the name and the value in the message.
        assertEquals("size (-1) must be >= 0", assertThrows(IllegalArgumentException.class, () -> AppUtils.requireNonNegative("size", -1)).getMessage());
    }

    @Test
    public void getRoundedCornerInfoNumbersCornersClockwise() {
        Display display = ShadowDisplay.getDefaultDisplay();
        // The default display has no rounded corners, so the lookup gives null.
        assertNull(AppUtils.getRoundedCornerInfo(display, RoundedCorner.POSITION_TOP_LEFT));
        DisplayInfo info = new DisplayInfo();
        display.getDisplayInfo(info);
        info.roundedCorners = new RoundedCorners(new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 10, 10, 10),
                new RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, 10, 310, 10),
                new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, 20, 300, 460),
                new RoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT, 30, 30, 450));
        // changeDisplay on DisplayManagerGlobal's shadow is called by reflection, so the display
        // reports the new corners on the next lookup.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, display.getDisplayId()), ClassParameter.from(DisplayInfo.class, info));
        CornerInfo bottomRight = AppUtils.getRoundedCornerInfo(display, RoundedCorner.POSITION_BOTTOM_RIGHT);
        // Bottom right is index 2, with radius 20 and centre (300, 460) taken from its
        // RoundedCorner.
        assertEquals(Arrays.asList(2, 20, new Point(300, 460)), Arrays.asList(bottomRight.corner, bottomRight.radius, bottomRight.center));
        // Bottom left is 3, continuing clockwise.
        assertEquals(3, AppUtils.getRoundedCornerInfo(display, RoundedCorner.POSITION_BOTTOM_LEFT).corner);
    }

    @Test
    public void toSingletonListHoldsTheObject() {
        assertEquals(Collections.singletonList("x"), AppUtils.toSingletonList("x"));
    }

    @Test
    public void isInsideDirectoryNeedsAPathBelow() throws Exception {
        File releases = new File("/x/releases");
        // Any path strictly below the folder counts.
        assertTrue(AppUtils.isInsideDirectory(releases, new File("/x/releases/a/b")));
        // releases2 shares the string prefix but is a sibling, and the folder is not inside
        // itself.
        assertFalse(AppUtils.isInsideDirectory(releases, new File("/x/releases2")));
        assertFalse(AppUtils.isInsideDirectory(releases, releases));
    }

    private static File files(File folder, String... names) throws IOException {
        for (String name : names) {
            File file = new File(folder, name);
            // Parent folders are made so that names like voice_styles/v.json can be written; each
            // file holds one byte.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1});
        }
        // Canonical, to compare with the canonical files that findVoicePack returns.
        return folder.getCanonicalFile();
    }

    private static void assertMissing(File root, List<String> roots, String pack) {
        // Expects TtsException with pack_missing rather than a null result.
        assertEquals("pack_missing", assertThrows(TtsException.class, () -> AppUtils.findVoicePack(root, roots, pack)).code);
    }

    @Test
    public void findVoicePackPrefersOnnxAndVoiceStyles() throws Exception {
        File root = app.getFilesDir();
        File release = new File(root, "front-desk-voice-packs/releases/r1");
        String[] models = OfflineVoicePlugin.REQUIRED_ASSETS.toArray(new String[0]);
        // The models exist both in onnx and at the release's top level, so the first assert shows
        // that onnx is preferred.
        File onnx = files(new File(release, "onnx"), models);
        files(release, models);
        // v has a style both in voice_styles and at the top level; w has one only at the top.
        files(release, "voice_styles/v.json", "v.json", "w.json");
        List<String> roots = Collections.singletonList(release.getPath());
        VoicePack pack = AppUtils.findVoicePack(root, roots, "v");
        assertEquals(onnx, pack.model);
        // voice_styles/v.json wins over v.json.
        assertEquals(new File(release, "voice_styles/v.json").getCanonicalFile(), pack.style);
        // w has no voice_styles file, so its top-level style is used.
        assertEquals(new File(release, "w.json").getCanonicalFile(), AppUtils.findVoicePack(root, roots, "w").style);

        // A voice id holding a separator or .., or one naming no style, is missing.
        assertMissing(root, roots, "a/v");
        assertMissing(root, roots, "..");
        assertMissing(root, roots, "none");
        // Listing the files folder itself, which is not under releases, beside a good release
        // refuses the whole request.
        assertMissing(root, Arrays.asList(release.getPath(), root.getPath()), "v");
        File linked = new File(root, "front-desk-voice-packs/releases/r2");
        files(linked, "v.json");
        files(new File(root, "outside"), models);
        // r2 has its style, but its models are links to files outside releases; the pack is
        // refused even though the link targets exist.
        for (String model : models) Files.createSymbolicLink(new File(linked, model).toPath(), new File(root, "outside/" + model).toPath());
        assertMissing(root, Collections.singletonList(linked.getPath()), "v");
    }
}
