/*
 * Static helpers used across the app, grouped loosely by purpose: JSON merging, statistic stashing
 * and tagging through a StatContext, EXIF mirroring of bitmaps, Android rounded-corner lookup, and
 * locating an offline voice pack on disk. The statistic helpers all do nothing when the context
 * they get is null, so callers need not check first. findVoicePack relies on isInsideDirectory to
 * keep every resolved file under the release root, and on sneakyThrow to pass checked exceptions
 * out undeclared. The three abstract byte/string methods are the only instance members; everything
 * else is static.
 */
package app.util;

import display.CornerInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.RoundedCorner;

import app.offlinetts.OfflineVoicePlugin;
import app.offlinetts.TtsException;

import tasks.TaskExecutor;

import com.google.crypto.tink.shaded.protobuf.B_2;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import stats.StatContext;

import org.json.JSONException;
import org.json.JSONObject;

import voice.VoicePack;

import common.Logger;

import config.ConfigManager;

public abstract class AppUtils {
    public static Boolean enabled;

    /**
     * Copies a's keys first and then b's, so b wins on a duplicate key, e.g. a={x:1}, b={x:2}
     * gives {x:2}; a null source is skipped, and on a JSONException the keys copied so far are
     * still returned.
     */
    public static JSONObject mergeJson(JSONObject a, JSONObject b) {
        JSONObject merged = new JSONObject();
        try {
            JSONObject[] sources = {a, b};
            for (JSONObject source : sources) {
                if (source != null) {
                    Iterator<String> iter = source.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        merged.put(key, source.get(key));
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.error(ex);
        }
        return merged;
    }

    /**
     * Synchronized on the class so stash calls run one at a time; when ConfigManager is enabled
     * the work is handed to TaskExecutor as a StashTask, otherwise it is saved here under the key
     * built by tags.encode(biz), with any Throwable logged rather than thrown.
     */
    public static synchronized void stashStatistic(Context context, String biz, String dataJson, StatContext statContext) {
        if (context != null && statContext != null) {
            Logger.info("mspl", "StatisticManager stash start");
            if (ConfigManager.getInstance().isEnabled()) {
                TaskExecutor.execute(new StashTask(context, biz, dataJson, statContext));
            } else {
                try {
                    StatisticStore.save(context, statContext.tags.encode(biz), dataJson);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
            Logger.info("mspl", "StatisticManager stash finish");
        }
    }

    /**
     * Nothing is reported unless both context and statContext are non-null.
     */
    public static synchronized void reportStatistic(Context context, String biz, String dataJson, StatContext statContext) {
        if (context != null && statContext != null) {
            StatisticReporter.report(context, statContext.tags, biz, dataJson);
        }
    }

    public static void logBiz(final StatContext ctx, final String code) {
        if (ctx == null) {
            return;
        }
        ctx.tags.put("biz", code);
    }

    public static void logTagged(final StatContext ctx, final String kind, final String key, final String code) {
        if (ctx == null) {
            return;
        }
        ctx.tags.log(kind, key, code);
    }

    public static void logError(final StatContext ctx, final String kind, final String message, final Throwable thrown) {
        if (ctx == null) {
            return;
        }
        ctx.tags.log(kind, message, TagWrapper.stackOf(thrown));
    }

    public static void logBizError(final StatContext ctx, final String prefix, final Throwable thrown, final String message) {
        if (ctx == null) {
            return;
        }
        ctx.tags.log("biz", prefix, message + ": " + TagWrapper.stackOf(thrown));
    }

    /**
     * Stores key and code joined by a pipe under kind, e.g. key "open" and code "200" give
     * "open|200".
     */
    public static void logEvent(final StatContext ctx, final String kind, final String key, final String code) {
        if (ctx == null) {
            return;
        }
        ctx.tags.put(kind, key + '|' + code);
    }

    /**
     * A null value removes the key instead of storing a JSON null, so readers see the field as
     * absent.
     */
    public static void putNullableBoolean(JSONObject target, String key, Boolean value) throws JSONException {
        if (value == null) {
            target.remove(key);
        } else {
            target.put(key, value);
        }
    }

    // Only the mirroring part of an EXIF orientation is applied; rotation-only values are returned unchanged.
    public static Bitmap applyExifMirror(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return bitmap;
        }
        // Orientations 1, 3, 6 and 8 have no mirroring and come back untouched; only 2, 4, 5 and 7
        // build a new bitmap.
        switch (orientation) {
            case 1:
            case 3:
            case 6:
            case 8:
                return bitmap;
            case 2:
            case 4:
            case 5:
            case 7: {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Matrix matrix = new Matrix();
                // 2 and 7 flip left-right, 4 and 5 flip top-bottom; scaling about the centre keeps
                // the image in place, e.g. a 100x50 bitmap flips around (50, 25).
                if (orientation == 2 || orientation == 7) {
                    matrix.setScale(-1.0F, 1.0F, width / 2.0F, height / 2.0F);
                } else {
                    matrix.setScale(1.0F, -1.0F, width / 2.0F, height / 2.0F);
                }
                Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                // createBitmap may hand back the same object, so the source is recycled only when
                // a new bitmap was made.
                if (result != bitmap) {
                    bitmap.recycle();
                }
                return result;
            }
            default:
                Log.e("ImageUtils", "Unknown EXIF orientation: " + orientation);
                return bitmap;
        }
    }

    /**
     * Zero passes; a negative value fails with a message such as "size (-3) must be >= 0".
     */
    public static void requireNonNegative(String name, long value) {
        if (value >= 0) {
            return;
        }
        throw new IllegalArgumentException(name + " (" + value + ") must be >= 0");
    }

    public static CornerInfo getRoundedCornerInfo(Display display, int position) {
        // Rounded-corner data needs API 31; on older devices, or when the display reports no
        // corner at that position, the result is null.
        if (Build.VERSION.SDK_INT < 31) {
            return null;
        }
        RoundedCorner rc = display.getRoundedCorner(position);
        if (rc == null) {
            return null;
        }

        int cornerPosition = rc.getPosition();
        // Corners are numbered clockwise from top-left, so bottom-right is 2 and bottom-left is 3.
        int corner = switch (cornerPosition) {
            case RoundedCorner.POSITION_TOP_LEFT -> 0;
            case RoundedCorner.POSITION_TOP_RIGHT -> 1;
            case RoundedCorner.POSITION_BOTTOM_LEFT -> 3;
            case RoundedCorner.POSITION_BOTTOM_RIGHT -> 2;
            default -> throw new IllegalArgumentException(
                    "Invalid position: " + cornerPosition);
        };
        return new CornerInfo(corner, rc.getRadius(), rc.getCenter());
    }

    /**
     * Returns an immutable one-element list; the null check applies to the list, not to obj.
     */
    public static List toSingletonList(Object obj) {
        List<Object> list = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(list, "singletonList(...)");
        return list;
    }

    /**
     * Compares the file's canonical path with the directory's path plus a separator, so /a/b/c is
     * inside /a/b but /a/bc and /a/b itself are not; callers pass an already canonical directory.
     */
    public static final boolean isInsideDirectory(File directory, File file) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        Intrinsics.checkNotNullExpressionValue(canonicalPath, "getCanonicalPath(...)");
        return canonicalPath.startsWith(directory.getPath() + File.separator);
    }

    public static VoicePack findVoicePack(File front_desk_root,
            List<String> searchRoots, String pack) {
        try {
            File model = null;
            File style = null;
            // Limiting the name to 1 to 64 letters, digits, underscores and hyphens keeps
            // separators and dots out, so pack cannot form a path that leaves the root.
            if (!Pattern.compile("[A-Za-z0-9_-]{1,64}").matcher(pack).matches()) {
                throw new TtsException("pack_missing");
            }
            File releaseRoot = new File(front_desk_root, "front-desk-voice-packs/releases").getCanonicalFile();
            // Every search root must resolve to a directory inside the release root, otherwise the
            // whole lookup fails; an empty list leaves model null and also fails.
            for (String path : searchRoots) {
                File root = new File(path).getCanonicalFile();
                Intrinsics.checkNotNull(root);
                if (isInsideDirectory(releaseRoot, root) && root.isDirectory()) {
                    List<File> modelDirs = Arrays.asList(
                            new File[]{new File(root, "onnx"), root});
                    for (File dir : modelDirs) {
                        if (model == null) {
                            // A model directory must contain every required model file inside the release root.
                            boolean hasModel = true;
                            for (String name : OfflineVoicePlugin.REQUIRED_ASSETS) {
                                File candidate = new File(dir, name);
                                if (!isInsideDirectory(releaseRoot, candidate) || !candidate.isFile()) {
                                    hasModel = false;
                                    break;
                                }
                            }
                            if (hasModel) {
                                model = dir.getCanonicalFile();
                                break;
                            }
                        }
                    }
                    // voice_styles/<pack>.json is preferred over <pack>.json; model and style may
                    // end up coming from different roots.
                    List<File> styleFiles = Arrays.asList(
                            new File[]{new File(root, "voice_styles/" + pack + ".json"),
                                    new File(root, pack + ".json")});
                    for (File file : styleFiles) {
                        boolean isFile = file.isFile();
                        if (style == null && isInsideDirectory(releaseRoot, file) && isFile) {
                            style = file.getCanonicalFile();
                            break;
                        }
                    }
                } else {
                    throw new TtsException("pack_missing");
                }
            }
            // Both a model directory and a style file are needed; a missing one throws the same
            // pack_missing code.
            if (model == null) {
                throw new TtsException("pack_missing");
            } else if (style != null) {
                return new VoicePack(model, style);
            } else {
                throw new TtsException("pack_missing");
            }
        } catch (Throwable thrown) {
            // TtsException and checked exceptions such as IOException leave unchanged and
            // undeclared.
            throw sneakyThrow(thrown);
        }
    }

    public abstract String decode(byte[] bytes, int offset, int length) throws B_2;

    public abstract int encode(String text, byte[] out, int offset, int length);

    public abstract int scan(byte[] bytes, int offset, int length);

    // Rethrows checked exceptions (such as IOException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked under erasure, so no ClassCastException occurs; the declared
        // RuntimeException return type only lets callers write throw before the call, which never
        // returns.
        throw (T) thrown;
    }
}
