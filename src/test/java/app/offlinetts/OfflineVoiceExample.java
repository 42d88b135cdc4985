/*
 * main hands its arguments to the test through system properties, because JUnitCore builds Run
 * itself and passes it nothing. It exits with 0 only if Run passed. Run sends every call in the
 * file before waiting on any reply, so later calls such as cancel reach the plug-in while earlier
 * ones are still running. Host events take effect at their place in the file. Replies are then
 * awaited and printed in sending order, each under the method name it answers.
 */
package app.offlinetts;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app's part under Robolectric: attaches the plug-in, sends it the calls in a file,
 * one a line (the method name, then its arguments as a JSON object), and prints each reply.
 * "!lowMemory", "!trimMemory {"level": N}" and "!detach" are the host's own events, and
 * "!memory {"available": BYTES}" sets the memory that the device reports. A voice-pack
 * folder given after the file is copied into the app's release folder, whose path stands for
 * $RELEASES in the calls.
 *
 * mvn -q test-compile exec:exec -Dcalls=example/calls.txt [-Dpack=FOLDER]
 */
public final class OfflineVoiceExample {
    public static void main(String[] args) {
        // args[0] is required; with no arguments main throws before any test starts.
        System.setProperty("example.calls", args[0]);
        if (args.length > 1) System.setProperty("example.pack", args[1]);
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // 3L << 30 is 3 GiB free, so loading is not refused for memory unless a !memory line
            // lowers it.
            Host.reportMemory(app, 3L << 30);
            // This is the same release path the plug-in tests build packs under; those tests show
            // that a folder outside it is refused as pack_missing.
            File releases = new File(app.getFilesDir(), "front-desk-voice-packs/releases");
            String pack = System.getProperty("example.pack");
            // The pack keeps its folder name: a folder named voice1 lands in releases/voice1.
            // Files.copy throws if a file is already there.
            if (pack != null) copy(new File(pack).toPath(), new File(releases, new File(pack).getName()).toPath());
            Host host = new Host(app);
            List<String> sent = new ArrayList<>();
            List<Host.Reply> replies = new ArrayList<>();
            for (String line : Files.readAllLines(new File(System.getProperty("example.calls")).toPath())) {
                // $RELEASES is replaced before splitting, and the line splits once at the first
                // run of whitespace: synthesize {"requestId": "a"} gives the method and its JSON.
                String[] parts = line.replace("$RELEASES", releases.getPath()).trim().split("\\s+", 2);
                // A blank line trims to an empty method name; blank lines and # lines are both
                // skipped and send nothing.
                if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
                // With no JSON the arguments are {}; malformed JSON throws and fails the run.
                JSONObject arguments = new JSONObject(parts.length > 1 ? parts[1] : "{}");
                // Host events act immediately, between the sends around them, and add nothing to
                // print; !trimMemory and !memory throw if their number is missing.
                if (parts[0].equals("!lowMemory")) app.onLowMemory();
                else if (parts[0].equals("!trimMemory")) app.onTrimMemory(arguments.getInt("level"));
                else if (parts[0].equals("!memory")) Host.reportMemory(app, arguments.getLong("available"));
                else if (parts[0].equals("!detach")) host.plugin.onDetachedFromEngine(host.binding);
                else {
                    // sent and replies grow together, so index i in one belongs to index i in the
                    // other.
                    sent.add(parts[0]);
                    // The plug-in gets plain Java maps and lists, never org.json types, and always
                    // a map, which may be empty but is never null.
                    replies.add(host.send(parts[0], (Map<String, ?>) plain(arguments)));
                }
            }
            for (int index = 0; index < replies.size(); ++index) {
                Host.Reply reply = replies.get(index);
                // Undelivered calls, e.g. after !detach, are not awaited. Each other call waits up
                // to 120 s, though a reply that came during an earlier wait is already there.
                String text = reply.delivered ? reply.await(120) : "reached nothing";
                System.out.println(sent.get(index) + ": " + (text == null ? "no reply" : text));
            }
        }

        /**
         * Recurses through arrays and objects: {"dirs": ["x"], "v": null} becomes a HashMap
         * holding the List ["x"] and a Java null. Other values pass through as org.json parsed
         * them.
         */
        private static Object plain(Object json) {
            if (json instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int index = 0; index < ((JSONArray) json).length(); ++index) list.add(plain(((JSONArray) json).opt(index)));
                return list;
            }
            if (!(json instanceof JSONObject)) return json == JSONObject.NULL ? null : json;
            Map<String, Object> map = new HashMap<>();
            ((JSONObject) json).keys().forEachRemaining(key -> map.put(key, plain(((JSONObject) json).opt(key))));
            return map;
        }

        private static void copy(Path from, Path to) throws IOException {
            // Files.walk lists a folder before its contents, so each directory exists before files
            // are copied into it. The root relativizes to an empty path and maps to the target
            // itself.
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path target = to.resolve(from.relativize(path).toString());
                    if (Files.isDirectory(path)) Files.createDirectories(target);
                    else Files.copy(path, target);
                }
            }
        }
    }
}
