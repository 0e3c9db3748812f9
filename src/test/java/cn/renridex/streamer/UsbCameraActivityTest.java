/*
 * Tests UsbCameraActivity with a simulated UVC camera plugged in through UsbCameraStandIn: the
 * plug toasts, going live to a local SRT receiver, retry bookkeeping when a broadcast stops, and
 * the bonding switch driven by TvuViewModel and TVURouterManager. Each test reaches a screen that
 * delivers frames through openCamera(). After each test, the router's static running flag is
 * reset.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.blankj.utilcode.util.SPStaticUtils;
import com.dorsara.libstream.device.ShadowPreviewTextureView;
import com.dorsara.libstream.device.UsbCameraStandIn;
import com.tvunetworks.android.anywhere.routerlite.TVURouterManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import cn.renridex.streamer.start.Device;
import cn.renridex.streamer.viewmodels.TvuViewModel;

/**
 * The USB camera screen with a UVC camera on the USB port, and the bonding switch on it. Tests that
 * go live or pair with an org need the store (ObjectBox).
 */
@Config(shadows = ShadowPreviewTextureView.class)
public class UsbCameraActivityTest extends CameraScreenTestBase {

    @After
    public void stopRouter() {
        // isRunning is a static flag that one test sets, so it is cleared to keep it out of later
        // tests.
        TVURouterManager.isRunning = false;
    }

    /** The USB camera screen with the camera plugged in, chosen in the picker, delivering frames. */
    private UsbCameraActivity openCamera() throws InterruptedException {
        // The camera is plugged in before launch, and usb_camera_key makes the launcher open
        // UsbCameraActivity.
        UsbCameraStandIn.plug(RuntimeEnvironment.getApplication(), true);
        prefs().edit().putBoolean(string(R.string.usb_camera_key), true).commit();
        device = Device.launch();
        assertTrue("front: " + device.front(), device.front() instanceof UsbCameraActivity);
        // An update prompt may come up first; it is dismissed so that the later taps reach the
        // screen.
        if (device.find(string(R.string.update_ignore)) != null) {
            device.tap(string(R.string.update_ignore));
        }
        // The camera is chosen in the picker by its product name.
        device.tap(UsbCameraStandIn.PRODUCT);
        // "Delivering" means the fps text is non-empty and does not read 0.00.
        waitUntil("frames", () -> text("fps").getText().length() > 0
                && !text("fps").getText().toString().startsWith("0.00"), 10000);
        return (UsbCameraActivity) device.front();
    }

    @Test
    public void pickerListsTheCameraWhichDeliversAndToastsPlugging() throws Exception {
        openCamera();
        // The camera is unplugged and plugged back, with a settle after each so that its toast is
        // shown before the check.
        UsbCameraStandIn.plug(RuntimeEnvironment.getApplication(), false);
        device.settle();
        assertEquals("摄像机已拔出", toast());
        UsbCameraStandIn.plug(RuntimeEnvironment.getApplication(), true);
        device.settle();
        assertEquals("摄像机已接入", toast());
    }

    @Test
    public void goesLiveToTheReceiverAndStopAsksFirst() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        Receiver srt = srtReceiverAndConnection("Cam");
        openCamera();
        device.tap("btn_capture");
        waitUntil("video and audio at the receiver", srt::hasVideoAndAudio, 30000);
        // The camera button is disabled while live.
        assertFalse(device.find("camera_button").isEnabled());
        // Stopping asks first with the stop_connecting dialog, and confirming returns the label to
        // start_backhaul.
        device.tap("btn_capture");
        assertNotNull(device.find(string(R.string.stop_connecting)));
        device.tap(string(R.string.dialog_confirm_button));
        assertEquals(string(R.string.start_backhaul), text("capture_text").getText().toString());
    }

    @Test
    public void aRetryDueWhenTheBroadcastStopsIsDroppedWithIt() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        // Nothing listens on the port yet, so the first attempt fails and a retry is counted.
        int port = freePort(true);
        storeConnection("Cam", "srt://127.0.0.1:" + port);
        UsbCameraActivity screen = openCamera();
        device.tap("btn_capture");
        waitUntil("a retry is due", () -> screen.mRetryPending.get() > 0, 15000);
        Receiver srt = receiver("-i", "srt://127.0.0.1:" + port + "?mode=listener");
        Thread.sleep(1000); // the receiver listens; the main looper's clock stands still
        // The broadcast is stopped, confirmed and started again while a retry is still due.
        device.tap("btn_capture");
        device.tap(string(R.string.dialog_confirm_button));
        device.tap("btn_capture");
        // For 5 s the counter must never go below zero, even though the old broadcast's retry is
        // dropped.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            assertTrue("retries pending: " + screen.mRetryPending, screen.mRetryPending.get() >= 0);
            device.waitFor(50);
        }
        waitUntil("the new broadcast reaches the receiver", srt::hasVideoAndAudio, 30000);
    }

    @Test
    public void bondingSwitchStaysOffWithoutAnOrgName() throws Exception {
        openCamera();
        device.waitFor(3000); // the switch's own start after 2 s fails: no org, no device info
        // The switch is shown but disabled, while the auth-code button stays usable.
        assertFalse(device.find("switch_tvu").isEnabled());
        assertTrue(device.find("switch_tvu").isShown());
        assertTrue(device.find("btn_switch_auth_code").isEnabled());
    }

    @Test
    public void bondingAfterConsentShowsPathsAndLocksTheSwitches() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        // A non-null prepare result makes the app ask for VPN consent, which the Device helper
        // sees as a foreign screen.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs",
                "com.android.vpndialogs.ConfirmDialog"));
        // paired by auth code: orgs.txt's Demo Campus, in bonding.txt
        SPStaticUtils.put("auth_type", 2);
        // auth_type 2 with this code pairs the device by auth code.
        SPStaticUtils.put("auth_code", "123456");
        UsbCameraActivity screen = openCamera();
        waitUntil("consent asked", () -> device.foreign() != null, 5000);
        // Cancelling the consent leaves the switch enabled but shows no path rates.
        device.cancel();
        assertTrue(device.find("switch_tvu").isEnabled());
        assertTrue(text("net1Tv") == null || !text("net1Tv").isShown());

        device.tap("switch_tvu");
        device.answer("ok");
        TvuViewModel tvu = new androidx.lifecycle.ViewModelProvider(screen).get(TvuViewModel.class);
        // Bonding is on once the view model's isTvuOn is TRUE; while it is on, the auth-code
        // button is disabled.
        waitUntil("bonding on", () -> tvu.isTvuOn.getValue() == Boolean.TRUE, 5000);
        assertFalse(device.find("btn_switch_auth_code").isEnabled());
        // Each path shows as "name:number".
        waitUntil("path rates", () -> text("net1Tv") != null && text("net1Tv").getText().toString().matches("\\w+:\\d+"), 5000);

        // While the router is marked running, the camera button is refused with close_router_tip
        // and the screen stays in front.
        TVURouterManager.isRunning = true;
        device.tap("camera_button");
        assertEquals(string(R.string.close_router_tip), toast());
        assertTrue(device.front() instanceof UsbCameraActivity);

        // Turning the switch off sets isTvuOn to false and enables the auth-code button again.
        device.tap("switch_tvu");
        assertFalse(tvu.isTvuOn.getValue());
        assertTrue(device.find("btn_switch_auth_code").isEnabled());
    }
}
