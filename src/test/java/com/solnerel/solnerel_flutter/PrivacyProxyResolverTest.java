/*
 * Checks that PrivacyProxyResolver.Proxy answers sensor and root queries without asking the system
 * while visitor mode is on, and passes them through to SensorManager and RootChecker once it is
 * off. setUp turns visitor mode back on, since the PrivacySentry builder holds it for the whole
 * process. It also registers an accelerometer and sets build tags that make a real RootChecker
 * report root, so the two answers differ visibly.
 */
package com.solnerel.solnerel_flutter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;

import com.yl.lib.sentry.hook.PrivacySentry;

import io.sentry.NoOpLogger;
import io.sentry.android.core.BuildInfoProvider;
import io.sentry.android.core.internal.util.RootChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PrivacyProxyResolverTest {
    private Context context;
    private SensorManager sensorManager;
    private RootChecker rootChecker;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The application start configured visitor mode; earlier tests may have closed it.
        PrivacySentry.Privacy.getBuilder().configVisitorModel(true);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Sentry's RootChecker treats "test-keys" build tags as a sign of root, so a query passed
        // through returns true.
        ShadowBuild.setTags("test-keys");
        rootChecker = new RootChecker(context, new BuildInfoProvider(NoOpLogger.getInstance()), NoOpLogger.getInstance());
    }

    @Test
    public void visitorModeAnswersWithoutTheSystem() {
        assertTrue(context instanceof MyRealApplication);
        assertTrue(PrivacySentry.Privacy.getBuilder().isVisitorModel());
        assertNull(PrivacyProxyResolver.Proxy.getDefaultSensor(sensorManager, Sensor.TYPE_ACCELEROMETER));
        // Null and false even though an accelerometer is registered and the tags signal root.
        assertFalse(PrivacyProxyResolver.Proxy.isDeviceRooted(rootChecker));
    }

    @Test
    public void visitorModeOffAsksTheSystem() {
        PrivacySentry.Privacy.closeVisitorModel();
        Sensor sensor = PrivacyProxyResolver.Proxy.getDefaultSensor(sensorManager, Sensor.TYPE_ACCELEROMETER);
        assertNotNull(sensor);
        // The very Sensor object the system returns, not a copy.
        assertSame(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensor);
        assertTrue(PrivacyProxyResolver.Proxy.isDeviceRooted(rootChecker));
        // A null manager or checker gives null or false instead of throwing.
        assertNull(PrivacyProxyResolver.Proxy.getDefaultSensor(null, Sensor.TYPE_ACCELEROMETER));
        assertFalse(PrivacyProxyResolver.Proxy.isDeviceRooted(null));
    }
}
