/*
 * Drives the plug-in through Host just as the app would and checks the reply text for each
 * outcome: success value, error code or not implemented. Each test gets a fresh Robolectric
 * application, a Host attached in attach, and 3 GiB reported free. pack builds its packs under the
 * release path. The queued tests hold the OrtEnvironment class lock so that two synthesize
 * requests stay in flight while cancel, dispose, memory events or further sends are made, then
 * read how the held-back request ends.
 */
package app.offlinetts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ai.onnxruntime.OrtEnvironment;
import android.app.Application;
import android.content.ComponentCallbacks2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineVoicePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private File releases;

    @Before
    public void attach() {
        // 3 GiB free, so the memory check passes unless a test lowers it.
        Host.reportMemory(app, 3L << 30);
        releases = new File(app.getFilesDir(), "front-desk-voice-packs/releases");
        host = new Host(app);
    }

    // A release folder holding every required model file and voice_styles/<voice>.json.
    private String pack(String name, String voice) throws IOException {
        File root = new File(releases, name);
        // mkdirs also creates the release folder and its parents; each asset gets a single byte,
        // which is enough for the pack to be found.
        new File(root, "voice_styles").mkdirs();
        for (String asset : OfflineVoicePlugin.REQUIRED_ASSETS) Files.write(new File(root, asset).toPath(), new byte[]{1});
        // With voice null no style file is written.
        if (voice != null) Files.write(new File(root, "voice_styles/" + voice + ".json").toPath(), "{}".getBytes());
        return root.getPath();
    }

    private static Map<String, Object> arguments(Object... entries) {
        Map<String, Object> map = new HashMap<>();
        // Entries alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int index = 0; index < entries.length; index += 2) map.put((String) entries[index], entries[index + 1]);
        return map;
    }

    private Map<String, Object> synthesize(String id, String voice, List<String> dirs) {
        // Valid by default, with non-blank text, language "" and speed 1.0, so a test can change
        // one field to reach one check.
        return arguments("requestId", id, "text", "Hello there.", "language", "", "voiceId", voice, "assetDirectories", dirs, "speed", 1.0);
    }

    private String reply(String method, Map<String, Object> arguments) throws InterruptedException {
        // null when no reply comes within 60 s, so an assert then fails instead of hanging.
        return host.send(method, arguments).await(60);
    }

    @Test
    public void freeDiskBytesReportsUsableBytesOfFilesFolder() throws Exception {
        // The success value is a number; the 64 << 20 (64 MiB) tolerance covers usable space
        // changing between the plug-in's reading and this one.
        long free = Long.parseLong(reply("freeDiskBytes", null).substring("success ".length()));
        assertEquals(app.getFilesDir().getUsableSpace(), free, 64 << 20);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertEquals("not implemented", reply("speak", null));
    }

    @Test
    public void invalidArgumentsAreRefused() throws Exception {
        // A complete pack, so each refusal below comes from the one changed argument and not from
        // the pack.
        List<String> dirs = Collections.singletonList(pack("p", "v"));
        Map<String, Object> blank = synthesize("a", "v", dirs);
        blank.put("text", "  ");
        Map<String, Object> fast = synthesize("a", "v", dirs);
        fast.put("speed", 3);
        Map<String, Object> english = synthesize("a", "v", dirs);
        english.put("language", "en");
        assertEquals("error synthesis_failed", reply("synthesize", blank));
        assertEquals("error synthesis_failed", reply("synthesize", fast));
        // Elsewhere one directory reaches later checks, while both an empty list and nine copies
        // of a valid one are refused.
        assertEquals("error synthesis_failed", reply("synthesize", synthesize("a", "v", Collections.emptyList())));
        assertEquals("error synthesis_failed", reply("synthesize", synthesize("a", "v", Collections.nCopies(9, dirs.get(0)))));
        // Only the language fault has its own code; the other argument faults share
        // synthesis_failed.
        assertEquals("error unsupported_language", reply("synthesize", english));
    }

    @Test
    public void packsThatCannotBeFoundAreMissing() throws Exception {
        String complete = pack("p", "v");
        File outside = new File(app.getFilesDir(), "elsewhere");
        outside.mkdirs();
        // A voice id holding .., a directory outside releases, and a voice with no style file all
        // report pack_missing.
        assertEquals("error pack_missing", reply("synthesize", synthesize("a", "../v", Collections.singletonList(complete))));
        assertEquals("error pack_missing", reply("synthesize", synthesize("a", "v", Collections.singletonList(outside.getPath()))));
        assertEquals("error pack_missing", reply("synthesize", synthesize("a", "w", Collections.singletonList(complete))));
    }

    @Test
    public void lowDeviceMemoryRefusesToLoad() throws Exception {
        // 300L << 20 is 300 MiB available, against the 216 MiB threshold that Host reports.
        Host.reportMemory(app, 300L << 20);
        assertEquals("error out_of_memory", reply("synthesize", synthesize("a", "v", Collections.singletonList(pack("p", "v")))));
    }

    // The engine's hidden config file name stops a complete pack once ONNX Runtime has loaded.
    @Test
    public void completePackReachesTheEngine() throws Exception {
        assertEquals("error model_load_failed", reply("synthesize", synthesize("a", "v", Collections.singletonList(pack("p", "v")))));
    }

    // Holds the lock that loading the engine takes, so request "a" holds the worker and "b" waits
    // behind it while the calls in between run; gives b's reply.
    private String queuedReply(Runnable between) throws Exception {
        List<String> dirs = Collections.singletonList(pack("p", "v"));
        Host.Reply first;
        Host.Reply second;
        synchronized (OrtEnvironment.class) {
            first = host.send("synthesize", synthesize("a", "v", dirs));
            second = host.send("synthesize", synthesize("b", "v", dirs));
            // The calls made here read text at once, without await, so they check replies given
            // during the call itself.
            between.run();
        }
        // Awaiting a first lets it finish before b's reply is read; a's own reply is not checked.
        first.await(60);
        return second.await(60);
    }

    @Test
    public void requestsInFlightAreLimited() throws Exception {
        // While a and b are held, a second b and a new c are both refused at once with cancelled,
        // and the first b still goes on to model_load_failed.
        String[] refused = new String[2];
        assertEquals("error model_load_failed", queuedReply(() -> {
            refused[0] = host.send("synthesize", synthesize("b", "v", Collections.singletonList(releases.getPath() + "/p"))).text;
            refused[1] = host.send("synthesize", synthesize("c", "v", Collections.singletonList(releases.getPath() + "/p"))).text;
        }));
        assertEquals(Arrays.asList("error cancelled", "error cancelled"), Arrays.asList(refused));
    }

    @Test
    public void cancelEndsAQueuedRequest() throws Exception {
        String[] replies = new String[3];
        assertEquals("error cancelled", queuedReply(() -> {
            // Cancelling b, an id never sent, and a call with no arguments each succeed with null.
            replies[0] = host.send("cancel", arguments("requestId", "b")).text;
            replies[1] = host.send("cancel", arguments("requestId", "unknown")).text;
            replies[2] = host.send("cancel", null).text;
        }));
        assertEquals(Collections.nCopies(3, "success null"), Arrays.asList(replies));
    }

    @Test
    public void disposeCancelsEveryRequest() throws Exception {
        // dispose replies success null at once and ends b, which was still queued.
        assertEquals("error cancelled", queuedReply(() -> assertEquals("success null", host.send("dispose", null).text)));
    }

    @Test
    public void memoryPressureCancelsRequests() throws Exception {
        // Low memory and TRIM_MEMORY_RUNNING_LOW cancel queued work, while
        // TRIM_MEMORY_RUNNING_MODERATE leaves b to reach the engine. Each queuedReply builds a new
        // queued pair and rewrites the same pack.
        assertEquals("error cancelled", queuedReply(app::onLowMemory));
        assertEquals("error cancelled", queuedReply(() -> app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)));
        assertEquals("error model_load_failed", queuedReply(() -> app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)));
    }

    @Test
    public void detachRemovesTheHandler() {
        // After detach nothing takes the call: it is not delivered and has no reply text, even
        // without awaiting.
        host.plugin.onDetachedFromEngine(host.binding);
        Host.Reply reply = host.send("freeDiskBytes", null);
        assertFalse(reply.delivered);
        assertNull(reply.text);
    }
}
