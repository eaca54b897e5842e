// Stand-in for com.hikvision.hpsclient.HPSClient, the Hikvision HPS streaming client (native SDK, not on
// Maven Central), and for the camera platform behind it: the play URL names a local file (a path or a
// file: URL) whose bytes are streamed as the platform streams a camera's; voice talk goes to a loop-back
// device that hands back what is sent to it.
package com.hikvision.hpsclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HPSClient {

    private static final int ERR_NO_SESSION = 1;
    private static final int ERR_OPEN = 2;
    private static final int ERR_STATE = 3;
    private static final int ERR_PARAM = 4;
    private static final int ERR_IO = 5;

    /** The stream header, sent once as type 1, is the source's first 40 bytes (a Hikvision media header). */
    private static final int HEAD_LEN = 40;
    private static final int CHUNK = 1024;
    /** Time between body chunks at rate 1. */
    private static final long PACE_MS = 40;
    /** G.711 µ-law; the loop-back device hands bytes back as they are, whatever they hold. */
    private static final int TALK_ENCODE_TYPE = 1;

    private static final AtomicInteger nextId = new AtomicInteger();
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> lastErrors = new ConcurrentHashMap<>();

    private static class Session {
        int rtspTimeout;
        Thread thread;
        boolean streaming;
        boolean paused;
        float rate = 1f;
        HPSVoiceDataCallBack talk;
    }

    public static int createSession() {
        int sid = nextId.getAndIncrement();
        sessions.put(sid, new Session());
        lastErrors.put(sid, 0);
        return sid;
    }

    /** Kept for the session; a local file opens at once, so no wait uses it. */
    public static void setRtspTimeout(int sid, int timeout) {
        Session s = session(sid);
        if (s != null) {
            s.rtspTimeout = timeout;
        }
    }

    public static boolean startRealPlay(int sid, HPSDataCallback cb, String url, String token, String water) {
        return play(sid, cb, url);
    }

    /** The local file is the recording asked for, so it is played whole whatever the times. */
    public static boolean playbackByTimeEx(int sid, HPSDataCallback cb, String url, String token, String start,
                                           String end, String water) {
        return play(sid, cb, url);
    }

    public static boolean pause(int sid) {
        return hold(sid, true);
    }

    public static boolean resume(int sid) {
        return hold(sid, false);
    }

    public static boolean changeRate(int sid, float rate) {
        Session s = session(sid);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            if (!s.streaming) {
                return fail(sid, ERR_STATE);
            }
            if (rate <= 0) {
                return fail(sid, ERR_PARAM);
            }
            s.rate = rate;
            s.notifyAll();
        }
        return true;
    }

    /** Ends the stream and its thread, and the talk; false for an unknown or destroyed id. */
    public static boolean stop(int sid) {
        Session s = session(sid);
        if (s == null) {
            return false;
        }
        Thread t;
        synchronized (s) {
            s.streaming = false;
            s.talk = null;
            t = s.thread;
            s.notifyAll();
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    public static boolean destroySession(int sid) {
        if (!stop(sid)) {
            return false;
        }
        sessions.remove(sid);
        return true;
    }

    public static int getLastError(int sid) {
        return lastErrors.getOrDefault(sid, 0);
    }

    public static boolean startVoiceTalk(int sid, HPSVoiceDataCallBack cb, String url, String token) {
        Session s = session(sid);
        if (s == null) {
            return false;
        }
        s.talk = cb;
        return true;
    }

    public static boolean getAudioInfo(int sid, AudioParam param) {
        Session s = session(sid);
        if (s == null) {
            return false;
        }
        if (s.talk == null) {
            return fail(sid, ERR_STATE);
        }
        param.encodeType = TALK_ENCODE_TYPE;
        return true;
    }

    public static boolean sendVoiceData(int sid, byte[] data, int length) {
        Session s = session(sid);
        if (s == null) {
            return false;
        }
        HPSVoiceDataCallBack talk = s.talk;
        if (talk == null) {
            return fail(sid, ERR_STATE);
        }
        talk.onHPSVoiceData(sid, 2, Arrays.copyOf(data, length), length);
        return true;
    }

    private static Session session(int sid) {
        Session s = sessions.get(sid);
        if (s == null) {
            lastErrors.put(sid, ERR_NO_SESSION);
        }
        return s;
    }

    private static boolean fail(int sid, int error) {
        lastErrors.put(sid, error);
        return false;
    }

    private static boolean hold(int sid, boolean paused) {
        Session s = session(sid);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            if (!s.streaming) {
                return fail(sid, ERR_STATE);
            }
            s.paused = paused;
            s.notifyAll();
        }
        return true;
    }

    private static boolean play(int sid, HPSDataCallback cb, String url) {
        Session s = session(sid);
        if (s == null) {
            return false;
        }
        InputStream in;
        try {
            in = new FileInputStream(url.startsWith("file:") ? new File(URI.create(url)) : new File(url));
        } catch (IOException | IllegalArgumentException e) {
            return fail(sid, ERR_OPEN);
        }
        synchronized (s) {
            s.streaming = true;
            s.thread = new Thread(() -> stream(sid, s, cb, in), "hps-session-" + sid);
        }
        s.thread.setDaemon(true);
        s.thread.start();
        return true;
    }

    /** Runs on the session's thread: header once (1), paced body chunks (2), end of stream (100). */
    private static void stream(int sid, Session s, HPSDataCallback cb, InputStream in) {
        try (InputStream src = in) {
            byte[] head = src.readNBytes(HEAD_LEN);
            cb.onHPSStreamData(sid, 1, head, head.length);
            byte[] chunk;
            while ((chunk = src.readNBytes(CHUNK)).length > 0) {
                synchronized (s) {
                    while (s.paused && s.streaming) {
                        s.wait();
                    }
                    if (!s.streaming) {
                        return;
                    }
                    cb.onHPSStreamData(sid, 2, chunk, chunk.length);
                    s.wait(Math.max(1, (long) (PACE_MS / s.rate)));
                }
            }
            synchronized (s) {
                if (!s.streaming) {
                    return;
                }
                s.streaming = false;
            }
            cb.onHPSStreamData(sid, 100, new byte[0], 0);
        } catch (IOException e) {
            lastErrors.put(sid, ERR_IO);
            cb.onHPSException(sid, 0, ERR_IO);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
