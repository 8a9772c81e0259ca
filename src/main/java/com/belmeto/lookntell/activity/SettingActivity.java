/*
 * Settings screen that shows and changes which storage the app uses, signs a Google account in or
 * out, logs Facebook in or out, and opens the notice and terms screens. onCreate builds the Google
 * API client and the Facebook callback manager and wires the click handlers. onResume repaints the
 * button images and the storage label from the shared preference store each time the screen
 * returns. Clicks go through onClick, which starts sign-in flows whose results come back through
 * onActivityResult or through listener and callback objects given this activity. The preference
 * keys youtube_account, facebook_account and storage_type are the state this screen shares with
 * those objects.
 */
package com.belmeto.lookntell.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeto.base.activity.BaseActivity;
import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.notice.NoticeActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "SettingActivity";
    TextView externalPathText;
    TextView youtubeText;
    ImageButton youtubeLoginButton;
    ImageButton facebookLoginButton;
    TextView memoryText;

    /**
     * Index into the two-entry storage list, 0 for internal and 1 for external. It is refreshed
     * from the stored storage_type each time the storage dialog opens.
     */
    int storageType = 0;
    private CallbackManager callbackManager;
    private GoogleApiClient googleApiClient;
    private TextView facebookLabel;


    /**
     * Reads only the Facebook SDK's current token, not the facebook_account preference, so the
     * button state follows the SDK even if the stored account string differs.
     */
    public static boolean isFacebookLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }


    private void showStorageDialog() {

        // The order of this array gives storage_type its meaning: index 0 is internal and index 1
        // is external, which is the value onResume tests for.
        String[] storageList = {getString(R.string.info_internal_memory), getString(R.string.info_external_memory)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info_memory);
        storageType = LooknTellApp.getPrefStore().getInt("storage_type");
        // The stored storage_type preselects the radio item. Selection, OK and cancel each go to a
        // separate listener object that holds this activity; this method itself stores nothing.
        builder.setSingleChoiceItems(storageList, LooknTellApp.getPrefStore().getInt("storage_type"), new SettingActivityStorageSelectListener(this)).setPositiveButton(getText(R.string.alert_ok), new SettingActivityStorageConfirmListener(this)).setNegativeButton(getText(R.string.alert_cancel), new SettingActivityNoOpClickListener(this));
        builder.show();
    }

    final void signOutGoogle() {
        // The sign-out outcome is handled by a callback object given this activity, not here.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new SettingActivityYouTubeLogoutCallback(this));
    }

    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 9001 must match the check in onActivityResult, or the sign-in result is
        // never read.
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Called only when youtube_account is non-empty. Nothing here clears the stored account; the
     * result goes to SettingActivityRevokeAccessCallback.
     */
    private void revokeGoogleAccess() {

        // Reconnects the auto-managed client if it is not connected before asking to revoke; a
        // null client skips the connect step.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new SettingActivityRevokeAccessCallback(this));
    }

    protected void loginFacebook() {

        LoginManager loginManager = LoginManager.getInstance();

        // Only the publish_video permission is requested. The login result is delivered later
        // through callbackManager, which onActivityResult feeds.
        List<String> permissions = Arrays.asList("publish_video");
        loginManager.logInWithPublishPermissions(this, permissions);

        // Registering after the login starts still works, because the result only arrives when
        // onActivityResult passes it to callbackManager.
        loginManager.registerCallback(callbackManager, new SettingActivityFacebookLoginCallback(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result goes to the Facebook callback manager first, so a login started by
        // loginFacebook reaches its callback whatever its request code; the Google result is then
        // picked out by code 9001.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed or cancelled sign-in is passed on as null, so it shows the same toast as a
            // success that carries no account.
            if (result.isSuccess()) {
                handleSignInResult(result);
            } else {
                handleSignInResult(null);
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.ll_memory:
                // Asks only whether any removable volume exists. With none, the storage dialog
                // never opens and a toast is shown instead, so external storage cannot be chosen.
                String externalPath = getExternalStoragePath(context, true);
                if (externalPath != null) {
                    showStorageDialog();
                } else {
                    Toast.makeText(context, R.string.info_not_exist_memory, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_notice: {
                Intent noticeIntent = new Intent(this, NoticeActivity.class);
                startActivity(noticeIntent);
            }
            break;

            case R.id.ll_access_terms: {
                Intent intent = new Intent(this, TermsActivity.class);
                intent.putExtra("type", "access");
                startActivity(intent);
            }
            break;
            case R.id.ll_privacy_terms: {
                Intent intent = new Intent(this, TermsActivity.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);
            }
            break;
            case R.id.bt_youtube_login: {

                // An empty youtube_account string means signed out. The same test picks the login
                // or logout image in onResume, so click action and button image stay in step.
                if (LooknTellApp.getPrefStore().getString("youtube_account").equals("")) {
                    startGoogleSignIn();
                } else {
                    revokeGoogleAccess();
                }
            }
            break;
            case R.id.bt_fb_login_logout: {

                // Facebook check
                if (isFacebookLoggedIn()) {
                    // Logs out, clears facebook_account and swaps the image right away, since
                    // onResume does not run again while the screen stays in front.
                    LoginManager.getInstance().logOut();
                    Toast.makeText(context, R.string.logout_success_facebook, Toast.LENGTH_SHORT).show();
                    LooknTellApp.getPrefStore().putString("facebook_account", "");
                    facebookLoginButton.setImageResource(R.drawable.btn_facebook_login);
                } else {
                    // show login dialog
                    loginFacebook();
                }

            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Created before any click can start a login, so onActivityResult always has a manager to
        // forward to.
        callbackManager = CallbackManager.Factory.create();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // sends unresolved failures to onConnectionFailed on this activity.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        // Setup screen tools
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_information);

        findViewById(R.id.ll_memory).setOnClickListener(this);
        findViewById(R.id.ll_notice).setOnClickListener(this);
        findViewById(R.id.ll_access_terms).setOnClickListener(this);
        findViewById(R.id.ll_privacy_terms).setOnClickListener(this);

        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText("2.3.1");

        memoryText = findViewById(R.id.tv_memory);
        externalPathText = findViewById(R.id.tv_external_path);

        youtubeText = findViewById(R.id.tv_youtube);
        // Shows the stored account email, which is empty while signed out.
        youtubeText.setText(LooknTellApp.getPrefStore().getString("youtube_account"));
        youtubeLoginButton = findViewById(R.id.bt_youtube_login);
        youtubeLoginButton.setOnClickListener(this);

        facebookLabel = findViewById(R.id.tv_facebook);
        facebookLoginButton = findViewById(R.id.bt_fb_login_logout);
        facebookLoginButton.setOnClickListener(this);

    }

    @Override
    protected void onResume() {

        super.onResume();

        if (LooknTellApp.getPrefStore().getString("youtube_account").equals("")) {
            youtubeLoginButton.setImageResource(R.drawable.btn_youtube_login);
        } else {
            youtubeLoginButton.setImageResource(R.drawable.btn_youtube_logout);
        }

        if (isFacebookLoggedIn()) {
            facebookLoginButton.setImageResource(R.drawable.btn_facebook_logout);
        } else {
            facebookLoginButton.setImageResource(R.drawable.btn_facebook_login);
        }

        // For external storage the stored path is shown from its "Android" segment on, after the
        // external-memory label. For example "/storage/ABCD-1234/Android/data/pkg" becomes the
        // label followed by "/Android/data/pkg".
        if (LooknTellApp.getPrefStore().getInt("storage_type") == 1) {
            memoryText.setText(R.string.info_external_memory);
            String externalPath = LooknTellApp.getPrefStore().getString("storage_sdcard");
            externalPath = getString(R.string.info_external_memory) + "/" + externalPath.substring(externalPath.lastIndexOf("Android"));

            externalPathText.setText(externalPath);
            externalPathText.setVisibility(View.VISIBLE);
        } else {
            memoryText.setText(R.string.info_internal_memory);
            externalPathText.setVisibility(View.GONE);
        }
    }

    /**
     * Both a null result and a result without an account show the same toast. Otherwise the email
     * and display name are stored, the email label is refreshed from the store, and the button
     * switches to its logout image.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        if (result == null) {
            Toast.makeText(context, R.string.menu_google_login, Toast.LENGTH_SHORT).show();
        } else {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct == null) {
                Toast.makeText(context, R.string.menu_google_login, Toast.LENGTH_SHORT).show();
            } else {
                LooknTellApp.getPrefStore().putString("youtube_account", acct.getEmail());
                LooknTellApp.getPrefStore().putString("youtube_name", acct.getDisplayName());
                youtubeText.setText(LooknTellApp.getPrefStore().getString("youtube_account"));

                youtubeLoginButton.setImageResource(R.drawable.btn_youtube_logout);
            }
        }
    }

    /**
     * 분리형 여부가 removableFlag와 같은 첫 번째 스토리지 볼륨 경로를 리턴한다.
     *
     * @param context       - context
     * @param removableFlag - true일 경우 분리형(외장) 스토리지, false일 경우 비분리형(내장) 스토리지 경로를 찾는다.
     * @return - 해당 경로, 없으면 null 리턴
     */
    private static String getExternalStoragePath(Context context, boolean removableFlag) {
        // StorageVolume and its methods are reached by reflection. Volumes are checked in the
        // order getVolumeList returns them and the first match wins; any of the four reflection
        // failures is printed and ends with null, the same as finding no match.
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            Class<?> volumeClazz = Class.forName("android.os.storage.StorageVolume");

            Method getVolumeList = sm.getClass().getMethod("getVolumeList"); /*==> return type: android.os.storage.StorageVolume[] */
            Method getPath = volumeClazz.getMethod("getPath"); /*==> return type: String */
            Method isRemovableMtd = volumeClazz.getMethod("isRemovable"); /*==> return type: boolean */

            Object result = getVolumeList.invoke(sm); /*==> return: android.os.storage.StorageVolume[] */

            int len = Array.getLength(result);
            for (int i = 0; i < len; i++) {
                Object store = Array.get(result, i);

                String path = (String) getPath.invoke(store);
                boolean isRemovable = (Boolean) isRemovableMtd.invoke(store);

                if (removableFlag == isRemovable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Connection failures reported by the auto-managed client are ignored here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
