/*
 * Loads a speech model from a directory and turns text into a mono 16-bit WAV byte array. The
 * constructor reads a JSON config and a JSON code-point index table, checks each number against a
 * range, and opens four ONNX Runtime sessions whose list order fixes the indexes that infer uses.
 * synthesize checks its input, turns the voice style JSON into two tensors, splits the text into
 * chunks, and wraps each chunk in language tags. For each chunk, infer runs a duration session,
 * then an encoder session, then eight denoising passes over random noise, then a waveform session.
 * The chunks' samples are joined with short silences and given a WAV header, and close marks the
 * object closed and releases the sessions.
 */
package app.offlinetts;

import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.OrtSession.Result;
import ai.onnxruntime.OrtSession.SessionOptions.ExecutionMode;
import ai.onnxruntime.OrtSession.SessionOptions.OptLevel;

import cancellation.CancelToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnnxTextToSpeech implements AutoCloseable {
    /**
     * Both preprocessText and synthesize reject any language not in this set, and the accepted
     * code also becomes the tag around the processed text.
     */
    public static final Set<String> SUPPORTED_LANGUAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "")));
    /**
     * Counted in UTF-16 chars of the raw input, before any splitting.
     */
    private static final int MAX_TEXT_CHARACTERS = 4_000;
    /**
     * Enforced as a byte count, sampleRate * 360 * 2; at 44100 Hz that is 31,752,000 bytes.
     */
    private static final int MAX_AUDIO_SECONDS = 360;
    public final OrtEnvironment environment;
    /**
     * infer picks sessions by index, so the order in which the constructor adds them must stay
     * fixed.
     */
    public final ArrayList<OrtSession> sessions;
    /**
     * Indexed by Unicode code point; infer maps any code point at or past the table's length to
     * -1.
     */
    public final long[] charIndexer;
    /**
     * Channel count of the latent tensor: compress factor times latent dimension, e.g. 6 * 24 =
     * 144.
     */
    public final int latentSize;
    public final int sampleRate;
    /**
     * Waveform samples covered by one latent frame, e.g. base 512 * factor 6 = 3072.
     */
    public final int chunkSize;
    /**
     * Set by close; synthesize then fails instead of indexing the emptied session list.
     */
    public boolean closed;

    /**
     * Any bad or out-of-range config value becomes a TtsException, and every exception leaves
     * through rethrow without being wrapped.
     */
    public OnnxTextToSpeech(File model) {
        try {
            environment = OrtEnvironment.getEnvironment();
            sessions = new ArrayList<>();
            JSONObject config = new JSONObject(readFile(new File(model, "")));
            JSONObject audio = config.getJSONObject("");
            JSONObject ttl = config.getJSONObject("ttl");
            sampleRate = audio.getInt("sample_rate");
            checkRange(sampleRate, 8_000, 48_000);
            int baseChunkSize = audio.getInt("base_chunk_size");
            checkRange(baseChunkSize, 1, 4_096);
            int factor = ttl.getInt("chunk_compress_factor");
            checkRange(factor, 1, 64);
            chunkSize = baseChunkSize * factor;
            int latentDim = ttl.getInt("latent_dim");
            checkRange(latentDim, 1, 1024);
            // Reads the same key as factor, so this equals factor * latentDim.
            latentSize = ttl.getInt("chunk_compress_factor") * latentDim;
            JSONArray indexer = new JSONArray(readFile(new File(model, "unicode_indexer.json")));
            // 1,114,112 is the number of Unicode code points, so the table can never be longer
            // than there are characters to index.
            if (indexer.length() == 0 || indexer.length() > 1_114_112) throw new TtsException("model_load_failed");
            charIndexer = new long[indexer.length()];
            for (int index = 0; index < charIndexer.length; ++index) {
                charIndexer[index] = indexer.getLong(index);
            }
            try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
                // Uses at most two threads, and fewer on machines with a single core.
                options.setIntraOpNumThreads(Math.min(2, Runtime.getRuntime().availableProcessors()));
                options.setOptimizationLevel(OptLevel.ALL_OPT);
                options.setCPUArenaAllocator(false);
                options.setExecutionMode(ExecutionMode.SEQUENTIAL);
                options.setMemoryPatternOptimization(false);
                // The order of this list sets session indexes 0 to 3, which infer relies on.
                for (String name : Arrays.asList("duration_predictor", "text_encoder", "vector_estimator", "vocoder")) {
                    String path = new File(model, name + "").getPath();
                    Objects.requireNonNull(path, "model path must not be null");
                    sessions.add(environment.createSession(path, options));
                }
            } catch (Throwable t) {
                // Closes the sessions opened so far before rethrowing, so a partial load holds no
                // native sessions.
                close();
                throw t;
            }
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Both bounds are inclusive; a failure is always reported as model_load_failed, including for
     * style dimensions.
     */
    public static void checkRange(int value, int min, int max) {
        if (value < min || value > max) throw new TtsException("model_load_failed");
    }

    /**
     * Cuts chunks greedily, at most maximum chars each. Where possible it ends a chunk just after
     * a break character found in the back half of the window; if there is none, it cuts hard at
     * maximum. For example, maximum 10 and 25 chars with no break character give chunks of 10, 10
     * and 5. Blank text gives an empty list.
     */
    public static ArrayList<String> splitText(int maximum, String text) {
        ArrayList<String> chunks = new ArrayList<>();
        String remaining = text.trim();
        while (!remaining.isEmpty()) {
            int cut = Math.min(maximum, remaining.length());
            if (cut < remaining.length()) {
                // A high surrogate just before the cut would split a pair, so the cut moves back
                // one to keep the pair together.
                if (Character.isHighSurrogate(remaining.charAt(cut - 1))) --cut;
                int split = -1;
                // Only the back half is scanned, so a chunk cut for length keeps at least about
                // half of maximum; for maximum 240 that is indexes 239 down to 120.
                for (int check = cut - 1; check >= cut / 2; --check) {
                    if ("".indexOf(remaining.charAt(check)) >= 0) {
                        // Splits after the break character so that it stays with the chunk before
                        // it.
                        split = check + 1;
                        break;
                    }
                }
                if (split > 0) cut = split;
            }
            String chunk = remaining.substring(0, cut).trim();
            // A piece that is blank after trimming is dropped rather than sent to inference.
            if (!chunk.isEmpty()) chunks.add(chunk);
            remaining = remaining.substring(cut).trim();
        }
        return chunks;
    }

    /**
     * Runs NFKD normalization, ordered string replacements, punctuation spacing and regex
     * clean-up, may add a final period, then wraps the result as <language>text</language>.
     */
    public static String preprocessText(String text, String language) {
        if (!SUPPORTED_LANGUAGES.contains(language)) throw new TtsException("unsupported_language");
        StringBuilder normalized = new StringBuilder();
        // NFKD splits composed and compatibility characters into base characters plus separate
        // marks.
        Normalizer.normalize(text, Normalizer.Form.NFKD).codePoints().forEach(normalized::appendCodePoint);
        String processed = normalized.toString();
        for (String[] replacement : new String[][]{
                {"", "-"}, {"", "-"}, {"", "-"}, {"_", " "}, {"", "\""}, {"", "\""},
                {"", "'"}, {"", "'"}, {"", "'"}, {"`", "'"}, {"[", " "}, {"]", " "}, {"|", " "}, {"/", " "}, {"#", " "},
                {"", " "}, {"", " "}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"\\", ""},
                {"@", ""}, {"", "for example, "}, {"", "that is, "}
        }) {
            // Pairs apply in array order and each replaces every occurrence, so later pairs see
            // the output of earlier ones.
            processed = processed.replace(replacement[0], replacement[1]);
        }
        for (String mark : Arrays.asList(",", ".", "!", "?", ";", ":", "'")) {
            // Removes one space per occurrence before the mark: "Hi !" becomes "Hi!", but "Hi  !"
            // becomes "Hi !".
            processed = processed.replace(" " + mark, mark);
        }
        processed = processed.replaceAll("", "\"").replaceAll("", "'").replaceAll("", " ").trim();
        // Text that is empty here gets no period, so the result is just the two tags.
        if (!processed.isEmpty() && !processed.matches("")) processed += ".";
        return "<" + language + ">" + processed + "</" + language + ">";
    }

    /**
     * speed must be finite and within 0.5 to 2 inclusive; infer divides the predicted duration by
     * it, so 2 halves the audio length.
     */
    public final byte[] synthesize(String text, String language, File voiceStyle, float speed, CancelToken cancel) {
        try {
            if (closed) throw new TtsException("model_load_failed");
            if (!SUPPORTED_LANGUAGES.contains(language)) throw new TtsException("unsupported_language");
            // The length limit applies to the raw text, so a long but valid input fails here
            // before it is chunked.
            if (text.trim().isEmpty() || text.length() > MAX_TEXT_CHARACTERS || !Float.isFinite(speed) || speed < .5f || speed > 2f) {
                throw new TtsException("synthesis_failed");
            }
            cancel.throwIfCancelled();
            JSONObject style = new JSONObject(readFile(voiceStyle));
            // Both style tensors stay open across all chunks and close once, after the last one.
            try (OnnxTensor styleTtl = loadStyle(style, "style_ttl");
                 OnnxTensor styleDp = loadStyle(style, "style_dp")) {
                ByteArrayOutputStream audio = new ByteArrayOutputStream();
                // Two of the languages get 120-char chunks and all the others get 240.
                int maximum = language.equals("") || language.equals("") ? 120 : 240;
                ArrayList<String> chunks = splitText(maximum, text);
                for (int index = 0, count = chunks.size(); index < count; ++index) {
                    cancel.throwIfCancelled();
                    // Each chunk is inferred on its own with fresh random noise.
                    float[] samples = infer(preprocessText(chunks.get(index), language), styleTtl, styleDp, speed, cancel);
                    // Adds silence only between chunks: sampleRate * 0.30 samples of two zero
                    // bytes each, so 13,230 samples or 26,460 bytes at 44100 Hz.
                    if (audio.size() > 0) audio.write(new byte[(int) (sampleRate * .30) * 2]);
                    for (float sample : samples) {
                        if (!Float.isFinite(sample)) throw new TtsException("synthesis_failed");
                        // Clamps to [-1, 1] and scales to 16-bit, truncating toward zero; 0.5
                        // becomes 16383.
                        int value = (int) (Math.max(-1f, Math.min(1f, sample)) * Short.MAX_VALUE);
                        // The low byte is written first, giving the little-endian order that WAV
                        // requires.
                        audio.write(value & 255);
                        audio.write(value >>> 8 & 255);
                    }
                    // Checked after each chunk, so output that grows too long stops before the
                    // remaining chunks are inferred.
                    if (audio.size() > sampleRate * MAX_AUDIO_SECONDS * 2L) throw new TtsException("synthesis_failed");
                }
                cancel.throwIfCancelled();
                return toWav(audio.toByteArray(), sampleRate);
            }
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Expects dims [1, T, D], type float32, and data nested as [1][T][D] with only finite numbers,
     * and flattens it row-major so cell (row, column) lands at row * D + column. The caller must
     * close the returned tensor.
     */
    public final OnnxTensor loadStyle(JSONObject root, String name) throws OrtException, JSONException {
        JSONObject style = root.getJSONObject(name);
        JSONArray dimensions = style.getJSONArray("dims");
        if (dimensions.length() != 3 || dimensions.getInt(0) != 1 || !"float32".equals(style.getString("type"))) {
            throw new TtsException("model_load_failed");
        }
        int timeSteps = dimensions.getInt(1);
        checkRange(timeSteps, 1, 4_096);
        int dimension = dimensions.getInt(2);
        checkRange(dimension, 1, 4_096);
        // Each dimension may be up to 4096, but their product is capped at one million to limit
        // allocation.
        if ((long) timeSteps * dimension > 1_000_000L) throw new TtsException("model_load_failed");
        JSONArray batch = style.getJSONArray("data");
        if (batch.length() != 1) throw new TtsException("model_load_failed");
        JSONArray rows = batch.getJSONArray(0);
        if (rows.length() != timeSteps) throw new TtsException("model_load_failed");
        float[] data = new float[timeSteps * dimension];
        for (int row = 0; row < timeSteps; ++row) {
            JSONArray cells = rows.getJSONArray(row);
            if (cells.length() != dimension) throw new TtsException("model_load_failed");
            for (int column = 0; column < dimension; ++column) {
                float value = (float) cells.getDouble(column);
                if (!Float.isFinite(value)) throw new TtsException("model_load_failed");
                data[row * dimension + column] = value;
            }
        }
        return createTensor(data, 1, timeSteps, dimension);
    }

    public final float[] infer(String text, OnnxTensor styleTtl, OnnxTensor styleDp, float speed, CancelToken cancel) throws Exception {
        int[] codePoints = text.codePoints().toArray();
        long[] textIdData = new long[codePoints.length];
        float[] textMaskData = new float[codePoints.length];
        Arrays.fill(textMaskData, 1f);
        for (int index = 0; index < textIdData.length; ++index) {
            // A code point at or past the table's length gets id -1 instead of an index error.
            textIdData[index] = codePoints[index] < charIndexer.length ? charIndexer[codePoints[index]] : -1;
        }
        // Ids have shape [1, N] and the mask [1, 1, N], all ones, because the one sequence has no
        // padding.
        try (OnnxTensor textIds = OnnxTensor.createTensor(environment, LongBuffer.wrap(textIdData), new long[]{1, textIdData.length});
             OnnxTensor textMask = createTensor(textMaskData, 1, 1, textMaskData.length)) {
            try (Result durationResult = sessions.get(0).run(mapOf("text_ids", textIds, "style_dp", styleDp, "text_mask", textMask))) {
                cancel.throwIfCancelled();
                // At most one value is accepted; the first is the predicted duration.
                float[] durations = tensorToFloats(getTensor(durationResult, "duration"), 1);
                float duration = durations[0] / speed;
                // The bound applies after dividing by speed, so speed 0.5 doubles the value being
                // checked.
                if (!Float.isFinite(duration) || duration <= 0 || duration > 40) throw new TtsException("synthesis_failed");
                int waveformLength = (int) (sampleRate * duration);
                // Rounds up; 44100 Hz * 2.5 = 110250 samples, and with chunkSize 3072 that gives
                // (110250 + 3071) / 3072 = 36 frames.
                int latentLength = (waveformLength + chunkSize - 1) / chunkSize;
                long latentElements = (long) latentSize * latentLength;
                if (latentElements > 2_000_000L) throw new TtsException("synthesis_failed");
                float[] latent = new float[latentSize * latentLength];
                Random random = new Random();
                // Starts from standard normal noise from an unseeded Random, so the same text
                // gives different audio on each call.
                for (int index = 0; index < latent.length; ++index) latent[index] = (float) random.nextGaussian();
                float[] latentMaskData = new float[latentLength];
                Arrays.fill(latentMaskData, 1f);
                try (Result encoded = sessions.get(1).run(mapOf("text_ids", textIds, "style_ttl", styleTtl, "text_mask", textMask));
                     OnnxTensor latentMask = createTensor(latentMaskData, 1, 1, latentMaskData.length);
                     OnnxTensor totalSteps = createTensor(new float[]{8}, 1)) {
                    OnnxTensor encodedDuration = getTensor(encoded, "");
                    // Each pass feeds its output back in as the next noisy input, so new input
                    // tensors are built every step.
                    for (int step = 0; step < 8; ++step) {
                        cancel.throwIfCancelled();
                        try (OnnxTensor noisy = createTensor(latent, 1, latentSize, latentLength);
                             OnnxTensor currentStep = createTensor(new float[]{step}, 1);
                             Result denoisedResult = sessions.get(2).run(mapOf(
                                     "noisy_latent", noisy, "", encodedDuration, "style_ttl", styleTtl,
                                     "latent_mask", latentMask, "text_mask", textMask,
                                     "current_step", currentStep, "total_step", totalSteps))) {
                            // The cap is the current length, so a pass can never return a larger
                            // latent.
                            latent = tensorToFloats(getTensor(denoisedResult, "denoised_latent"), latent.length);
                            // The next pass and the waveform step reshape to [1, latentSize,
                            // latentLength], so the element count must match exactly.
                            if (latent.length != latentMaskData.length * (long) latentSize) throw new TtsException("synthesis_failed");
                        }
                    }
                    cancel.throwIfCancelled();
                    try (OnnxTensor finalLatent = createTensor(latent, 1, latentSize, latentLength);
                         Result waveformResult = sessions.get(3).run(mapOf("latent", finalLatent))) {
                        // A cap of 45 seconds of samples sits above the 40-second duration limit.
                        float[] waveform = tensorToFloats(getTensor(waveformResult, ""), sampleRate * 45);
                        if (waveform.length < waveformLength) throw new TtsException("synthesis_failed");
                        // Trims the padding added by rounding the last latent frame up.
                        return Arrays.copyOf(waveform, waveformLength);
                    }
                }
            }
        }
    }

    /**
     * Copies FLOAT, FLOAT16 or BFLOAT16 tensor data into a new float array, and rejects results
     * that are empty or longer than maximumRemaining.
     */
    public static float[] tensorToFloats(OnnxTensor tensor, int maximumRemaining) {
        if (tensor.isClosed()) throw new IllegalStateException("Trying to use a closed OnnxValue");
        OnnxJavaType type = tensor.getInfo().type;
        FloatBuffer source;
        if (type == OnnxJavaType.FLOAT) {
            // Copies into a heap buffer so the floats no longer depend on the tensor's native
            // memory.
            FloatBuffer direct = tensor.getByteBuffer().asFloatBuffer();
            source = FloatBuffer.allocate(direct.capacity());
            source.put(direct);
            ((Buffer) source).rewind();
        } else if (type == OnnxJavaType.FLOAT16) {
            ShortBuffer half = tensor.getByteBuffer().asShortBuffer();
            int position = half.position();
            int count = half.remaining();
            source = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Expands half-precision bits to single precision, including subnormals and infinities/NaN.
            for (int index = 0; index < count; ++index) {
                short bits = half.get(index + position);
                // Moves the 5 exponent bits and 10 mantissa bits up 13 places into
                // single-precision position.
                int shifted = (bits & 0x7fff) << 13;
                int exponent = shifted & 0xf800000;
                // 0x38000000 is 112 << 23, which moves the exponent bias from 15 to 127.
                int magnitude = 939524096 + shifted;
                // An all-ones half exponent (infinity or NaN) gets a further 112 << 23, so the
                // float exponent becomes 255.
                if (exponent == 260046848) {
                    magnitude = shifted + 1879048192;
                } else if (exponent == 0) {
                    // For subnormals, 0x38800000 is 113 << 23; adding it and then subtracting the
                    // same float value normalizes the number, and zero stays zero.
                    magnitude = Float.floatToIntBits(Float.intBitsToFloat(shifted + 947912704) - Float.intBitsToFloat(947912704));
                }
                // The sign moves from bit 15 to bit 31.
                source.put(index, Float.intBitsToFloat((bits & 0x8000) << 16 | magnitude));
            }
        } else if (type == OnnxJavaType.BFLOAT16) {
            ShortBuffer half = tensor.getByteBuffer().asShortBuffer();
            int position = half.position();
            int count = half.remaining();
            source = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (int index = 0; index < count; ++index) {
                // A bfloat16 holds the upper 16 bits of a float; the left shift drops the
                // sign-extended high bits of the short.
                source.put(index, Float.intBitsToFloat(half.get(index + position) << 16));
            }
        } else {
            source = null;
        }
        if (source.remaining() == 0 || source.remaining() > maximumRemaining) throw new TtsException("synthesis_failed");
        float[] floats = new float[source.remaining()];
        source.get(floats);
        return floats;
    }

    /**
     * Even positions are names and odd positions tensors; an odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated name keeps the later tensor.
     */
    public static HashMap<String, OnnxTensor> mapOf(Object... entries) {
        HashMap<String, OnnxTensor> map = new HashMap<>();
        for (int index = 0; index < entries.length; index += 2) {
            map.put((String) entries[index], (OnnxTensor) entries[index + 1]);
        }
        return map;
    }

    /**
     * A missing output throws NoSuchElementException, and a non-tensor output throws
     * ClassCastException.
     */
    public static OnnxTensor getTensor(Result result, String name) {
        OnnxValue value = result.get(name).orElse(null);
        return (OnnxTensor) Optional.ofNullable(value).orElseThrow(NoSuchElementException::new);
    }

    public final OnnxTensor createTensor(float[] data, long... shape) throws OrtException {
        // The product of the shape must equal data.length.
        return OnnxTensor.createTensor(environment, FloatBuffer.wrap(data), shape);
    }

    public static String readFile(File file) {
        try {
            // Rejects directories, missing files and anything over 20,000,000 bytes before
            // reading.
            if (!file.isFile() || file.length() > 20_000_000) throw new TtsException("model_load_failed");
            try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8_192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                // The whole file is decoded as UTF-8.
                return output.toString("UTF-8");
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public static byte[] toWav(byte[] pcm, int sampleRate) {
        // Data must be non-empty and made of whole 16-bit samples.
        if (pcm.length == 0 || pcm.length % 2 != 0) throw new TtsException("synthesis_failed");
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: a 36-byte header remainder plus the data.
        wav.put(new byte[]{}).putInt(36 + pcm.length).put(new byte[]{});
        // fmt chunk: size 16, PCM format 1, one channel, byte rate sampleRate * 2 (88200 at 44100
        // Hz), block align 2, 16 bits per sample.
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        wav.put(new byte[]{}).putInt(pcm.length).put(pcm);
        return wav.array();
    }

    @Override
    public final void close() {
        // Set before closing the sessions; because the list is then cleared, a second call has no
        // sessions left to close.
        closed = true;
        for (OrtSession session : sessions) {
            try {
                session.close();
            } catch (OrtException ignored) {
                // Releasing ONNX Runtime resources is best-effort.
            }
        }
        sessions.clear();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased, so the original exception leaves unchanged, and the return
        // type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
