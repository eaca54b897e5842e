package com.hikvision.hatomplayer.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HpsPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what reaches the player callback, in order. */
    static class Rec implements BasePlayer.PlayerCallback {
        /**
         * The player calls in from its own thread, so every write is synchronized.
         */
        final List<String> events = new ArrayList<>();
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        int finishes;
        /**
         * This stays -1 until audioEncodeType is called.
         */
        int encodeType = -1;

        public synchronized void headData(byte[] b, int len, StreamType t) {
            events.add("head " + t);
            head.write(b, 0, len);
        }

        public synchronized void bodyData(byte[] b, int len, StreamType t) {
            events.add("body " + t);
            body.write(b, 0, len);
        }

        public synchronized void onError(StreamType t, int error) {
            events.add("error " + t);
        }

        public synchronized void onPlaybackFinish() {
            finishes++;
        }

        public synchronized void audioEncodeType(int type) {
            encodeType = type;
        }

        synchronized int finishes() {
            return finishes;
        }

        synchronized byte[] body() {
            return body.toByteArray();
        }
    }

    private final Rec rec = new Rec();

    private HpsPlayer player(String url, Map<String, String> params) {
        HpsPlayer p = new HpsPlayer();
        PlayConfig config = new PlayConfig();
        config.timeout = 5;
        p.setPlayConfig2(config);
        p.setDataSource2(url, params);
        p.setCallback(rec);
        return p;
    }

    /** A source of n bytes whose content depends on seed. */
    private File source(int n, int seed) throws Exception {
        byte[] b = new byte[n];
        // Byte i is (i*7 + seed) mod 256, so a chunk out of place or from another source changes
        // the content.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + seed);
        File f = tmp.newFile();
        Files.write(f.toPath(), b);
        return f;
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // This waits at most 10 s of wall time, longer than the 5 s player timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void livePlaySendsHeadThenTheSourceBytes() throws Exception {
        File src = source(3000, 1);
        HpsPlayer p = player(src.getPath(), null);
        assertEquals(0, p.start());
        await(() -> rec.finishes() == 1);
        assertEquals("head STREAM_REAL_PLAY", rec.events.get(0));
        // After the head come exactly three body chunks, and head plus body equal the file byte
        // for byte.
        assertEquals(3, rec.events.size() - 1);
        assertTrue(rec.events.subList(1, 4).stream().allMatch("body STREAM_REAL_PLAY"::equals));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(rec.head.toByteArray());
        all.write(rec.body());
        assertArrayEquals(bytes(src), all.toByteArray());
    }

    @Test
    public void playbackByTimeIsTaggedFileReportsFinishOncePerStartAndDoesNotSwitch() throws Exception {
        File src = source(2000, 2);
        Map<String, String> params = new HashMap<>();
        // With startTime and endTime the session is playback by time, and every event is tagged
        // STREAM_FILE.
        params.put("startTime", "2024-01-01T00:00:00.000+08:00");
        params.put("endTime", "2024-01-01T00:10:00.000+08:00");
        HpsPlayer p = player(src.toURI().toString(), params);
        assertEquals(0, p.start());
        await(() -> rec.finishes() == 1);
        assertTrue(rec.events.stream().allMatch(e -> e.endsWith("STREAM_FILE")));
        // A second start on the same player gives a second finish: one per start.
        assertEquals(0, p.start());
        // switchQuality refuses playback by time with -1, and the first session keeps playing.
        assertEquals(-1, p.switchQuality(Quality.SUB_STREAM));
        await(() -> rec.finishes() == 2);
        assertEquals(2, rec.events.stream().filter(e -> e.startsWith("head")).count());
        assertTrue(rec.events.stream().allMatch(e -> e.endsWith("STREAM_FILE")));
    }

    @Test
    public void pauseResumeAndRateWorkOnARunningSessionOnly() throws Exception {
        File src = source(20 * 1024 + 40, 3);
        HpsPlayer p = player(src.getPath(), null);
        // Before any start there is no session, so these calls return -1.
        assertEquals(-1, p.pause());
        assertEquals(-1, p.resume());
        assertEquals(-1, p.setRate(2f));
        assertEquals(0, p.start());
        await(() -> rec.body().length > 0);
        assertEquals(0, p.pause());
        int held = rec.body().length;
        // While paused, 200 ms pass with no new body bytes.
        Thread.sleep(200);
        assertEquals(held, rec.body().length);
        assertEquals(0, p.setRate(8f));
        assertEquals(0, p.resume());
        await(() -> rec.finishes() == 1);
        // A source of 20*1024 + 40 bytes yields 20*1024 bytes of body, so the first 40 bytes go
        // out as head.
        assertEquals(20 * 1024, rec.body().length);
    }

    @Test
    public void switchQualityPlaysTheNewSourceAndKeepsTheOldOnFailure() throws Exception {
        File old = source(100 * 1024, 4);
        File fresh = source(8 * 1024 + 40, 5);
        HpsPlayer p = player(old.getPath(), null);
        assertEquals(0, p.start());
        // A missing file fails the switch with a code other than 0 and -1. The old session stays,
        // so pause and resume still return 0.
        p.setDataSource2(new File(tmp.getRoot(), "missing").getPath(), null);
        int error = p.switchQuality(Quality.SUB_STREAM);
        assertNotEquals(0, error);
        assertNotEquals(-1, error);
        assertEquals(0, p.pause());
        assertEquals(0, p.resume());
        p.setDataSource2(fresh.getPath(), null);
        assertEquals(0, p.switchQuality(Quality.MAIN_STREAM));
        await(() -> rec.finishes() == 1);
        // The old stream may still deliver chunks until switchQuality stops it; the tail is the new source's.
        byte[] body = rec.body();
        // The expected tail is the last 2 KiB of fresh, bytes 40 + 6*1024 up to 40 + 8*1024. Only
        // the tail is compared.
        byte[] want = Arrays.copyOfRange(bytes(fresh), 40 + 6 * 1024, 40 + 8 * 1024);
        assertArrayEquals(want, Arrays.copyOfRange(body, body.length - want.length, body.length));
    }

    @Test
    public void stopEndsTheStreamAndRepeats() throws Exception {
        HpsPlayer p = player(source(100 * 1024, 6).getPath(), null);
        assertEquals(0, p.start());
        await(() -> rec.body().length > 0);
        assertEquals(0, p.stop());
        int got = rec.body().length;
        // No bytes arrive for 150 ms after stop. A second stop still returns 0, and pause then
        // returns -1.
        Thread.sleep(150);
        assertEquals(got, rec.body().length);
        assertEquals(0, p.stop());
        assertEquals(-1, p.pause());
    }

    @Test
    public void talkReportsEncodeTypeAndLoopsVoiceBackUntilStopped() throws Exception {
        HpsPlayer p = player(null, null);
        assertEquals(-1, p.sendVoice(new byte[]{1}, 1));
        p.setTalkSource(tmp.getRoot().getPath(), null);
        assertEquals(0, p.startTalk());
        assertEquals(1, rec.encodeType);
        // Only len = 3 of the four bytes are sent. They come back as one STREAM_TALK body.
        assertEquals(0, p.sendVoice(new byte[]{9, 8, 7, 6}, 3));
        assertEquals(Arrays.asList("body STREAM_TALK"), rec.events);
        assertArrayEquals(new byte[]{9, 8, 7}, rec.body());
        assertEquals(0, p.stopTalk());
        assertEquals(-1, p.sendVoice(new byte[]{1}, 1));
    }

    @Test
    public void startFailsWithoutConfigOrSourceAndFreesAFailedSession() throws Exception {
        HpsPlayer p = new HpsPlayer();
        // The config is checked before the url.
        expectNpe(p::start, "playInfo is null ,you should setPlayConfig() before play");
        expectNpe(p::startTalk, "talkUrl is null");
        p.setPlayConfig2(new PlayConfig());
        expectNpe(p::start, "url is null,you should setDataSource() before play");
        // A missing file fails start with a code other than 0 and -1. No session is kept, so pause
        // returns -1.
        p.setDataSource2(new File(tmp.getRoot(), "missing").toURI().toString(), null);
        int error = p.start();
        assertNotEquals(0, error);
        assertNotEquals(-1, error);
        assertEquals(-1, p.pause());
    }

    private static void expectNpe(Runnable r, String message) {
        try {
            r.run();
            fail("no NPE");
        } catch (NullPointerException e) {
            // This passes only on a NullPointerException carrying exactly this message.
            assertEquals(message, e.getMessage());
        }
    }
}
