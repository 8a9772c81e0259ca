/*
 * Drives SettingActivity under Robolectric through its storage, notice, terms, YouTube and
 * Facebook rows, and reads the results back from the app's PrefStore, the views, toasts and
 * started intents. Two shadows shape the device. One answers Play services' sign-out calls at once
 * with success. The other adds a second external files dir whenever the static sdCard is set.
 * Tests set sdCard themselves, and restore() clears it along with the current Facebook token, so
 * each test starts with no card and no login. start() must run before text() and chooseStorage(),
 * which read the activity field it fills.
 */
package com.belmeto.lookntell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.notice.NoticeActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;

// J7: the settings screen as the home screen opens it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SettingActivityTest.ShadowSdCardContext.class, SettingActivityTest.ShadowGoogleSignOut.class},
        instrumentedPackages = "com.google.android.gms.auth.api.signin.internal")
public class SettingActivityTest {

    // Play services answering the sign-out and the revoke of the signed-in account: done.
    @Implements(className = "com.google.android.gms.auth.api.signin.internal.zzh", isInAndroidSdk = false)
    public static class ShadowGoogleSignOut {
        /**
         * Both methods return a PendingResult that is already complete with RESULT_SUCCESS for the
         * given client, so any result callback the caller sets runs without a connection to Play
         * services.
         */
        @Implementation
        public static PendingResult<Status> zzc(GoogleApiClient client, Context context, boolean local) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
        }

        @Implementation
        public static PendingResult<Status> zzd(GoogleApiClient client, Context context, boolean local) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
        }
    }

    // ShadowSdCardContext reads this, and Robolectric creates that shadow itself, so the value has
    // to be static. Null means no card, and only the primary dir is returned.
    static File sdCard;

    // A device with an SD card in: the app's folder on it comes second among the external files dirs.
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowSdCardContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // With sdCard set to a folder card and type "Look&Tell", the second entry is
            // card/Android/data/com.belmeto.lookntell/files/Look&Tell, which is the path the
            // storage test expects to be saved.
            File primary = getExternalFilesDir(type);
            return sdCard == null ? new File[]{primary}
                    : new File[]{primary, new File(sdCard, "Android/data/com.belmeto.lookntell/files/" + type)};
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LooknTellApp.PrefStore prefs;
    private SettingActivity activity;

    @Before
    public void open() {
        prefs = LooknTellApp.getPrefStore();
        // The system creates the SDK's declared provider, which initialises it, when the app starts.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    @After
    public void restore() {
        // Static state outlives the test instance. Resetting it keeps later tests on the one-dir
        // device, and clearing the token stops a Facebook login from leaking into other tests.
        sdCard = null;
        AccessToken.setCurrentAccessToken(null);
    }

    private SettingActivity start() {
        // setup() takes the activity through create, start and resume so its views exist. The
        // instance is kept in the field that the view helpers read.
        return activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Item 0 is internal storage and item 1 is the SD card, as the assertions show. After
    // confirming, idling the main looper runs whatever the choice posted, so prefs and labels are
    // settled before the caller reads them.
    private void chooseStorage(int which) {
        activity.findViewById(R.id.ll_memory).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageChoiceIsSavedWhenAnSdCardIsIn() throws Exception {
        start();
        // Kept so the next assert can prove the click opened no new dialog while no storage volume
        // exists; only the toast appears.
        android.app.Dialog shown = ShadowAlertDialog.getLatestDialog();
        activity.findViewById(R.id.ll_memory).performClick();
        assertEquals("There is no SD card.", ShadowToast.getTextOfLatestToast());
        assertSame(shown, ShadowAlertDialog.getLatestDialog());

        File card = tmp.newFolder("sdcard");
        // A mounted volume described as "SD card" and rooted at the temp folder lets the dialog
        // open. sdCard is still null, so the app sees no folder of its own on the card.
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("ABCD-1234", card, card,
                "SD card", false, true, false, false, false, 0, Process.myUserHandle(), null, "ABCD-1234", Environment.MEDIA_MOUNTED));
        // The card is taken out while the dialog is open: the app has no folder on it, and nothing changes.
        ShadowToast.reset();
        chooseStorage(1);
        assertEquals("There is no SD card.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("storage_type"));
        assertEquals("Internal storage", text(R.id.tv_memory));

        sdCard = card;
        chooseStorage(1);
        assertEquals(1, prefs.getInt("storage_type"));
        // The saved path is the second dir the shadow returns. The path label shows the same path
        // with the card root replaced by the volume's description.
        assertEquals(new File(sdCard, "Android/data/com.belmeto.lookntell/files/Look&Tell").getPath(), prefs.getString("storage_sdcard"));
        assertEquals("SD card", text(R.id.tv_memory));
        assertEquals("SD card/Android/data/com.belmeto.lookntell/files/Look&Tell", text(R.id.tv_external_path));

        chooseStorage(0);
        assertEquals(0, prefs.getInt("storage_type"));
        assertEquals("", prefs.getString("storage_sdcard"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_external_path).getVisibility());
    }

    @Test
    public void noticeAndTermsRowsOpenTheirPages() {
        start();
        activity.findViewById(R.id.ll_notice).performClick();
        // Building NoticeActivity from the exact intent the row sent checks that the page can be
        // created and shown from it.
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
        Robolectric.buildActivity(NoticeActivity.class, notice).setup();

        activity.findViewById(R.id.ll_access_terms).performClick();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Terms of use", terms.getSupportActionBar().getTitle());
        assertEquals("http://terms.example/eyeb/agree_en.do", shadowOf((WebView) terms.findViewById(R.id.wv_terms)).getLastLoadedUrl());

        // Other languages get the default page.
        RuntimeEnvironment.setQualifiers("ko");
        // setQualifiers changes the configuration for whatever is created afterwards. So the
        // TermsActivity built next sees Korean, while the one before it saw Robolectric's default
        // English.
        activity.findViewById(R.id.ll_privacy_terms).performClick();
        terms = Robolectric.buildActivity(TermsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Privacy statement", terms.getSupportActionBar().getTitle());
        assertEquals("http://terms.example/eyeb/privacy.do", shadowOf((WebView) terms.findViewById(R.id.wv_terms)).getLastLoadedUrl());
    }

    @Test
    public void youTubeLogoutClearsTheAccount() throws Exception {
        prefs.putString("youtube_account", "rider@example.com");
        start();
        assertEquals("rider@example.com", text(R.id.tv_youtube));
        activity.findViewById(R.id.bt_youtube_login).performClick();
        // The logout finishes asynchronously. The loop idles the main looper and sleeps until the
        // account pref empties, giving up after 600 rounds of 100 ms (about a minute) and leaving
        // the asserts to report a failure.
        for (int i = 0; i < 600 && !prefs.getString("youtube_account").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("", prefs.getString("youtube_account"));
        assertEquals("", text(R.id.tv_youtube));
    }

    // What the SDK's login screen hands back: the request it was given, and the token or nothing.
    private static Intent loginResult(Intent login, AccessToken token) throws Exception {
        // FacebookActivity's intent carries the LoginClient.Request the SDK built, and the result
        // is made around that same request object.
        Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        // With a token, the static createTokenResult(request, token) is chosen; otherwise
        // createCancelResult(request, message) is. invoke passes token as the second argument
        // either way, so the cancel result gets a null message. setAccessible lets reflection call
        // the factory whatever its declared access.
        Method create = token != null ? result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class)
                : result.getDeclaredMethod("createCancelResult", request.getClass(), String.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) create.invoke(null, request, token));
    }

    @Test
    public void facebookLoginStoresTheAccountAndLogoutClearsIt() throws Exception {
        start();
        // Before any login, the button starts FacebookActivity for a result instead of acting at
        // once.
        activity.findViewById(R.id.bt_fb_login_logout).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, loginResult(login.intent, null));
        assertEquals("Facebook login is required.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("facebook_account"));

        activity.findViewById(R.id.bt_fb_login_logout).performClick();
        login = shadowOf(activity).getNextStartedActivityForResult();
        // This token is for the app's own Facebook app id and user 10001, grants publish_video,
        // and expires 3600000 ms (one hour) from now. The account saved afterwards is that user
        // id.
        AccessToken token = new AccessToken("token-1", activity.getString(R.string.facebook_app_id), "10001",
                Collections.singleton("publish_video"), null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000), null, null);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, loginResult(login.intent, token));
        assertEquals("Logged in to Facebook.", ShadowToast.getTextOfLatestToast());
        assertEquals("10001", prefs.getString("facebook_account"));
        assertEquals(R.drawable.btn_facebook_logout, shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.bt_fb_login_logout)).getDrawable()).getCreatedFromResId());

        // While logged in, the same button logs out at once. No activity is started, and both the
        // saved account and the SDK's current token are cleared.
        activity.findViewById(R.id.bt_fb_login_logout).performClick();
        assertEquals("Logged out of Facebook.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("facebook_account"));
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
