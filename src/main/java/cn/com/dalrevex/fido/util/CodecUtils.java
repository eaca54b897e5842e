/*
 * Static helpers for an Android UAF client: Base64, hex and string utilities, a lookup of
 * installed apps that handle the FIDO operation intent, checks of an operation header and request
 * that return 0 on success and 6 otherwise, and matching of an authenticator's description against
 * a request policy. Policy matching checks disallowed criteria first, then walks the accepted
 * groups until one criterion passes every field test. applyDisallowedFilter and
 * dispatchAuthenticatorSelection read shared GlobalConfiguration state (the authenticators list,
 * authDefaultSize, discoverFinish). Both skip all of that work when the vendor whitelist check
 * returns true. None of the static methods read the five public instance fields.
 */
package cn.com.dalrevex.fido.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.dalrevex.fido.UafOperationFragment;
import cn.com.dalrevex.fido.bean.Extension;
import cn.com.dalrevex.fido.bean.Version;
import cn.com.dalrevex.fido.bean.model.AuthenticatorInfo;
import cn.com.dalrevex.fido.bean.model.CommandCode;
import cn.com.dalrevex.fido.bean.uafclient.DeregisterAuthenticator;
import cn.com.dalrevex.fido.bean.uafclient.DeregisterRequest;
import cn.com.dalrevex.fido.bean.uafclient.OperationHeader;
import cn.com.dalrevex.fido.bean.uafclient.OperationRequest;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.bean.uafclient.RegistrationRequest;
import cn.com.dalrevex.fido.bean.uafclient.policy.MatchCriteria;
import cn.com.dalrevex.fido.bean.uafclient.policy.Policy;
import cn.com.dalrevex.fido.common.GlobalConfiguration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public final class CodecUtils {
    /**
     * 4.FIDO操作码
     */
    public CommandCode authenticatorSet;
    /**
     * 1.FIDO响应版本信息
     */
    public Version version;
    /**
     * 2.FIDO响应状态码
     */
    public Short statusCode;
    /**
     * 3.FIDO的负载
     */
    public Object payload;
    /**
     * 5.FIDO扩展键值对
     */
    public List<Extension> extensions;

    /**
     * Decodes standard Base64 (the DEFAULT flag, so line breaks and padding are accepted) and
     * wraps the bitmap in a drawable. If BitmapFactory cannot decode the bytes it returns null,
     * and the drawable then wraps a null bitmap. Invalid Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here. The method is synchronized on the class,
     * so two calls never decode at the same time.
     */
    public static synchronized Drawable base64ToDrawable(String imageBase64) {
        byte[] decodedString = Base64.decode(imageBase64.getBytes(), Base64.DEFAULT);
        if (decodedString != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return new BitmapDrawable(bitmap);
        }
        return null;
    }

    /**
     * Unlike isNotBlank, a string made only of spaces counts as non-empty here.
     */
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static final boolean isNonEmptyList(List list) {
        return (null != list && list.size() > 0);
    }

    public static final boolean isNonEmptyBytes(byte[] bytes) {
        return (null != bytes && bytes.length > 0);
    }

    /**
     * Each policy key ID is expected to look like "<key>_<type>_<kind>". The base key (two
     * suffixes stripped) is looked up in onAuthenticatorKeyIds, and on a hit the two suffixes are
     * appended to matchedKeyIds. For example, "abc_d_x_y" strips to "abc_d" for the lookup and
     * adds "x_y". A key ID with no "_" is looked up whole and adds "_". The method returns true
     * only if at least one entry was added during this call or matchedKeyIds was already
     * non-empty.
     */
    private static boolean collectMatchingKeyIds(List<String> keyIds, List<String> onAuthenticatorKeyIds, List<String> matchedKeyIds) {
        // 获取authenticators的keyIds和policy的keyIds的组合
        if (isNonEmptyList(keyIds) && isNonEmptyList(onAuthenticatorKeyIds)) {
            for (int i = 0; i < keyIds.size(); i++) {
                // 去掉末尾以"_"分隔的两段后缀（keyID本身可含"_"，也可不带后缀）
                String keyId = keyIds.get(i);
                if (onAuthenticatorKeyIds.contains(substringBeforeLast(substringBeforeLast(keyId, "_"), "_"))) {
                    // This re-splits the key ID: the part after the last "_" of the once-stripped
                    // ID gives the type, and the part after the last "_" of the full ID gives the
                    // kind.
                    matchedKeyIds.add(substringAfterLast(substringBeforeLast(keyId, "_"), "_") + "_" + substringAfterLast(keyId, "_"));
                }
            }

            if (matchedKeyIds.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any element of items is in target. If either list is null or empty
     * it returns false, so an empty attestation list on the authenticator never satisfies a
     * criterion.
     */
    private static boolean containsAnyItem(List target, List items) {
        if (isNonEmptyList(target) && isNonEmptyList(items)) {
            for (int i = 0; i < items.size(); i++) {
                if (target.contains(items.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 震动
     *
     * @param context
     */
    public static void vibrate2(Context context) {
        // Vibrates for 200 milliseconds. Android requires the vibrate permission in the app
        // manifest for this call.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    /**
     * 获取Intent-filter可以处理uaf请求的启动清单
     *
     * @param context
     * @return
     */
    public static String[] getFidoClientPackages(Context context) {
        // Finds activities that accept this intent action together with this exact MIME type. Only
        // packages that pass hasFidoPermission are returned. A package is listed once for each
        // matching activity, so duplicates are possible.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");

        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);

        List<String> packages = new ArrayList<String>();
        for (ResolveInfo ri : list) {
            try {
                // If the package info cannot be found, the NameNotFoundException is swallowed and
                // that package is left out, so the array can be shorter than the query result.
                if (hasFidoPermission(pm, ri)) {
                    String pkg = ri.activityInfo.applicationInfo.packageName;
                    packages.add(pkg);
                }
            } catch (NameNotFoundException e) {
            }
        }
        // The array is empty, never null, when nothing matches.
        return packages.toArray(new String[packages.size()]);
    }

    /**
     * Before Lollipop, a package qualifies only if it declares (not merely requests) a permission
     * whose name matches the string below. From Lollipop on, every resolved package qualifies
     * without a check.
     */
    private static boolean hasFidoPermission(PackageManager pm, ResolveInfo ri) throws NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        String pkg = ri.activityInfo.applicationInfo.packageName;

        PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);

        // pi.permissions is null when the package declares no permissions, and that case falls
        // through to false.
        PermissionInfo[] archivePermissions = pi.permissions;
        if (archivePermissions != null) {
            for (PermissionInfo permInfo : archivePermissions) {
                String name = permInfo.name;
                if (name.matches("org.fidoalliance.uaf.permissions.FIDO_CLIENT")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides whether the request's accepted policy names any AAID from the authenticators that
     * follow the first authDefaultSize entries of GlobalConfiguration.authenticators. It returns
     * true if at least one accepted criterion shares an AAID with that set. For Auth requests it
     * also rewrites the key IDs of each such criterion inside opReq's own policy.
     */
    public static boolean applyDisallowedFilter(OperationRequest opReq, OperationType operationType) {
        boolean scanDeviceByStringMatching = false;
        // 修改policy
        if (!CodecUtils.isHuaweiWhiteListEnabled()) {
            // Entries at index authDefaultSize and later are the only ones considered. With
            // authDefaultSize 2 and 5 entries, indices 2 to 4 are collected.
            if (GlobalConfiguration.authenticators.size() > GlobalConfiguration.authDefaultSize) {
                // receive all AAID from sdk authenticator list
                List<String> receiveAAIDs = new ArrayList<>();
                for (AuthenticatorInfo authenticator : GlobalConfiguration.authenticators.subList(GlobalConfiguration.authDefaultSize, GlobalConfiguration.authenticators.size())) {
                    receiveAAIDs.add(authenticator.aaid);
                }
                // filter from disallowed aaid
                List<MatchCriteria> matchCriterias = opReq.getPolicy().getDisallowed();
                if (matchCriterias != null && matchCriterias.size() > 0) {
                    for (MatchCriteria matchCriteria : matchCriterias) {
                        // A disallowed criterion removes its AAIDs here only when it lists no key
                        // IDs. A criterion that also names key IDs leaves the AAID set untouched.
                        if (!isNonEmptyList(matchCriteria.getKeyIDs()) && matchCriteria.getAaid() != null) {
                            receiveAAIDs.removeAll(matchCriteria.getAaid());
                        }
                    }
                }

                // judge if sdk will use third party authenticator to discover match key id
                if (receiveAAIDs.size() > 0) {
                    // duplicateAAID is a working copy that each criterion's AAID list is
                    // intersected with. When the intersection comes out empty it is refilled; when
                    // it is non-empty it is not refilled here, so the next criterion is
                    // intersected with the narrowed set.
                    List<String> duplicateAAID = new ArrayList<>();
                    duplicateAAID.addAll(receiveAAIDs);

                    List<List<MatchCriteria>> accepted = opReq.getPolicy().getAccepted();
                    for (List<MatchCriteria> array : accepted) {
                        for (MatchCriteria matchCriteria : array) {
                            List<String> aaids = matchCriteria.getAaid();
                            // A criterion with no AAID list is intersected with an empty list,
                            // which empties the copy and sends the loop to the refill branch.
                            duplicateAAID.retainAll(aaids != null ? aaids : new ArrayList<String>());
                            if (duplicateAAID.size() == 0) {
                                duplicateAAID.addAll(receiveAAIDs);
                            } else {
                                scanDeviceByStringMatching = true;

                                // This changes the caller's MatchCriteria in place. For example,
                                // "abc_d_x_y" becomes "abc_d", matching the base form that
                                // collectMatchingKeyIds looks up. A second call on the same
                                // request would strip two more segments.
                                if (operationType == OperationType.Auth && matchCriteria.getKeyIDs() != null) {
                                    // 去掉KeyID末尾以"_"分隔的两段后缀
                                    for (int i = 0; i < matchCriteria.getKeyIDs().size(); i++) {
                                        String keyID = matchCriteria.getKeyIDs().get(i);
                                        keyID = substringBeforeLast(keyID, "_");
                                        keyID = substringBeforeLast(keyID, "_");
                                        matchCriteria.getKeyIDs().set(i, keyID);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return scanDeviceByStringMatching;
    }

    /**
     * Posts one Message to handler, and what says how selection should go on. 0 is used when the
     * whitelist is on, no other FIDO client app is installed, or no extra authenticator's AAID is
     * accepted. 2 is sent after 100 ms when discovery has not finished. 1 means an accepted
     * criterion names an extra authenticator's AAID. For each such criterion, one single-key
     * criterion group is appended to matchedGroups and one {type, keyId} map to matchedKeyInfos,
     * in the same order.
     */
    public static void dispatchAuthenticatorSelection(Context context, OperationRequest opReq, Handler handler, List<List<List<MatchCriteria>>> matchedGroups, List<Map<String, String>> matchedKeyInfos) {
        //分发认证器过程
        Message msg = handler.obtainMessage();
        msg.what = 0;
        long delayTime = 0L;
        if (!CodecUtils.isHuaweiWhiteListEnabled()) {
            if (CodecUtils.getFidoClientPackages(context).length > 0) {
                //三方认证器搜索未结束
                if (GlobalConfiguration.discoverFinish == false) {
                    // The delay gives discovery of other authenticators time to finish before the
                    // handler sees the request again.
                    msg.what = 2;
                    delayTime = 100;
                } else {
                    if (GlobalConfiguration.authenticators.size() > GlobalConfiguration.authDefaultSize) {
                        // receive all AAID from sdk authenticator list
                        List<String> receiveAAIDs = new ArrayList<>();
                        for (AuthenticatorInfo authenticator : GlobalConfiguration.authenticators.subList(GlobalConfiguration.authDefaultSize, GlobalConfiguration.authenticators.size())) {
                            receiveAAIDs.add(authenticator.aaid);
                        }
                        // filter from disallowed aaid
                        List<MatchCriteria> matchCriterias = opReq.getPolicy().getDisallowed();
                        if (matchCriterias != null && matchCriterias.size() > 0) {
                            for (MatchCriteria matchCriteria : matchCriterias) {
                                // Unlike applyDisallowedFilter, every disallowed criterion's AAIDs
                                // are removed here, whether or not it also lists key IDs.
                                List<String> disallowAAID = matchCriteria.getAaid();
                                if (disallowAAID != null) {
                                    receiveAAIDs.removeAll(disallowAAID);
                                }
                            }
                        }

                        // judge if sdk will use third party authenticator to discover match key id
                        if (receiveAAIDs.size() > 0) {
                            List<String> duplicateAAID = new ArrayList<>();
                            duplicateAAID.addAll(receiveAAIDs);

                            List<List<MatchCriteria>> accepted = opReq.getPolicy().getAccepted();
                            for (List<MatchCriteria> array : accepted) {
                                for (MatchCriteria matchCriteria : array) {
                                    List<String> aaids = matchCriteria.getAaid();
                                    duplicateAAID.retainAll(aaids != null ? aaids : new ArrayList<String>());
                                    if (duplicateAAID.size() == 0) {
                                        duplicateAAID.addAll(receiveAAIDs);
                                    } else {
                                        msg.what = 1;

                                        if (matchedGroups == null) {
                                            matchedGroups = new ArrayList<List<List<MatchCriteria>>>();
                                        }

                                        if (matchedKeyInfos == null) {
                                            matchedKeyInfos = new ArrayList<Map<String, String>>();
                                        }

                                        // One output group is built for each key ID, so a
                                        // criterion with three key IDs adds three groups and three
                                        // key-info maps.
                                        for (int i = 0; matchCriteria.getKeyIDs() != null && i < matchCriteria.getKeyIDs().size(); i++) {
                                            // The JSON round trip makes an independent copy of the
                                            // criterion, so setting its key IDs below does not
                                            // change the request's own criterion.
                                            MatchCriteria singleKeyCriteria = JSONObject.parseObject(JSONObject.toJSONString(matchCriteria), MatchCriteria.class);
                                            List<String> keyIDList = new ArrayList<String>();
                                            String authKeyID = matchCriteria.getKeyIDs().get(i);
                                            //记录这个uaf keyid的类型
                                            String originalKeyType = substringAfterLast(authKeyID, "_");
                                            authKeyID = substringBeforeLast(authKeyID, "_");
                                            String type = substringAfterLast(authKeyID, "_");
                                            authKeyID = substringBeforeLast(authKeyID, "_");
                                            Map<String, String> keyInfo = new HashMap<String, String>();
                                            keyInfo.put("type", type + "_" + originalKeyType);
                                            keyInfo.put("keyId", authKeyID);
                                            matchedKeyInfos.add(keyInfo);
                                            keyIDList.add(authKeyID);
                                            singleKeyCriteria.setKeyIDs(keyIDList);
                                            List<MatchCriteria> matchCriteriaList = new ArrayList<MatchCriteria>();
                                            matchCriteriaList.add(singleKeyCriteria);
                                            List<List<MatchCriteria>> matchCriteriaGroup = new ArrayList<List<MatchCriteria>>();
                                            matchCriteriaGroup.add(matchCriteriaList);
                                            matchedGroups.add(matchCriteriaGroup);
                                        }

                                        // After a hit the working set is refilled, so each later
                                        // criterion is again compared with the full set of extra
                                        // AAIDs.
                                        duplicateAAID.addAll(receiveAAIDs);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The message is always sent, even when nothing above changed what from 0.
        handler.sendMessageDelayed(msg, delayTime);
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException. The FragmentInjector
     * runnable is queued on that activity's UI thread.
     */
    public static void notifyOnUiThread(Context context, final UafOperationFragment task) {
        ((Activity) context).runOnUiThread(new FragmentInjector(context, task));
    }

    /**
     * Stores the flag under the "SdkState" key of the shared PreferenceStore instance, replacing
     * any earlier value.
     */
    public static void saveSdkState(Context context, int flag) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        preferenceStore.putInt("SdkState", flag);
    }

    /**
     * Reads three vendor build properties. If any of them is non-empty, it reads the vendor's FIDO
     * config file and returns its "whiteList" boolean. It returns false when none of the
     * properties is set, the file reads as null, or parsing fails.
     */
    public static boolean isHuaweiWhiteListEnabled() {
        final String key_hw_emui_api_level = "ro.build.hw_emui_api_level";
        final String key_hw_emui_version = "ro.build.version.emui";
        final String key_hw_systemversion = "ro.confg.hw_systemversion";
        String emui_api = getSystemProperty(key_hw_emui_api_level, "");
        String emui_version = getSystemProperty(key_hw_emui_version, "");
        String hw_systemversion = getSystemProperty(key_hw_systemversion, "");
        // A single non-empty property is enough to go on to the config file.
        boolean haveEmui = (!TextUtils.isEmpty(emui_api)) || (!TextUtils.isEmpty(emui_version)) || (!TextUtils.isEmpty(hw_systemversion));
        if (haveEmui) {
            // check if whiteList enabled
            String fidoFile = "/system/emui/base/fido/hwfidoconfig.json";
            String fidoFileString = FileUtil.readFileContent(fidoFile);
            if (fidoFileString != null) {
                try {
                    JSONObject fidoFileJson = JSONObject.parseObject(fidoFileString);
                    // getBoolean returns a Boolean, so a missing key unboxes to a
                    // NullPointerException. That lands in the catch and gives false, as a
                    // malformed file does.
                    boolean whiteList = fidoFileJson.getBoolean("whiteList");
                    if (whiteList) {
                        return true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * android.os.SystemProperties is not public API, so it is reached by reflection. Any failure
     * to find or call it prints the stack trace and returns defaultValue.
     */
    private static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            // get is a static method, so the first argument to invoke is ignored, and clz serves
            // only as a placeholder.
            value = (String) get.invoke(clz, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    // get content from remote server
    public static String httpGetString(String url) {
        DefaultHttpClient client = new DefaultHttpClient();

        HttpGet httpGet = new HttpGet(url);
        try {
            // Both the connection timeout and the socket read timeout are 10 seconds.
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
            HttpResponse response = client.execute(httpGet);
            // The body is read as UTF-8 only for status 200. Any other status, or an I/O or
            // protocol error, returns null.
            if (response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The match is case-insensitive and needs at least one hex digit, so an empty string is false.
     * A null string throws.
     */
    private static boolean isHexString(String s) {
        return s.matches("(?i)[0-9a-f]+");
    }

    /**
     * A source that is null, empty or only whitespace gives false even when dest is the same
     * string. Otherwise the result is plain equals, so a null dest gives false.
     */
    public static boolean isNonEmptyEqual(String source, String dest) {
        if (!CodecUtils.isNotBlank(source)) {
            return false;
        } else {
            if (source.equals(dest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 对字符串做Base64编码（URI、NO_PADDING、NO_WRAP模式）
     **/
    public static String base64Encode(String data) {
        try {
            // data is turned into bytes with the platform default charset, and the result uses the
            // URL-safe alphabet with no padding or line breaks. A null data throws inside the try,
            // which prints the stack trace and returns null.
            return android.util.Base64.encodeToString(data.getBytes(),
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 对字节数组做Base64编码（URI、NO_PADDING、NO_WRAP模式）
     **/
    public static String base64EncodeBytes(byte[] data) {
        try {
            return android.util.Base64.encodeToString(data,
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 对数据做Base64解码
     **/
    public static byte[] base64Decode(String data) {
        try {
            // The flags select the URL-safe alphabet used by the two encoders above. Malformed
            // input makes Base64.decode throw IllegalArgumentException, which is caught, so the
            // method returns null; isValidKeyId relies on that.
            return android.util.Base64.decode(data,
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return 根据分隔符 [@code separator] 分割 [@code srcString] 后的字符串数组
     * @param1 srcString原始字符串
     * @param2 separator分隔符
     */
    public static String[] tokenize(String srcString, String separator) {
        // StringTokenizer treats each character of separator as its own delimiter and skips empty
        // tokens. So "a,,b" with "," gives ["a", "b"], and "a;b,c" with ",;" gives three tokens.
        StringTokenizer tokens = new StringTokenizer(srcString, separator);
        int tokenNumber = tokens.countTokens();
        String[] retVal = new String[tokenNumber];
        for (int j = 0; j < tokenNumber; j++) {
            retVal[j] = tokens.nextToken();
        }
        return retVal;
    }

    /**
     * Whitespace-only text counts as blank here, unlike isNotEmpty.
     */
    public static boolean isNotBlank(String s) {
        return null != s && s.trim().length() > 0;
    }

    /**
     * 将输入字符串交由JDK进行默认编码计算后，若字节数超过32，则返回不超过32字节的字符串 ，否则返回原字符串
     */
    public static String truncateToBytes32(String str) {
        if (null == str) return null;
        // The byte count uses the platform default charset, so the same text can pass or fail the
        // 32-byte limit depending on that charset.
        byte[] strBytes = str.getBytes();
        if (strBytes.length <= 32) return str;
        // Cutting at byte 32 can split a multi-byte character. That partial character then decodes
        // to something different from the original char at the same index.
        String subStr = new String(strBytes, 0, 32);
        // If the last decoded char equals the original char at that index, the cut fell on a
        // character boundary and the decoded prefix is returned.
        if (str.charAt(subStr.length() - 1) == subStr.charAt(subStr.length() - 1)) return subStr;
        else if (subStr.length() >= 2) {
            // Otherwise the partly decoded last char is dropped. This relies on the broken tail
            // decoding to a single char. A prefix of one char returns null.
            subStr = subStr.substring(0, subStr.length() - 1);
            return subStr;
        }
        return null;
    }

    private static boolean isEmptyText(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Examples: ("a_b_c", "_") gives "a_b". ("abc", "_") gives "abc", since a missing separator
     * returns the input. A null or empty str, or an empty separator, also returns str unchanged.
     */
    public static String substringBeforeLast(final String str, final String separator) {
        if (isEmptyText(str) || isEmptyText(separator)) {
            return str;
        }
        final int pos = str.lastIndexOf(separator);
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }

    /**
     * Examples: ("a_b_c", "_") gives "c", and ("abc", "_") gives "". A separator at the very end,
     * as in "a_b_", also gives "". A null str stays null, while an empty separator gives "".
     */
    public static String substringAfterLast(final String str, final String separator) {
        if (isEmptyText(str)) {
            return str;
        }
        if (isEmptyText(separator)) {
            return "";
        }
        final int pos = str.lastIndexOf(separator);
        if (pos == -1 || pos == (str.length() - separator.length())) {
            return "";
        }
        return str.substring(pos + separator.length());
    }

    /**
     * Reads two hex digits per byte, high nibble first, after upper-casing. So "0a1F" gives {0x0A,
     * 0x1F}. The length is halved with integer division, so the last digit of an odd-length string
     * is ignored. Null or "" returns null.
     */
    public static byte[] hexToBytes(String s) {
        if (s != null && !s.equals("")) {
            s = s.toUpperCase();
            int len = s.length() / 2;
            byte[] b = new byte[len];
            char[] chars = s.toCharArray();
            for (int i = 0; i < b.length; i++) {
                int pos = i * 2;
                // The two nibbles are combined with shift and OR, so each byte is (high << 4) |
                // low.
                b[i] = (byte) (charToByte(chars[pos]) << 4 | charToByte(chars[pos + 1]));
            }
            return b;
        } else {
            return null;
        }
    }

    /**
     * The index in the uppercase digit table is the nibble value; 'A' gives 10 and 'F' gives 15.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * The same array, including two nulls, is equal. Otherwise both arrays must be non-null, have
     * the same length, and match byte for byte.
     */
    public static boolean bytesEqual(byte[] bytes1, byte[] bytes2) {
        if (bytes1 == bytes2) return true;
        if (bytes1 == null || bytes2 == null) return false;
        if (bytes1.length != bytes2.length) return false;
        for (int i = 0; i != bytes1.length; i++) {
            if (bytes1[i] != bytes2[i]) return false;
        }
        return true;
    }

    /**
     * Starts from length + 1 and walks the bytes from last to first, multiplying by 257 and then
     * XOR-ing the byte. Bytes are sign-extended, so 0xFF XORs in -1. For {1}: 2 * 257 = 514, and
     * 514 ^ 1 = 515. A null array hashes to 0, the same as no other array, since even an empty
     * array gives 1.
     */
    public static int hashBytes(byte[] bytes) {
        if (bytes == null) return 0;
        int hashCode = bytes.length + 1;
        for (int i = bytes.length - 1; i >= 0; --i) {
            hashCode *= 257;
            hashCode ^= bytes[i];
        }
        return hashCode;
    }

    /**
     * Only 'a' to 'z' are changed, so other letters keep their case whatever the locale. If
     * nothing changes, the same String instance is returned.
     */
    public static String toUpperAscii(String s) {
        boolean changed = false;
        char[] chars = s.toCharArray();

        for (int i = 0; i != chars.length; ++i) {
            char c = chars[i];
            if ('a' <= c && 'z' >= c) {
                chars[i] = (char) (c - 'a' + 'A');
                changed = true;
            }
        }

        return changed ? new String(chars) : s;
    }

    /**
     * The ASCII-only mirror of toUpperAscii: only 'A' to 'Z' are lowered, and an unchanged input
     * is returned as the same instance.
     */
    public static String toLowerAscii(String s) {
        boolean changed = false;
        char[] chars = s.toCharArray();

        for (int i = 0; i != chars.length; ++i) {
            char c = chars[i];
            if ('A' <= c && 'Z' >= c) {
                chars[i] = (char) (c - 'A' + 'a');
                changed = true;
            }
        }

        return changed ? new String(chars) : s;
    }

    /**
     * 返回指定[@code aaid]所对应的keyId
     */
    public static List<String> getKeyIdsForAaid(Policy policy, String aaid) {
        // Collects key IDs from every accepted criterion whose AAID list holds this aaid, in group
        // order. Duplicates are kept.
        List<String> keyIds = new ArrayList<>();
        List<List<MatchCriteria>> acceptedList = policy.getAccepted();
        for (List<MatchCriteria> criterias : acceptedList) {
            for (MatchCriteria criteria : criterias) {
                List<String> criteriaAaids = criteria.getAaid();
                if (isNonEmptyList(criteriaAaids)) {
                    // Only the all-lowercase and all-uppercase forms of aaid are looked up, so a
                    // list entry in mixed case is not matched.
                    if (criteriaAaids.contains(aaid.toLowerCase()) || criteriaAaids.contains(aaid.toUpperCase())) {
                        if (criteria.getKeyIDs() != null) {
                            keyIds.addAll(criteria.getKeyIDs());
                        }
                    }
                }
            }
        }
        return keyIds;
    }

    /**
     * Works like matchAuthenticator. The difference is that, for accepted criteria with AAIDs, key
     * IDs are compared by their base form through collectMatchingKeyIds. The suffixes matched by
     * the first criterion that passes are appended to matchedKeyIds. Returns the same
     * authenticator on a match and null otherwise.
     */
    public static AuthenticatorInfo matchAuthenticatorCollecting(Policy policy, AuthenticatorInfo authenticator, List<String> onKeyIds, List<String> matchedKeyIds) {
        String aaid = authenticator.aaid;
        String vendorId = KeyUtils.getVendorId(aaid);

        List<List<MatchCriteria>> acceptedList = policy.getAccepted();
        List<MatchCriteria> disList = policy.getDisallowed();
        boolean match = true;

        // Disallowed
        if (isNonEmptyList(disList)) {
            for (MatchCriteria criteria : disList) {
                // 只要满足了一次disallowed条件，立刻失败
                if (matchesCriteria(authenticator, criteria, onKeyIds, true)) {
                    match = false;
                    break;
                }
            }
        }

        // Allowed
        if (match && isNonEmptyList(acceptedList) && acceptedList.size() > 0) {
            match = false;
            for (List<MatchCriteria> criterias : acceptedList) {
                for (MatchCriteria criteria : criterias) {
                    boolean matched = true;
                    boolean keyProtection = true;
                    boolean matcherProtection = true;
                    boolean tcDisplay = true;
                    boolean authenticationAlgorithm = true;
                    boolean assertionScheme = true;
                    boolean attestationFormat = true;

                    List<String> matchKeyIds = new ArrayList<>();
                    if (isNonEmptyList(criteria.getAaid())) {
                        if (criteria.getAaid().contains(aaid.toLowerCase()) || criteria.getAaid().contains(aaid.toUpperCase())) {
                            matched = true;
                        } else {
                            matched = false;
                        }
                        // 如果服务端指定了keyId，再判断是否匹配上
                        if (matched) {
                            if (isNonEmptyList(onKeyIds)) {
                                if (isNonEmptyList(criteria.getKeyIDs())) {
                                    // When the criterion lists no key IDs, matched stays true.
                                    // When it does, at least one must be found in onKeyIds.
                                    matched &= collectMatchingKeyIds(criteria.getKeyIDs(), onKeyIds, matchKeyIds);
                                }
                            } else {
                                // 如果onKeyIds为空，此时命中认证器会失败。
                                matched = false;
                            }
                        }
                    }
                    if (isNonEmptyList(criteria.getVendorID())) {
                        matched &= criteria.getVendorID().contains(vendorId);
                    }
                    // 含0x400标志时须完全相等或未指定，否则按位有交集即可
                    boolean userVerification = (matchesLongFlagOrUnset(criteria.getUserVerification(), authenticator.userVerification)
                            || ((authenticator.userVerification & 0x400L) == 0
                            && (criteria.getUserVerification() & 0x400L) == 0
                            && (authenticator.userVerification & criteria.getUserVerification()) != 0));
                    // For these flags, a criterion value of 0 means unset and always passes. Any
                    // other value must equal the authenticator's value exactly.
                    keyProtection &= matchesIntFlagOrUnset(criteria.getKeyProtection(), authenticator.keyProtection);
                    matcherProtection &= matchesIntFlagOrUnset(criteria.getMatcherProtection(), authenticator.matcherProtection);
                    boolean attachmentHint = matchesLongFlagOrUnset(criteria.getAttachmentHint(), authenticator.attachmentHint);
                    tcDisplay &= matchesIntFlagOrUnset(criteria.getTcDisplay(), authenticator.tcDisplay);
                    if (isNonEmptyList(criteria.getAuthenticationAlgorithms())) {
                        authenticationAlgorithm &= criteria.getAuthenticationAlgorithms().contains(authenticator.authenticationAlgorithm);
                    }
                    if (isNonEmptyList(criteria.getAssertionSchemes())) {
                        assertionScheme &= criteria.getAssertionSchemes().contains(authenticator.assertionScheme);
                    }
                    if (isNonEmptyList(criteria.getAttestationTypes())) {
                        attestationFormat &= containsAnyItem(criteria.getAttestationTypes(), authenticator.attestationTypes);
                    }
                    // All ten checks must hold. For userVerification, an authenticator value of
                    // 0x2 against a criterion of 0x6 passes through the bitwise overlap, while a
                    // criterion of 0x402 against 0x2 fails, because the 0x400 bit forces exact
                    // equality.
                    if (matched && userVerification && keyProtection && matcherProtection && attachmentHint && tcDisplay && authenticationAlgorithm && assertionScheme && attestationFormat) {
                        match = true;
                        // 如果命中，则把命中的keyId返回。
                        matchedKeyIds.addAll(matchKeyIds);
                        break;
                    }
                }
                // Stops the outer loop over groups once any criterion in any group has passed.
                if (match) break;
            }
        }

        if (match) {
            return authenticator;
        }
        return null;
    }

    /**
     * Checks an authenticator against a policy. It is rejected if any disallowed criterion
     * matches. Otherwise, if there are accepted groups, at least one criterion must pass all field
     * checks. onAuthenticator decides where key IDs are compared: against accepted criteria when
     * true, against disallowed criteria when false. Returns the authenticator or null.
     */
    public static AuthenticatorInfo matchAuthenticator(Policy policy, AuthenticatorInfo authenticator, List<String> onKeyIds, boolean onAuthenticator) {
        String aaid = authenticator.aaid;
        String vendorId = KeyUtils.getVendorId(aaid);

        List<List<MatchCriteria>> acceptedList = policy.getAccepted();
        List<MatchCriteria> disList = policy.getDisallowed();
        boolean match = true;

        // Disallowed
        if (isNonEmptyList(disList)) {
            for (MatchCriteria criteria : disList) {
                // 只要满足了一次disallowed条件，立刻失败
                if (matchesCriteria(authenticator, criteria, onKeyIds, onAuthenticator)) {
                    match = false;
                    break;
                }
            }
        }

        // Allowed
        if (match && isNonEmptyList(acceptedList) && acceptedList.size() > 0) {
            match = false;
            for (List<MatchCriteria> criterias : acceptedList) {
                for (MatchCriteria criteria : criterias) {
                    boolean matched = true;
                    boolean keyProtection = true;
                    boolean matcherProtection = true;
                    boolean tcDisplay = true;
                    boolean authenticationAlgorithm = true;
                    boolean assertionScheme = true;
                    boolean attestationFormat = true;

                    if (isNonEmptyList(criteria.getAaid())) {
                        if (criteria.getAaid().contains(aaid.toLowerCase()) || criteria.getAaid().contains(aaid.toUpperCase())) {
                            matched = true;
                        } else {
                            matched = false;
                        }
                        // 如果服务端指定了keyId，再判断是否匹配上
                        if (matched && onAuthenticator) {
                            if (isNonEmptyList(onKeyIds)) {
                                if (isNonEmptyList(criteria.getKeyIDs())) {
                                    matched &= containsAnyItem(criteria.getKeyIDs(), onKeyIds);
                                }
                            } else {
                                // 如果onKeyIds为空，此时命中认证器会失败。
                                matched = false;
                            }
                        }
                    }
                    if (isNonEmptyList(criteria.getVendorID())) {
                        matched &= criteria.getVendorID().contains(vendorId);
                    }
                    // 含0x400标志时须完全相等或未指定，否则按位有交集即可
                    boolean userVerification = (matchesLongFlagOrUnset(criteria.getUserVerification(), authenticator.userVerification)
                            || ((authenticator.userVerification & 0x400L) == 0
                            && (criteria.getUserVerification() & 0x400L) == 0
                            && (authenticator.userVerification & criteria.getUserVerification()) != 0));
                    keyProtection &= matchesIntFlagOrUnset(criteria.getKeyProtection(), authenticator.keyProtection);
                    matcherProtection &= matchesIntFlagOrUnset(criteria.getMatcherProtection(), authenticator.matcherProtection);
                    boolean attachmentHint = matchesLongFlagOrUnset(criteria.getAttachmentHint(), authenticator.attachmentHint);
                    tcDisplay &= matchesIntFlagOrUnset(criteria.getTcDisplay(), authenticator.tcDisplay);
                    if (isNonEmptyList(criteria.getAuthenticationAlgorithms())) {
                        authenticationAlgorithm &= criteria.getAuthenticationAlgorithms().contains(authenticator.authenticationAlgorithm);
                    }
                    if (isNonEmptyList(criteria.getAssertionSchemes())) {
                        assertionScheme &= criteria.getAssertionSchemes().contains(authenticator.assertionScheme);
                    }
                    if (isNonEmptyList(criteria.getAttestationTypes())) {
                        attestationFormat &= containsAnyItem(criteria.getAttestationTypes(), authenticator.attestationTypes);
                    }
                    // The first criterion that passes ends both loops, so criterion order does not
                    // change the result, only how much work is done.
                    if (matched && userVerification && keyProtection && matcherProtection && attachmentHint && tcDisplay && authenticationAlgorithm && assertionScheme && attestationFormat) {
                        match = true;
                        break;
                    }
                }
                if (match) break;
            }
        }

        if (match) {
            return authenticator;
        } else {
            return null;
        }
    }

    /**
     * Tests one disallowed criterion and returns true if any single field matches. Here a
     * criterion value of 0 means never match for the flag helpers, so unset fields cannot reject.
     * userVerification is compared directly, so equal values count even when both are 0.
     */
    private static boolean matchesCriteria(AuthenticatorInfo authenticator, MatchCriteria criteria, List<String> onKeyIds, boolean onAuthenticator) {
        boolean matched = false;
        boolean vendorMatched = false;
        boolean userVerification = false;
        boolean keyProtection = false;
        boolean matcherProtection = false;
        boolean tcDisplay = false;
        boolean authenticationAlgorithm = false;
        boolean assertionScheme = false;
        boolean attestationFormat = false;

        String aaid = authenticator.aaid;
        String vendorId = KeyUtils.getVendorId(aaid);

        if (isNonEmptyList(criteria.getAaid())) {
            if (criteria.getAaid().contains(aaid.toLowerCase()) || criteria.getAaid().contains(aaid.toUpperCase())) {
                matched = true;
            }
            // Key IDs narrow an AAID match only when onAuthenticator is false. A listed key ID
            // must then appear in onKeyIds.
            if (matched && !onAuthenticator) {
                if (isNonEmptyList(criteria.getKeyIDs())) {
                    matched &= containsAnyItem(criteria.getKeyIDs(), onKeyIds);
                }
            }
        }
        if (isNonEmptyList(criteria.getVendorID())) {
            vendorMatched = criteria.getVendorID().contains(vendorId);
        }

        // 含0x400标志时须完全相等，否则按位有交集即可
        userVerification = (authenticator.userVerification == criteria.getUserVerification()
                || ((authenticator.userVerification & 0x400L) == 0
                && (criteria.getUserVerification() & 0x400L) == 0
                && (authenticator.userVerification & criteria.getUserVerification()) != 0));
        // matchesIntFlag and matchesLongFlag return false for a criterion of 0, the opposite of
        // the OrUnset helpers used for accepted criteria.
        keyProtection = matchesIntFlag(criteria.getKeyProtection(), authenticator.keyProtection);
        matcherProtection = matchesIntFlag(criteria.getMatcherProtection(), authenticator.matcherProtection);
        boolean attachmentHint = matchesLongFlag(criteria.getAttachmentHint(), authenticator.attachmentHint);
        tcDisplay = matchesIntFlag(criteria.getTcDisplay(), authenticator.tcDisplay);
        if (isNonEmptyList(criteria.getAuthenticationAlgorithms())) {
            authenticationAlgorithm = criteria.getAuthenticationAlgorithms().contains(authenticator.authenticationAlgorithm);
        }
        if (isNonEmptyList(criteria.getAssertionSchemes())) {
            assertionScheme = criteria.getAssertionSchemes().contains(authenticator.assertionScheme);
        }
        if (isNonEmptyList(criteria.getAttestationTypes())) {
            attestationFormat = containsAnyItem(criteria.getAttestationTypes(), authenticator.attestationTypes);
        }
        // 只要满足一个条件, 即同样命中处理
        if (matched || vendorMatched || userVerification || keyProtection || matcherProtection || attachmentHint || tcDisplay || authenticationAlgorithm || assertionScheme || attestationFormat) {
            return true;
        }
        return false;
    }

    /**
     * 校验 Header 信息是否正确
     *
     * @param header header
     * @return 返回响应码
     */
    public static short validateOperationHeader(OperationHeader header, String siteId) {
        // 6 is the failure result and 0 the success result. Each later step runs only while status
        // is still 0, so the first failed check decides the outcome.
        short status = 6;
        if (header != null) {
            status = 0;
            Version version = header.getUpv();
            String operation = header.getOp();
            String appID = header.getAppID();
            String serverData = header.getServerData();
            if (version != null) {
                // 使用对象 判断是否为空
                if (version.minor != null && version.minor.equals(KeyUtils.getLatestVersion().minor)) {
                    status = 0;
                } else {
                    status = 6;
                }

                if (status == 0) {
                    if (version.major != null && version.major.equals(KeyUtils.getLatestVersion().major)) {
                        status = 0;
                    } else {
                        status = 6;
                    }
                }
            } else {
                status = 6;
            }

            if (status == 0) {
                // The op string must be exactly "Reg", "Auth" or "Dereg", case-sensitive, as given
                // by the enum names.
                if (!CodecUtils.isNotBlank(operation) || (!operation.equals(OperationType.Reg.name()) && !operation.equals(OperationType.Auth.name()) && !operation.equals(OperationType.Dereg.name()))) {
                    status = 6;
                }
            }

            if (status == 0) {
                if (appID != null) {
                    // The length is measured in bytes of the platform default charset, not in
                    // characters. Up to 512 bytes is allowed.
                    int appIDBytesNum = appID.getBytes().length;
                    // 取值长度
                    if (appIDBytesNum <= 512) { // 0-512
                        if (appIDBytesNum > 0) {
                            // A non-empty appID must equal siteId ignoring case, or begin with
                            // "http". An empty appID skips this test and passes.
                            if (appID.equalsIgnoreCase(siteId) || (appID.indexOf("http") == 0)) {
                                status = 0;
                            } else {
                                status = 6;
                            }
                        }
                    } else {
                        status = 6;
                    }
                } else {
                    status = 6;
                }
            }

            if (status == 0) {
                // Dereg requests skip the serverData check. Any other op needs non-blank
                // serverData of at most 1536 bytes.
                if (!operation.equalsIgnoreCase(OperationType.Dereg.name())) {
                    // Dereg dont check serverData
                    if (CodecUtils.isNotBlank(serverData)) {
                        int dataLength = serverData.getBytes().length;

                        if (dataLength <= 0 || dataLength > 1536) {
                            status = 6;
                        }
                    } else {
                        status = 6;
                    }
                }
            }
        }

        return status;
    }

    /**
     * 校验 请求信息是否正确
     *
     * @param request request
     * @return 返回响应码
     */
    public static short validateOperationRequest(OperationRequest request) {
        // Returns 0 when the request is valid and 6 otherwise. A DeregisterRequest needs a
        // non-empty authenticator list in which every entry has a valid AAID and key ID. Other
        // requests need a challenge of 8 to 64 bytes and a policy whose first accepted group is
        // non-empty. A RegistrationRequest also needs a username of 1 to 128 bytes.
        short status = 6;
        if (request != null) {
            if (request instanceof DeregisterRequest) {
                List<DeregisterAuthenticator> dereg = ((DeregisterRequest) request).getAuthenticators();
                if (!isNonEmptyList(dereg)) {
                    return status;
                } else {
                    status = 0;
                }

                // The loop stops at the first null or invalid entry. For example, [valid, null,
                // valid] gives 6.
                for (DeregisterAuthenticator auth : dereg) {
                    if (auth != null) {
                        String aaid = auth.getAaid();
                        String keyID = auth.getKeyID();
                        if (CodecUtils.isNotBlank(aaid) && CodecUtils.isNotBlank(keyID) && CodecUtils.isValidAaid(aaid) && CodecUtils.isValidKeyId(keyID)) {
                            if (status == 0) {
                                status = 0;
                            }
                        } else {
                            status = 6;
                            break;
                        }
                    } else {
                        status = 6;
                        break;
                    }
                }
            } else {
                String challenge = request.getChallenge();
                if (CodecUtils.isNotBlank(challenge) && isNonEmptyBytes(challenge.getBytes())) {
                    int challengeLength = challenge.getBytes().length;
                    // Byte length with the default charset: an 8-character ASCII challenge passes,
                    // a 7-character one fails.
                    if (challengeLength < 8 || challengeLength > 64) {
                        status = 6;
                    } else {
                        status = 0;
                    }
                } else {
                    status = 6;
                }

                if (request instanceof RegistrationRequest) {
                    String userName = ((RegistrationRequest) request).getUsername();
                    if (status == 0) {
                        if (CodecUtils.isNotBlank(userName)) {
                            int dataLength = userName.getBytes().length;
                            // Only reached while status is still 0, so a bad challenge is not
                            // overwritten by a good username.
                            if (dataLength > 0 && dataLength <= 128) {
                                if (status == 0) {
                                    status = 0;
                                }
                            } else {
                                status = 6;
                            }
                        } else {
                            status = 6;
                        }
                    }
                }

                // validate policy
                Policy policy = request.getPolicy();
                if (status == 0) {
                    if (policy != null) {
                        List<List<MatchCriteria>> accepted = policy.getAccepted();
                        if (accepted != null && !accepted.isEmpty()) {
                            // Only the first accepted group is inspected; later groups are not
                            // validated.
                            List<MatchCriteria> first = accepted.get(0);
                            if (first != null && !first.isEmpty()) {
                                // 指定aaid时不得再指定其他条件，否则须同时指定认证算法和断言方案；结果以最后一个条件为准
                                for (MatchCriteria mc : first) {
                                    if (isNonEmptyList(mc.getAaid())) {
                                        if (!isNonEmptyList(mc.getVendorID()) && mc.getUserVerification() == 0 && mc.getKeyProtection() == 0 && mc.getMatcherProtection() == 0 && mc.getTcDisplay() == 0 && !isNonEmptyList(mc.getAuthenticationAlgorithms()) && !isNonEmptyList(mc.getAssertionSchemes()) && !isNonEmptyList(mc.getAttestationTypes())) {
                                            status = 0;
                                        } else {
                                            status = 6;
                                        }
                                    } else {
                                        if (isNonEmptyList(mc.getAuthenticationAlgorithms()) && isNonEmptyList(mc.getAssertionSchemes())) {
                                            status = 0;
                                        } else {
                                            status = 6;
                                        }
                                    }
                                }
                            } else {
                                status = 6;
                            }
                        } else {
                            status = 6;
                        }
                    } else {
                        status = 6;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Any parse error is swallowed and null is returned, so callers must check for null before
     * using the result.
     */
    public static OperationRequest parseOperationRequest(String content) {
        OperationRequest opReq = null;
        try {
            opReq = JSON.parseObject(content, OperationRequest.class);
        } catch (Exception e) {
        }
        return opReq;
    }

    /**
     * An AAID is valid when its trimmed length is 9 and it splits on "#" into exactly two
     * non-empty hex parts. For example, "ABCD#1234" passes, while "ABCD-1234" and "ABCD#12G4"
     * fail. The split runs on the untrimmed string, so surrounding spaces make the hex check fail.
     */
    private static boolean isValidAaid(String aaid) {
        boolean result = false;
        try {
            if (null != aaid) {
                if (aaid.trim().length() == 9) {
                    result = true;
                    String[] vals = aaid.split("#");
                    if (vals != null && vals.length == 2) {
                        boolean isVendor = isHexString(vals[0]);
                        boolean isType = isHexString(vals[1]);
                        result = isVendor && isType;
                    } else {
                        result = false;
                    }
                }
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * A key ID is valid when it decodes as URL-safe Base64 to 32 to 2048 bytes. If decoding fails,
     * base64Decode returns null, reading its length throws, and the catch leaves the result false.
     */
    private static boolean isValidKeyId(String keyID) {
        boolean result = false;
        if (null != keyID) {
            try {
                if (isNonEmptyBytes(keyID.getBytes())) {
                    int keyIDLength = base64Decode(keyID).length;
                    if (keyIDLength >= 32 && keyIDLength <= 2048) result = true;
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Used only for disallowed criteria, where 0 means the field is not set and so cannot cause a
     * rejection.
     */
    private static boolean matchesIntFlag(int criteriaFlag, int authenticatorFlag) {
        if (criteriaFlag == 0) return false;
        return criteriaFlag == authenticatorFlag;
    }

    private static boolean matchesLongFlag(long criteriaFlag, long authenticatorFlag) {
        if (criteriaFlag == 0) return false;
        return criteriaFlag == authenticatorFlag;
    }

    /**
     * Used for accepted criteria, where 0 means the field is not set and so always passes.
     */
    private static boolean matchesIntFlagOrUnset(int criteriaFlag, int authenticatorFlag) {
        if (criteriaFlag == 0) return true;
        return criteriaFlag == authenticatorFlag;
    }

    private static boolean matchesLongFlagOrUnset(long criteriaFlag, long authenticatorFlag) {
        if (criteriaFlag == 0) return true;
        return criteriaFlag == authenticatorFlag;
    }
}
