package com.torbedor.iReader.voice.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.aac.datasource.AacFileDataSource;
import com.torbedor.aac.player.AacDecoder;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.AacPlayThread;
import com.torbedor.aac.player.AudioTrack;
import com.torbedor.aac.player.EnumError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An audiobook chapter stored on the device (a half-second 44.1 kHz stereo WAV, which the decoder
 * stand-in plays) is played through the app's AudioPlayer: it is prepared with its duration,
 * reported playing, and completes, which asks for the next item.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /** A half-second 44.1 kHz stereo WAV chapter on the device. */
    private static File halfSecondWav() throws Exception {
        int dataBytes = 44100 * 4 / 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        File file = File.createTempFile("chapter", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    @Test
    public void localChapterPlaysToTheEnd() throws Exception {
        File file = halfSecondWav();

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
        for (int i = 0; i < 1000 && seen[2] == 0 && error[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(error[0]);
        assertEquals(500, seen[0]);
        assertEquals(3, seen[1]);
        assertEquals(1, seen[2]);
        assertTrue(player.getProgress() >= 0.99f);
    }

    /**
     * The chapter's play thread takes its first batch while still paused, as a new one does before
     * its resume: the first frame goes into the track then, and after the resume every frame of
     * the chapter is written once, the first not again.
     */
    @Test
    public void frameWrittenBeforeResumeIsNotWrittenAgain() throws Exception {
        File file = halfSecondWav();
        AacFileDataSource source = new AacFileDataSource(file.getPath());
        AacDecoder decoder = new AacDecoder();
        decoder.setDataSource(source);
        assertTrue(decoder.prepareDataSource());

        final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
        AudioTrack track = new AudioTrack() {
            @Override
            public int write(byte[] data, int offset, int size) {
                written.add(data);
                return size;
            }
        };
        final List<Long> played = Collections.synchronizedList(new ArrayList<Long>());
        final CountDownLatch ended = new CountDownLatch(1);
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        AacPlayThread player = new AacPlayThread(decoder, source, track);
        Thread playThread = newPlayThread(before);
        player.setPlayListener(new AacPlayThread.IPlayListener() {
            public void onPlayFrame(AacPlayThread thread, long timestamp) { played.add(timestamp); }
            public void onPlayError(AacPlayThread thread, AacError error) { ended.countDown(); }
            public void onPlayComplete(AacPlayThread thread) { ended.countDown(); }
        });
        player.seekTo(0);
        // The first frame is in the track and the play thread waits for the resume.
        for (int i = 0; i < 500 && (written.isEmpty() || playThread.getState() != Thread.State.WAITING); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, written.size());

        player.resume();
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertEquals(22, played.size());
        assertEquals(played.size(), written.size());
    }

    /**
     * A play thread built without a track starts in its constructor and finds the track missing
     * before its listener is set: the failure still reaches the listener once it is set, and the
     * thread ends.
     */
    @Test
    public void aMissingTrackIsReportedToTheListenerSetAfterwards() throws Exception {
        File file = halfSecondWav();
        AacFileDataSource source = new AacFileDataSource(file.getPath());
        AacDecoder decoder = new AacDecoder();
        decoder.setDataSource(source);
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        AacPlayThread player = new AacPlayThread(decoder, source, null);
        Thread playThread = newPlayThread(before);
        // the thread has looked at its track, with no listener yet
        for (int i = 0; i < 500 && playThread.getState() != Thread.State.WAITING
                && playThread.getState() != Thread.State.TERMINATED; i++) {
            Thread.sleep(10);
        }

        final AacError[] reported = {null};
        final CountDownLatch failed = new CountDownLatch(1);
        player.setPlayListener(new AacPlayThread.IPlayListener() {
            public void onPlayFrame(AacPlayThread thread, long timestamp) {}
            public void onPlayError(AacPlayThread thread, AacError error) { reported[0] = error; failed.countDown(); }
            public void onPlayComplete(AacPlayThread thread) {}
        });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals(EnumError.PLAYER_INIT_FAIL, reported[0].mErrorType);
        playThread.join(10000);
        assertEquals(Thread.State.TERMINATED, playThread.getState());
    }

    /** The play thread started since the threads before were listed. */
    private static Thread newPlayThread(Set<Thread> before) {
        Thread playThread = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && "AacPlayThread".equals(t.getName())) {
                playThread = t;
            }
        }
        return playThread;
    }
}
