/*
 * Bridges a Flutter method channel to native Android features: a live-body capture activity, FIDO
 * discovery and UAF operations, APK installation, a repeating patch check, privacy-hook switches
 * and clearing app data. onCreate registers a single handler that dispatches on the method name.
 * Calls with immediate answers reply inline, while live body and FIDO reply later from
 * onActivityResult or from SDK handler callbacks. Every call first stores its result in
 * cfcaResult, which the FIDO helpers copy on entry. The patch-check runnable is posted to a
 * main-looper handler that onDestroy clears.
 */
package com.solnerel.solnerel_flutter

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64

import androidx.core.content.FileProvider

import cn.com.dalrevex.fido.FidoSDK
import cn.com.dalrevex.fido.bean.uafclient.DiscoveryData
import cn.com.dalrevex.fido.bean.uafclient.UAFMessage

import com.dalvavex.sdk.live.widget.LiveActivity
import com.yl.lib.sentry.hook.PrivacySentry
import com.yl.lib.sentry.hook.util.PrivacyClipBoardManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * Created only by installSophix; while it is null, onDestroy has nothing to remove.
     */
    private var mHandler: Handler? = null
    private val CHANNEL_NAME = "com.solnerel.cfca.MethodChannel"

    /**
     * Empty until initSophixThread swaps in the repeating check.
     */
    private var mTimeCounterRunnable: Runnable = Runnable {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! assumes super.onCreate has already attached the engine; it throws if not.
        cfcaMethodChannel = MethodChannel(
            flutterEngine!!.dartExecutor.binaryMessenger,
            CHANNEL_NAME
        )
        // Asynchronous replies (live body, FIDO) keep the result of their own call, so a later
        // call does not take them over.
        cfcaMethodChannel.setMethodCallHandler { call, result ->
            cfcaResult = result
            // liveBody replies only when the capture activity returns, through liveBodyResult in
            // onActivityResult.
            if (call.method == "liveBody") {
                liveBodyResult = result
                startActivityForResult(Intent(this, LiveActivity::class.java), 0)
            }else if(call.method == "liveBodyInit"){
                // cfcaResult was just set to this call's result, so this replies to liveBodyInit
                // with an empty string.
                cfcaResult.success("")
            }else if(call.method == "fidoInit"){
                // Getting the SDK instance is all fidoInit does before its null reply.
                FidoSDK.getInstance(this)
                result.success(null)
            }else if(call.method == "fidoCheck"){
                // fidoCheck and fidoConnect reply later, from the SDK's handler callbacks.
                checkSupportFidoFaceId(call.arguments.toString())
            }else if(call.method == "fidoConnect"){
                println("fido-检测: ${call.arguments}")
                connectFidoClient(call.arguments.toString())
            }else if(call.method == "pgyerUrl"){
                println("蒲公英检测地址")
                result.success("https://www.pgyer.com/apiv2/app/check")
            }else if(call.method == "installApk"){
                println("安装apk")
                // The null reply follows the installer launch and carries no install outcome.
                install(call.arguments.toString())
                result.success(null)
            }else if(call.method == "installSophix"){
                // A repeated call restarts the chain instead of adding a second one.
                initSophixThread()
                result.success(null)
            }else if(call.method == "initTransform"){
                PrivacySentry.Privacy.updatePrivacyShow()
                PrivacySentry.Privacy.closeVisitorModel()
                PrivacyClipBoardManager.openReadClipboard();
                result.success(null)
            }else if(call.method == "clearData"){
                clearData()
                result.success(null)
            }else{
                // Any other method name is reported as not implemented.
                result.notImplemented()
            }
        }
    }

    /**
     * Starts a task on the main looper that runs once right away and then every 15 minutes,
     * passing the stored platform user id to FlutterPatch.
     */
    private fun initSophixThread(){
        // An earlier installSophix chain is removed before the runnable is replaced, so onDestroy
        // ends the only one.
        mHandler?.removeCallbacks(mTimeCounterRunnable)
        mHandler = Handler(Looper.getMainLooper());
        mTimeCounterRunnable = object : Runnable {
            override fun run() {
                // The Dart shared_preferences plugin keeps its keys in this file with a "flutter."
                // prefix, so this reads the Dart-side key platformUserId.
                val pref: SharedPreferences = getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
                )
                // Falls back to "-1" when Dart has never written the key.
                val userId = pref.getString("flutter.platformUserId", "-1")
                println("userId---->$userId")
                FlutterPatch.findNewPatch(baseContext, userId)
                //15分钟请求一次
                mHandler?.postDelayed(this, (15 * 60 * (1000)).toLong())
            }
        }
        // post queues the first check for a later turn of the main loop rather than running it
        // now.
        mHandler?.post(mTimeCounterRunnable)
    }

    override fun onDestroy() {
        if(mHandler != null){
            // Stopping the chain keeps the handler from holding this activity after it is
            // destroyed.
            mHandler?.removeCallbacks(mTimeCounterRunnable);
        }
        super.onDestroy()

    }

    fun clearData() {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Erases all of the app's data and ends its process, so the reply sent after this may
        // never reach Dart.
        activityManager.clearApplicationUserData()
    }

    fun install(filePath: String) {
       // The path is used exactly as Dart sent it.
       val apkFile = File(filePath)
        val installIntent = Intent(Intent.ACTION_VIEW)
        installIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //provider authorities
            installIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // getUriForFile throws IllegalArgumentException if the authority has no matching
            // manifest provider or the file is outside its configured paths.
            val contentUri: Uri = FileProvider.getUriForFile(this, "com.idic.jinguo.fileProvider", apkFile)
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        } else {
            installIntent.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
            )
        }
        startActivity(installIntent)
    }

    private lateinit var cfcaMethodChannel : MethodChannel
    /**
     * Overwritten on every channel call; reading it before the first call throws, because it is
     * lateinit.
     */
    lateinit var cfcaResult : MethodChannel.Result
    // The pending liveBody call; null in an instance that did not start the live-body activity.
    private var liveBodyResult : MethodChannel.Result? = null
    /**
     * Sends the Dart-supplied UAF message to FidoSDK and replies with a map of fidoData, state and
     * code: state 1 with the response message on success, or state 0 with the error code on
     * failure.
     */
    private fun connectFidoClient(checkData : String){
        // Copied at entry so that a later call replacing cfcaResult cannot redirect this reply.
        val result = cfcaResult
        val map = HashMap<String,Any?>();
        map["fidoData"] = "";
        map["state"] = 0;
        map["code"] = 0;

        // 创建UAF注册或认证请求消息
        val uafMsg = UAFMessage()
        uafMsg.uafProtocolMessage = checkData

        // 向认证器发送注册或认证请求
        FidoSDK.getInstance(this).processUAFOperation(uafMsg, object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // If obj is not a UAFMessage, fidoData is sent as an empty string.
                val tempMsg = msg.obj as? UAFMessage
                // 请求成功
                map["fidoData"] = tempMsg?.uafProtocolMessage ?: "";
                map["state"] = 1;
                result.success(map)
            }
        }, object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // getShort returns 0 when the bundle has no "ERROR" key.
                val error = msg.data.getShort("ERROR")
                // Errors 0x17 and 0x1e send no reply, so that Dart call stays pending.
                if (0x17.toShort() != error && 0x1e.toShort() != error) {
                    map["state"] = 0;
                    map["code"] = error;
                    result.success(map)
                }
            }
        })

    }

    /**
     * Asks FidoSDK to discover authenticators of the given type, and replies state 1 when at least
     * one is available.
     */
    private fun checkSupportFidoFaceId(fidoType : String){
        val result = cfcaResult
        val map = HashMap<String,Any?>();
        map["type"] = fidoType;
        map["state"] = 0;
        map["code"] = 0;
        FidoSDK.getInstance(this).discover(fidoType, object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // If obj is not DiscoveryData, the map is still sent with state 0 and code 0.
                when (val tempMsg = msg.obj) {
                    is DiscoveryData -> {
                        if(tempMsg.availableAuthenticators.size>0){
                            map["state"] = 1;
                        }else{
                            map["state"] = 0;
                            // An empty authenticator list gives state 0 with code 0x05.
                            map["code"] = 0x05;
                        }

                    }
                }
                result.success(map)
            }
        }, object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val error = msg.data.getShort("ERROR")
                // The error short replaces the code, so a missing ERROR key gives code 0.
                map["code"] = error;
                map["state"] = 0;
                result.success(map)

            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is the one used when liveBody starts LiveActivity.
        if(requestCode == 0){
            if(resultCode == LiveActivity.RESULT_PICTURE){
                // NO_WRAP makes the picture bytes a single-line Base64 string.
                val base64 = Base64.encodeToString(data?.getByteArrayExtra("data"), Base64.NO_WRAP)
                liveBodyResult?.success(base64)
            }else{
                // Any other result code, including a cancel, replies with an empty string.
                liveBodyResult?.success("")
            }
        }
    }
}
