/*
 * Provides static replacements for a sensor lookup and a root check. Each one logs the call and
 * skips the real call when the privacy builder reports visitor mode. With no builder, or outside
 * visitor mode, it forwards to the given object, and a null argument yields no sensor or not
 * rooted.
 */
package com.solnerel.solnerel_flutter

import android.hardware.Sensor
import android.hardware.SensorManager

import com.yl.lib.sentry.hook.PrivacySentry
import com.yl.lib.sentry.hook.util.PrivacyProxyUtil

import io.sentry.android.core.internal.util.RootChecker

open class PrivacyProxyResolver {

    object Proxy {
        @JvmStatic
        fun getDefaultSensor(sensorManager: SensorManager?, type: Int): Sensor? {
            // 游客模式下不调用系统接口，直接返回空结果
            println("getDefaultSensor  查询传感器")
            PrivacyProxyUtil.Util.doFilePrinter("getDefaultSensor", "查询传感器")
            val privacyBuilder = PrivacySentry.Privacy.getBuilder()
            return if (privacyBuilder != null && privacyBuilder.isVisitorModel()) {
                null
            } else {
                sensorManager?.getDefaultSensor(type)
            }
        }

        @JvmStatic
        fun isDeviceRooted(rootChecker: RootChecker?): Boolean {
            // 游客模式下不调用系统接口，直接返回false
            println("isDeviceRooted  读取应用安转列表")
            PrivacyProxyUtil.Util.doFilePrinter("isDeviceRooted", "读取应用安转列表")
            val privacyBuilder = PrivacySentry.Privacy.getBuilder()
            return if (privacyBuilder != null && privacyBuilder.isVisitorModel()) {
                false
            } else {
                rootChecker?.isDeviceRooted ?: false
            }
        }
    }
}
