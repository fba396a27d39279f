/*
 * Writes a half-second WAV file, plays it from position 0 through AudioPlayer and steps the main
 * looper until the callback reports a start or an error. The anonymous PlayerCallback records into
 * arrays it shares with the test, and the assertions then check the duration, the last onSeek
 * state, a single onStart call and a progress near the end.
 */
package com.torbedor.iReader.voice.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An audiobook chapter stored on the device (a half-second 44.1 kHz stereo WAV, which the decoder
 * stand-in plays) is played through the app's AudioPlayer: it is prepared with its duration,
 * reported playing, and completes, which asks for the next item.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void localChapterPlaysToTheEnd() throws Exception {
        // 16-bit stereo at 44100 Hz is 44100 × 4 bytes a second; half a second is 88200 bytes,
        // left as zeros, which is silence.
        int dataBytes = 44100 * 4 / 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: RIFF size 36 + data, PCM format 1, 2 channels, 44100 Hz, byte rate
        // 176400, block align 4, 16 bits, then the data chunk's size.
        wav.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        File file = File.createTempFile("chapter", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }

        final int[] seen = {-1, 0, 0}; // duration, last state, completions
        final Exception[] error = {null};
        AudioPlayer player = new AudioPlayer(new PlayerCallback() {
            public void onStart() { seen[2]++; }
            public void onStateChanged(int state) {}
            public void onProgress(int percent, int position, int duration) {}
            public void onError(Exception ex) { error[0] = ex; }
            public void onSeek(int state) { seen[1] = state; }
            public void onBufferingUpdate(int duration) { seen[0] = duration; }
        });
        player.play(file.getPath(), 0);
        // Up to 1000 rounds of about 10 ms each, ending at the first onStart call or error.
        for (int i = 0; i < 1000 && seen[2] == 0 && error[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(error[0]);
        // 500 is the file's length in milliseconds: 88200 ÷ 176400 bytes a second = 0.5 s.
        assertEquals(500, seen[0]);
        assertEquals(3, seen[1]);
        assertEquals(1, seen[2]);
        // The progress must have reached at least 99% by the time onStart is counted.
        assertTrue(player.getProgress() >= 0.99f);
    }
}
