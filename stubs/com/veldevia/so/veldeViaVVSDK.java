package com.veldevia.so;

// Stand-in for the native liveness engine com.veldevia.so.veldeViaVVSDK of the veldeVia SDK
// (a native library with model weights that can't be had). It computes every value from the
// pushed pixels with a plain skin-colour rule; its licence check always refuses (no key exists).

import com.veldevia.so.struct.BitmapInfo;
import com.veldevia.so.struct.BufParam;
import com.veldevia.so.struct.ValueMap;
import com.veldevia.so.struct.jyDataParam;
import com.veldevia.so.struct.jyVersionParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class veldeViaVVSDK {
    private static final veldeViaVVSDK INSTANCE = new veldeViaVVSDK();
    private static final int MODELS = 0x1E;

    private final Map<Integer, List<byte[]>> packageValues = new HashMap<>();
    private final Map<Integer, int[]> frames = new HashMap<>();
    private final List<BitmapInfo> captures = new ArrayList<>();
    private int nextHandle;

    public static veldeViaVVSDK getInstance() {
        return INSTANCE;
    }

    public synchronized int getVersion(jyVersionParam param) {
        param.version = "stand-in-1.0";
        return 0;
    }

    public synchronized void package_clear() {
        packageValues.clear();
    }

    public synchronized void package_setValue(int key, byte[] value) {
        List<byte[]> list = packageValues.get(key);
        if (list == null) {
            list = new ArrayList<>();
            packageValues.put(key, list);
        }
        list.add(value);
    }

    /**
     * There is no licence key: verification always refuses (-7001, "License无效").
     */
    public synchronized int package_virefy(BufParam out) {
        return -7001;
    }

    public synchronized int pushModel(int type, byte[] model) {
        if (type != 1 && type != 2 && type != 4 && type != 8 && type != 16) {
            return -5002;
        }
        if (model == null || model.length == 0) {
            return -5001;
        }
        return 0;
    }

    public synchronized int createInstance() {
        int handle = nextHandle++;
        frames.put(handle, null);
        return handle;
    }

    public synchronized void releaseInstance(int handle) {
        frames.remove(handle);
    }

    public synchronized int clearAllCaptureImg() {
        captures.clear();
        return 0;
    }

    public synchronized int pushCaptureImg(byte[] rgb, int w, int h) {
        if (!valid(rgb, w, h)) {
            return -5002;
        }
        captures.add(new BitmapInfo(rgb, w, h));
        return 0;
    }

    public synchronized int getFrameValue(int handle, ValueMap map) {
        int[] values = frames.get(handle);
        if (values == null) {
            return -5003;
        }
        System.arraycopy(values, 0, map.values, 0, ValueMap.SIZE);
        return 0;
    }

    /**
     * The best frame (the first capture image) as a JPEG.
     */
    public synchronized int getPicDataArray(jyDataParam data) {
        if (captures.isEmpty()) {
            return -10104;
        }
        BitmapInfo best = captures.get(0);
        BufParam jpg = new BufParam();
        int rt = JYJpgUtil.getJpgBuf(best.getRgb(), best.getWidth(), best.getHeight(), 100, 0, jpg);
        data.DataBuf = jpg.DataBuf;
        return rt;
    }

    public synchronized int pushData(int handle, int mask, byte[] rgb, int w, int h) {
        if (!frames.containsKey(handle)) {
            return -5003;
        }
        if (!valid(rgb, w, h) || (mask & MODELS) == 0) {
            return -5002;
        }
        int[] values = analyse(mask, rgb, w, h);
        frames.put(handle, values);
        return values[ValueMap.FACE_RIGHT] == 0 ? -5004 : 0;
    }

    private static boolean valid(byte[] rgb, int w, int h) {
        return rgb != null && w > 0 && h > 0 && rgb.length >= w * h * 3;
    }

    /**
     * Skin = YCbCr rule; face box = rows/columns dense in skin; inside the inner ellipse, dark
     * non-skin pixels are the features (eyes, mouth) that give angles and action values.
     */
    private static int[] analyse(int mask, byte[] rgb, int w, int h) {
        int[] v = new int[ValueMap.SIZE];
        int n = w * h;
        boolean[] skin = new boolean[n];
        int[] lum = new int[n];
        int[] cols = new int[w];
        int skinCount = 0;
        for (int i = 0; i < n; i++) {
            int r = rgb[i * 3] & 0xff, g = rgb[i * 3 + 1] & 0xff, b = rgb[i * 3 + 2] & 0xff;
            lum[i] = (77 * r + 150 * g + 29 * b) >> 8;
            double cb = 128 - .1687 * r - .3313 * g + .5 * b;
            double cr = 128 + .5 * r - .4187 * g - .0813 * b;
            if (lum[i] >= 40 && cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127) {
                skin[i] = true;
                skinCount++;
                cols[i % w]++;
            }
        }
        if (skinCount < n / 100) {
            return v;
        }
        int left = -1, right = -1, maxCol = 0;
        for (int c : cols) {
            maxCol = Math.max(maxCol, c);
        }
        for (int x = 0; x < w; x++) {
            if (cols[x] * 5 >= maxCol) {
                if (left < 0) {
                    left = x;
                }
                right = x + 1;
            }
        }
        int[] rows = new int[h];
        int maxRow = 0;
        for (int y = 0; y < h; y++) {
            for (int x = left; x < right; x++) {
                if (skin[y * w + x]) {
                    rows[y]++;
                }
            }
            maxRow = Math.max(maxRow, rows[y]);
        }
        int top = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            if (rows[y] * 5 >= maxRow) {
                if (top < 0) {
                    top = y;
                }
                bottom = y + 1;
            }
        }
        double fw = right - left, fh = bottom - top;
        if (fw < 8 || fh < 8) {
            return v;
        }
        long skinLum = 0;
        int skinIn = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (skin[y * w + x]) {
                    skinLum += lum[y * w + x];
                    skinIn++;
                }
            }
        }
        double darkLimit = 0.6 * skinLum / Math.max(1, skinIn);
        double cx = left + fw / 2, cy = top + fh / 2, ax = 0.45 * fw, ay = 0.45 * fh;
        int area = 0, solid = 0, dark = 0, upDark = 0, eyeBand = 0, eyeDark = 0, mouthBand = 0, mouthDark = 0;
        double darkX = 0, upDarkY = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (int y = top; y < bottom; y++) {
            double ry = (y - top) / fh;
            for (int x = left; x < right; x++) {
                double ex = (x - cx) / ax, ey = (y - cy) / ay;
                if (ex * ex + ey * ey > 1) {
                    continue;
                }
                int i = y * w + x;
                boolean d = !skin[i] && lum[i] < darkLimit;
                boolean inMouth = ry >= 0.62 && ry < 0.92 && Math.abs(x - cx) < 0.25 * fw;
                area++;
                if (ry >= 0.20 && ry < 0.50) {
                    eyeBand++;
                }
                if (inMouth) {
                    mouthBand++;
                }
                if (!d && !skin[i]) {
                    continue;
                }
                solid++;
                sx += x;
                sy += y;
                sxx += (double) x * x;
                syy += (double) y * y;
                sxy += (double) x * y;
                if (!d) {
                    continue;
                }
                dark++;
                darkX += x;
                if (ry < 0.6) {
                    upDark++;
                    upDarkY += y;
                }
                if (ry >= 0.20 && ry < 0.50) {
                    eyeDark++;
                }
                if (inMouth) {
                    mouthDark++;
                }
            }
        }
        int yawS = dark == 0 ? 0 : (int) Math.round(90 * (darkX / dark - cx) / (fw / 2));
        int pitchS = upDark == 0 ? 0 : (int) Math.round(90 * (upDarkY / upDark - (top + 0.40 * fh)) / (fh / 2));
        int roll = 0;
        if (solid > 0) {
            double mx = sx / solid, my = sy / solid;
            double mu20 = sxx / solid - mx * mx, mu02 = syy / solid - my * my, mu11 = sxy / solid - mx * my;
            double theta = Math.toDegrees(0.5 * Math.atan2(2 * mu11, mu20 - mu02));
            roll = (int) Math.round(Math.abs(90 - Math.abs(theta)));
        }
        v[ValueMap.FACE_LEFT] = left;
        v[ValueMap.FACE_TOP] = top;
        v[ValueMap.FACE_RIGHT] = right;
        v[ValueMap.FACE_BOTTOM] = bottom;
        v[ValueMap.YAW] = Math.abs(yawS);
        v[ValueMap.PITCH] = Math.abs(pitchS);
        v[ValueMap.ROLL] = roll;
        v[ValueMap.DT_SCORE] = (int) (100000L * solid / Math.max(1, area));
        if ((mask & 2) != 0) {
            v[ValueMap.EYE_CLOSE] = level((0.02 - ratio(eyeDark, eyeBand)) / 0.014);
        }
        if ((mask & 4) != 0) {
            v[ValueMap.HEAD_DOWN] = level((pitchS - 5) / 20.0);
            v[ValueMap.HEAD_UP] = level((-pitchS - 5) / 20.0);
        }
        if ((mask & 8) != 0) {
            v[ValueMap.HEAD_RIGHT] = level((yawS - 5) / 30.0);
            v[ValueMap.HEAD_LEFT] = level((-yawS - 5) / 30.0);
        }
        if ((mask & 16) != 0) {
            v[ValueMap.MOUTH] = level((ratio(mouthDark, mouthBand) - 0.03) / 0.12);
        }
        return v;
    }

    private static double ratio(int part, int whole) {
        return whole == 0 ? 0 : (double) part / whole;
    }

    /**
     * Clamps to [0, 1] and scales to 0..100000; values under 10000 read as neutral (0).
     */
    private static int level(double f) {
        int value = (int) Math.round(Math.max(0, Math.min(1, f)) * 100000);
        return value < 10000 ? 0 : value;
    }
}
