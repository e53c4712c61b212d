/*
 * Starts WelcomeActivity against a PortalServer whose client config comes from the CONFIG template
 * and checks the start-up path. That path covers privacy consent, the dangerous-permission
 * request, config and advert download into PreferenceUtil, crash-log upload, and the logged-in
 * user's auth check and push registration. launch() writes the consent flag and grants permissions
 * before building the activity, serve() replaces the server, and sent() reads what the server
 * received. Static state (Urls.TargetType, Urls.HasInitBar, WelcomeActivity.notAllow) and EventBus
 * registrations outlive a test, so tearDown resets them.
 */
package com.minonix.iportal;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;

import com.minonix.iportal.portal.PortalServer;
import com.minonix.iportal.util.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The first %s is the boolean stored as Enter_App_Tag. The second is appended inside the
     * top-level object, so ",'refuse':{path:message}" adds a key that makes the server reject that
     * path with that message.
     */
    private static final String CONFIG = "{'clientConfig':{'Enter_App_Tag':%s,'HasIntegral':'1','pushType':4},'advert':'ad1'%s}";
    /**
     * The tests grant or deny both together, and their order matches the result arrays handed to
     * onRequestPermissionsResult.
     */
    private static final String[] DANGEROUS = {READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE};
    /**
     * Each launch is kept so tearDown can unregister every activity from EventBus and a test can
     * drive an earlier activity's lifecycle again.
     */
    private final List<ActivityController<WelcomeActivity>> launched = new ArrayList<>();
    private PortalServer server;

    @After
    public void tearDown() {
        // Every test calls serve, so server is set here.
        server.stop();
        Urls.TargetType = 0;
        Urls.HasInitBar = 0;
        WelcomeActivity.notAllow = false;
        for (ActivityController<WelcomeActivity> c : launched) {
            // An activity left registered would still receive events posted in later tests.
            if (EventBus.getDefault().isRegistered(c.get())) EventBus.getDefault().unregister(c.get());
        }
    }

    private PreferenceUtil pref() {
        return PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Stops any running server first, so a test can switch config midway, as the crash-log test
     * does between its two launches.
     */
    private void serve(boolean enterApp, String extra) throws Exception {
        if (server != null) server.stop();
        server = PortalServer.start(String.format(CONFIG, enterApp, extra));
    }

    /**
     * The idle after setup runs anything the activity posted to the main looper during start-up
     * before the test inspects it.
     */
    private WelcomeActivity launch(boolean consented, boolean granted) {
        pref().savePersistSys(SeuMobileUtil.NEED_PRIVACY_TAG, consented);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DANGEROUS);
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        launched.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Each map is one request the server got on that path, with its fields and headers by name;
     * the push test reads Cookie this way.
     */
    private List<Map<String, String>> sent(String path) {
        return server.requests(path);
    }

    /**
     * Idling after the click runs whatever the dialog button posted before the test checks the
     * outcome.
     */
    private static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchAgreedFetchesConfigAndAdvert() throws Exception {
        serve(true, "");
        launch(false, true);
        Dialog consent = ShadowDialog.getLatestDialog();
        // Consent cannot be dismissed by back or an outside touch; only its buttons decide.
        assertFalse(shadowOf(consent).isCancelable());
        assertEquals("同意", ((AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(consent, DialogInterface.BUTTON_POSITIVE);

        // The advert is the value awaited. Once it is stored, the other config values are checked:
        // Enter_App_Tag true from the template, HasIntegral "1", push type 4 and a user agent
        // ending in the app marker.
        Wait.until(() -> pref().queryPersistSysString("advert").equals("ad1"));
        assertTrue(pref().queryPersistSysBoolean(SeuMobileUtil.NEED_PRIVACY_TAG));
        assertTrue(pref().queryPersistSysBoolean("Enter_App_Tag"));
        assertEquals("1", pref().queryPersistSysString("HasIntegral"));
        assertEquals(4, SeuMobileUtil.getPushType());
        assertTrue(pref().queryPersistSysString("user-agent").endsWith(" iPortal/43"));
        // the analytics SDK toasts when its companion package is missing
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disagreeingStopsAndConsentIsNotAskedAgain() throws Exception {
        serve(false, "");
        WelcomeActivity refused = launch(false, true);
        Dialog consent = ShadowDialog.getLatestDialog();
        // Refusing finishes the activity without storing consent or a user agent and without
        // asking the server for config.
        click(consent, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
        assertFalse(pref().queryPersistSysBoolean(SeuMobileUtil.NEED_PRIVACY_TAG));
        assertEquals("", pref().queryPersistSysString("user-agent"));
        assertTrue(sent("/api/clientConfig").isEmpty());

        // consented before: no dialog, straight to setup; HasInitBar 1 fetches the advert anyway
        Urls.HasInitBar = 1;
        launch(true, true);
        // assertSame shows that no new dialog was shown for the consented launch.
        assertSame(consent, ShadowDialog.getLatestDialog());
        Wait.until(() -> pref().queryPersistSysString("advert").equals("ad1"));
        assertFalse(pref().queryPersistSysBoolean("Enter_App_Tag"));
    }

    @Test
    public void deniedPermissionsSendToSettingsUntilGranted() throws Exception {
        serve(true, "");
        WelcomeActivity a = launch(true, false);
        // Without grants, the activity asks with REQUEST_DANGEROUS_PERMISSIONS. When both are
        // denied it shows a non-cancelable dialog whose positive button opens the app's system
        // settings, and no config is fetched yet.
        assertEquals(PermissionsUtil.REQUEST_DANGEROUS_PERMISSIONS, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(PermissionsUtil.REQUEST_DANGEROUS_PERMISSIONS, DANGEROUS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("去允许", ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(sent("/api/clientConfig").isEmpty());

        // After the grant, pausing and resuming the first activity must re-check permissions and
        // carry on to the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DANGEROUS);
        launched.get(0).pause().resume();
        Wait.until(() -> pref().queryPersistSysString("advert").equals("ad1"));
    }

    @Test
    public void target201FailsTheSignatureButGoesOnWithoutPermissions() throws Exception {
        serve(false, "");
        // Under target 201 the activity finishes at once. A denial still sets notAllow and the
        // NOTALLOWPHONESTATTE preference, and the config is still fetched.
        Urls.TargetType = 201;
        WelcomeActivity a = launch(true, false);
        assertTrue(a.isFinishing());
        a.onRequestPermissionsResult(PermissionsUtil.REQUEST_DANGEROUS_PERMISSIONS, DANGEROUS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(WelcomeActivity.notAllow);
        assertTrue(pref().queryPersistSysBoolean(SettingManager.NOTALLOWPHONESTATTE));
        Wait.until(() -> pref().queryPersistSysString("HasIntegral").equals("1"));
    }

    @Test
    public void crashFilesAreDeletedOnlyWhenTheUploadIsAccepted() throws Exception {
        // A crash log under PERSONAL_PATH/crash is uploaded with its text as the remark. While the
        // server refuses the upload, the refusal message is logged under tag TAG and the file is
        // kept; once a second server accepts it, the file is deleted.
        File dir = new File(FileUtil.PERSONAL_PATH + "/crash/");
        dir.mkdirs();
        File crash = new File(dir, "c1.log");
        try (FileWriter w = new FileWriter(crash)) {
            w.write("NullPointerException at X");
        }
        serve(false, ",'refuse':{'/api/saveErrorLog':'disk full'}");
        launch(true, true);
        Wait.until(() -> ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.equals("disk full")));
        assertEquals("NullPointerException at X", sent("/api/saveErrorLog").get(0).get("remark"));
        assertTrue(crash.exists());

        serve(false, "");
        launch(true, true);
        Wait.until(() -> !crash.exists());
    }

    @Test
    public void loggedInUserIsCheckedAndBoundToPush() throws Exception {
        // The refused checkAuth must clear the stored user. Push registration still goes out,
        // carrying the stored user id, the registration id and the CookieManager cookie for
        // Urls.HOST.
        serve(false, ",'refuse':{'/api/checkAuth':'expired'}");
        pref().savePersistSys(SeuMobileUtil.CURRENT_USER, "{\"id\":7}");
        pref().savePersistSys("registrationId", "rid1");
        CookieManager.getInstance().setCookie(Urls.HOST, "sid=s1");
        launch(true, true);
        Wait.until(() -> SeuMobileUtil.getCurrentUser() == null && !sent("/api/regPush").isEmpty());
        Map<String, String> reg = sent("/api/regPush").get(0);
        assertEquals("7", reg.get("userId"));
        assertEquals("rid1", reg.get("registrationId"));
        assertEquals("sid=s1", reg.get("Cookie"));
    }
}
