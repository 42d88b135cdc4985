/*
 * Checks OnnxTextToSpeech's static helpers directly, without a voice pack: text splitting, reading
 * output tensors, wrapping PCM as WAV, and reading files. Every failure is expected as a
 * TtsException whose code says what failed. Robolectric supplies the files folder for readFile,
 * and the ONNX Runtime environment is shared by all the tests.
 */
package app.offlinetts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnnxTextToSpeechTest {
    private final OrtEnvironment environment = OrtEnvironment.getEnvironment();

    private static void assertFails(String code, ThrowingRunnable call) {
        // Fails if the call returns normally, throws another type, or throws with another code.
        assertEquals(code, assertThrows(TtsException.class, call).code);
    }

    @Test
    public void splitTextCutsAtTheMaximumAndKeepsSurrogatePairs() {
        // The outer spaces are dropped, leaving 11 characters, which are cut as 5 + 5 + 1.
        assertEquals(Arrays.asList("abcde", "fghij", "k"), OnnxTextToSpeech.splitText(5, "  abcdefghijk "));
        // A cut at 5 would split the surrogate pair at indexes 4 and 5, so the first chunk stops
        // at "abcd" and the pair starts the next chunk with "ef", 4 chars each.
        assertEquals(Arrays.asList("abcd", "\uD83D\uDE00ef"), OnnxTextToSpeech.splitText(5, "abcd\uD83D\uDE00ef"));
    }

    @Test
    public void tensorToFloatsReadsEachFloatType() throws Exception {
        // try-with-resources closes the native tensors even when an assert fails.
        try (OnnxTensor floats = OnnxTensor.createTensor(environment, FloatBuffer.wrap(new float[]{1.5f, -2f}), new long[]{2});
             OnnxTensor halves = OnnxTensor.createTensor(environment, ShortBuffer.wrap(new short[]{0x0001, 0x7c00, (short) 0xc000}), new long[]{3}, OnnxJavaType.FLOAT16);
             OnnxTensor bfloats = OnnxTensor.createTensor(environment, ShortBuffer.wrap(new short[]{0x3fc0, (short) 0xff80}), new long[]{2}, OnnxJavaType.BFLOAT16)) {
            assertArrayEquals(new float[]{1.5f, -2f}, OnnxTextToSpeech.tensorToFloats(floats, 2), 0f);
            // The half-precision bits convert exactly, a subnormal and an infinity included; the
            // delta 0f demands exact floats.
            assertArrayEquals(new float[]{0x1p-24f, Float.POSITIVE_INFINITY, -2f}, OnnxTextToSpeech.tensorToFloats(halves, 3), 0f);
            // Bfloat16 likewise, negative infinity included.
            assertArrayEquals(new float[]{1.5f, Float.NEGATIVE_INFINITY}, OnnxTextToSpeech.tensorToFloats(bfloats, 2), 0f);
            // Asking for 1 value from a 2-value tensor fails instead of returning part of it.
            assertFails("synthesis_failed", () -> OnnxTextToSpeech.tensorToFloats(floats, 1));
        }
        try (OnnxTensor empty = OnnxTensor.createTensor(environment, FloatBuffer.allocate(0), new long[]{0})) {
            // An empty tensor fails too.
            assertFails("synthesis_failed", () -> OnnxTextToSpeech.tensorToFloats(empty, 1));
        }
    }

    @Test
    public void toWavAddsAHeaderToEvenPcm() {
        // The output is the PCM plus a 44-byte header, so 6 bytes in gives 50 out.
        assertEquals(44 + 6, OnnxTextToSpeech.toWav(new byte[6], 16_000).length);
        // An odd byte count fails, and so does empty PCM.
        assertFails("synthesis_failed", () -> OnnxTextToSpeech.toWav(new byte[3], 16_000));
        assertFails("synthesis_failed", () -> OnnxTextToSpeech.toWav(new byte[0], 16_000));
    }

    @Test
    public void readFileRefusesFoldersAndMissingFiles() {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        // A folder and a missing file both give model_load_failed.
        assertFails("model_load_failed", () -> OnnxTextToSpeech.readFile(folder));
        assertFails("model_load_failed", () -> OnnxTextToSpeech.readFile(new File(folder, "missing.json")));
    }
}
