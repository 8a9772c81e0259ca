/*
 * Runs the main menu: a three-tab pager for the camera sources, an event banner filled by a
 * language-specific network request, a settings button and a record button. Pressing record reads
 * the chosen camera ("menu_camera") and channel ("menu_channel") from the shared preference store.
 * It then asks for the runtime permissions that camera needs, and startChannel opens the recorder,
 * URL-entry or streaming screen. For the "Youtube" case with the phone or USB camera, startChannel
 * first runs Google sign-in and keeps the camera in pendingChannel. handleSignInResult then stores
 * the account and opens the social streaming screen for that camera. Any launch is refused while
 * batteryLevel is below 10.
 */
package com.belmeto.lookntell.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belmeto.base.activity.BaseActivity;
import com.belmeto.base.permission.PermissionRequestActivity;
import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.belmeto.lookntell.event.AutoScrollView;
import com.belmeto.lookntell.event.EventItem;
import com.belmeto.lookntell.mainmenu.CameraFragment;
import com.belmeto.lookntell.mainmenu.CustomViewPager;
import com.belmeto.lookntell.mainmenu.ScreenFragment;
import com.belmeto.lookntell.mainmenu.UsbCameraFragment;
import com.belmeto.lookntell.util.DeviceUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.activity.ActivityRecord;
import com.serenegiant.activity.ActivityUSB;
import com.serenegiant.activity.social.ActivitySocial;
import com.serenegiant.activity.social.ActivitySocialUSB;

import java.util.ArrayList;
import java.util.List;

import network.api.event.service.ApiClient;
import network.api.event.service.LanguageApi;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity as the failure
 * listener to enableAutoManage when it builds the sign-in client.
 */
public class MainActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "MainActivity";

    /**
     * Static, so one value is shared by every instance of this activity. As a static int it starts
     * at 0 by Java default. startChannel checks it first: a value below 10 shows the low-battery
     * toast and returns before any camera or channel is looked at.
     */
    static int batteryLevel;

    ArrayList<EventItem> events = new ArrayList<EventItem>();
    private ImageButton settingButton;
    /**
     * Banner view that is paused and resumed with the activity. onDestroy releases it and sets it
     * to null, so the null checks in onPause and onResume skip it afterwards.
     */
    AutoScrollView eventPager;

    /**
     * Created in onCreate with the sign-in options and auto-managed by this activity.
     * startGoogleSignIn asks it for the sign-in intent.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Holds the camera that asked for Google sign-in, "Camera" or "USB Camera". handleSignInResult
     * reads it to choose the next screen. It is kept in the saved state, so a recreation while the
     * sign-in screen is shown keeps it.
     */
    private String pendingChannel;

    /**
     * Keeps pages and their tab titles in two parallel lists, so fragment i belongs with title i.
     * getCount counts only the fragments, and setupTabs fills the adapter before it is given to
     * the pager.
     */
    class MenuPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public MenuPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        /**
         * Adds to both lists in one step so they stay the same length; getPageTitle indexes titles
         * with the same position as getItem.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * The order of steps matters here. setupWithViewPager builds one tab per adapter page from
     * getPageTitle, so the getTabAt calls below find tabs only after it has run. Icon indexes
     * follow the order of addFragment: 0 is "Camera", 1 is "Screen" and 2 is "USB Camera".
     */
    private void setupTabs() {
        CustomViewPager viewPager = findViewById(R.id.viewpager);
        MenuPagerAdapter adapter = new MenuPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new CameraFragment(), "Camera");
        adapter.addFragment(new ScreenFragment(), "Screen");
        adapter.addFragment(new UsbCameraFragment(), "USB Camera");
        viewPager.setAdapter(adapter);
        viewPager.setPagingEnabled(false);
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt returns null for an index with no tab. The three addFragment calls above make
        // indexes 0 to 2 valid, so a page removed there needs its icon line removed too.
        tabLayout.getTabAt(0).setIcon(R.drawable.tab_mainmenu_camera);
        tabLayout.getTabAt(1).setIcon(R.drawable.tab_mainmenu_screen);
        tabLayout.getTabAt(2).setIcon(R.drawable.tab_mainmenu_usb);

        tabLayout.addOnTabSelectedListener(new MainActivityTabSelectedListener(this));
    }

    /**
     * Sends only two language codes. Any device language equal to "en", ignoring case, becomes
     * "en", so "EN" gives "en". Everything else becomes "ko", so "fr" also gives "ko". The request
     * is queued asynchronously, and its result goes to MainActivityEventCallback, which is given
     * this activity. onResume calls this method, so the events are requested again on every
     * resume.
     */
    private void fetchLocalizedContent() {
        String language = DeviceUtils.getDeviceLanguage(this);
        language = language.equalsIgnoreCase("en") ? "en" : "ko";
        final LanguageApi service = ApiClient.getRetrofit().create(LanguageApi.class);
        service.getEvents(language).enqueue(new MainActivityEventCallback(this));
    }

    /**
     * Request 1000 comes back from the permission screen started by the record button. On
     * RESULT_OK the camera and channel are read from the preference store again and sent to
     * startChannel; any other result leaves the menu as it is. Request 9001 is the Google sign-in
     * screen started by startGoogleSignIn. Its outcome goes to handleSignInResult, and a failed
     * sign-in is passed as null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                startChannel(LooknTellApp.getPrefStore().getString("menu_channel"),
                        LooknTellApp.getPrefStore().getString("menu_camera"));
            }
        } else if(requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful
                handleSignInResult(result);
            } else {
                // Google Sign In failed, update UI appropriately
                handleSignInResult(null);
            }
        }
    }

    /**
     * pendingChannel is restored from the saved state before the rest of setup, so a sign-in
     * result that arrives after the activity was recreated still knows which camera asked for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            pendingChannel = savedInstanceState.getString("pendingChannel");
        }

        // requestEmail is needed because handleSignInResult stores the account's email as
        // "youtube_account".
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

// Build a GoogleApiClient with access to the Google Sign-In API and the
// options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        eventPager = findViewById(R.id.as_event_pager);
        settingButton = findViewById(R.id.bt_setting);

        settingButton.setOnClickListener(view -> {
            startActivity(new Intent(MainActivity.this, SettingActivity.class));
        });


        // Called after setContentView, because it looks up the pager and tab views by id.
        setupTabs();

        FloatingActionButton recordButton = findViewById(R.id.record_button);

        // The permission set depends on the stored camera. "Screen" asks for audio and storage.
        // "USB Camera" adds contacts and the two location permissions. Any other value, including
        // "Camera" and the "none" written by onDestroy, falls to the default set, which also holds
        // CAMERA and read storage.
        recordButton.setOnClickListener(view -> {

            String[] permissions;
            switch (LooknTellApp.getPrefStore().getString("menu_camera")) {
                case "Screen":
                    permissions = new String[]{
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };

                    break;
                case "USB Camera":
                    permissions = new String[]{
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_CONTACTS,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    };

                    break;

                default:
                    permissions = new String[]{
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.READ_CONTACTS,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    };
                    break;
            }

            // Runtime permissions exist only from API 23 (M) on; on older devices they are granted
            // at install, so the channel starts at once. On M and later, a non-zero result from
            // checkPermissions sends the list to PermissionRequestActivity. Its answer comes back
            // under request 1000 in onActivityResult, which then starts the channel.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkPermissions(permissions) != 0) {
                final Intent intent = new Intent(context, PermissionRequestActivity.class);
                intent.putExtra("permissions", permissions);
                startActivityForResult(intent, 1000);
            } else {
                startChannel(LooknTellApp.getPrefStore().getString("menu_channel"),
                        LooknTellApp.getPrefStore().getString("menu_camera"));
            }
        });
    }

    /**
     * Resets the stored camera and channel to "none". A record press after that, with nothing
     * chosen, reaches the outer default of startChannel and shows the select-camera toast, once
     * the battery check passes.
     */
    @Override
    protected void onDestroy() {
        LooknTellApp.getPrefStore().putString("menu_channel", "none");
        LooknTellApp.getPrefStore().putString("menu_camera", "none");

        if (eventPager != null) {
            eventPager.release();
            eventPager = null;
        }
        super.onDestroy();
    }

    /**
     * Must stay paired with the registerReceiver in onResume. Unregistering a receiver that is not
     * registered throws IllegalArgumentException, so moving either call alone breaks the pairing.
     */
    @Override
    protected void onPause() {

        super.onPause();
        unregisterReceiver(batteryReceiver);
        if (eventPager != null) {
            eventPager.pause();
        }
    }

    /**
     * Events are fetched again on every resume, not just once. ACTION_BATTERY_CHANGED is a sticky
     * broadcast, so the receiver gets the current battery status as soon as it is registered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetchLocalizedContent();
        if (eventPager != null) {
            eventPager.resume();
        }
        registerReceiver(this.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The camera is stored before the sign-in screen opens, because handleSignInResult later reads
     * pendingChannel to choose the social screen.
     */
    private void startGoogleSignIn(String channel) {
        pendingChannel = channel;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Dispatches on the camera first and then on the channel. RTMP, RTSP and "Afreeca TV" go to
     * SetURLActivity with the channel and camera as extras, so the URL is entered there. "Record"
     * opens a recorder directly with "menu_key_live" set to false where one is set. For the phone
     * and USB camera, "Youtube" starts sign-in instead of opening a screen. An unknown channel
     * shows the select-channel toast and an unknown camera shows the select-camera toast.
     */
    private void startChannel(String channel, String camera) {
        if (batteryLevel < 10) {
            Toast.makeText(context, R.string.menu_low_battery, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e("LooknTellApp", "Channel : " + camera + " / " + channel);

        switch (camera) {
            case "Camera":
                switch (channel) {
                    case "Youtube":
                        startGoogleSignIn("Camera");
                        break;

                    case "Facebook":
                        Toast.makeText(context, R.string.menu_not_support_facebook, Toast.LENGTH_SHORT).show();
                        break;

                    case "RTMP": {
                        Intent intent = new Intent(this, SetURLActivity.class);
                        intent.putExtra("menu_key_channel", "RTMP");
                        intent.putExtra("menu_key_camera", "Camera");
                        startActivity(intent);
                    }
                    break;

                    case "RTSP": {
                        Intent intent = new Intent(this, SetURLActivity.class);
                        intent.putExtra("menu_key_channel", "RTSP");
                        intent.putExtra("menu_key_camera", "Camera");
                        startActivity(intent);
                    }
                    break;

                    // Recording needs no URL, so the phone camera goes straight to ActivityRecord
                    // and skips SetURLActivity.
                    case "Record": {
                        Intent intent = new Intent(this, ActivityRecord.class);
                        intent.putExtra("menu_key_channel", "Record");
                        intent.putExtra("menu_key_live", false);
                        startActivity(intent);
                    }
                    break;

                    case "Afreeca TV":
                    {
                        Intent intent = new Intent(this, SetURLActivity.class);
                        intent.putExtra("menu_key_channel", "Afreeca TV");
                        intent.putExtra("menu_key_camera", "Camera");
                        startActivity(intent);
                    }
                    break;

                    case "BlackBox":
                        Toast.makeText(context, R.string.menu_not_support_blackbox, Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        Toast.makeText(context, R.string.menu_select_channel, Toast.LENGTH_SHORT).show();
                        return;
                }
                break;

            case "Screen":

                switch (channel) {
                    case "Youtube":
                        Toast.makeText(context, "구현중입니다", Toast.LENGTH_SHORT).show();
                        break;

                    case "Facebook":
                        Toast.makeText(context, R.string.menu_not_support_facebook, Toast.LENGTH_SHORT).show();
                        break;

                    case "RTMP": {
                        Intent intent = new Intent(this, SetURLActivity.class);
                        intent.putExtra("menu_key_channel", "RTMP");
                        intent.putExtra("menu_key_camera", "Screen");
                        startActivity(intent);
                    }
                    break;

                    case "RTSP": {
                        Intent intent = new Intent(this, SetURLActivity.class);
                        intent.putExtra("menu_key_channel", "RTSP");
                        intent.putExtra("menu_key_camera", "Screen");
                        startActivity(intent);
                    }
                    break;

                    // ScreenActivity asks for the overlay and screen-capture permissions itself
                    // before screen recording starts.
                    case "Record": {
                        Intent intent = new Intent(this, ScreenActivity.class);
                        intent.putExtra("menu_key_channel", "Record");
                        startActivity(intent);

                    }
                    break;

                    case "Afreeca TV":
                    {
                        Intent intent = new Intent(this, SetURLActivity.class);
                        intent.putExtra("menu_key_channel", "Afreeca TV");
                        intent.putExtra("menu_key_camera", "Screen");
                        startActivity(intent);
                    }
                    break;

                    case "BlackBox":
                        Toast.makeText(context, R.string.menu_not_support_blackbox, Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        Toast.makeText(context, R.string.menu_select_channel, Toast.LENGTH_SHORT).show();
                        return;
                }

                break;

            case "USB Camera":
                // The USB device check runs before the channel switch. With no device attached,
                // even an unknown channel shows the not-connected toast and not the select-channel
                // one.
                if (!DeviceUtils.hasUsbMiscDevice(context)) {
                    Toast.makeText(context, R.string.menu_usb_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (channel) {
                    case "Youtube":
                        startGoogleSignIn("USB Camera");
                        break;

                    // Of the three cameras, only USB Camera opens a screen for Facebook; the other
                    // two show the not-supported toast.
                    case "Facebook": {
                        Intent intent = new Intent(this, ActivitySocialUSB.class);
                        intent.putExtra("menu_key_channel", "Facebook");
                        intent.putExtra("menu_key_camera", "USB Camera");
                        startActivity(intent);
                    }
                    break;

                    case "RTMP": {
                        Intent intent = new Intent(this, SetURLActivity.class);
                        intent.putExtra("menu_key_channel", "RTMP");
                        intent.putExtra("menu_key_camera", "USB Camera");
                        startActivity(intent);
                    }
                    break;

                    case "RTSP": {
                        Intent intent = new Intent(this, SetURLActivity.class);
                        intent.putExtra("menu_key_channel", "RTSP");
                        intent.putExtra("menu_key_camera", "USB Camera");
                        startActivity(intent);
                    }
                    break;

                    case "Record": {
                        Intent intent = new Intent(this, ActivityUSB.class);
                        intent.putExtra("menu_key_channel", "Record");
                        intent.putExtra("menu_key_live", false);

                        startActivity(intent);

                    }
                    break;

                    case "Afreeca TV":
                    {
                        Intent intent = new Intent(this, SetURLActivity.class);
                        intent.putExtra("menu_key_channel", "Afreeca TV");
                        intent.putExtra("menu_key_camera", "USB Camera");
                        startActivity(intent);
                    }
                    break;

                    case "BlackBox":
                        // Start BlackBox
                    {
                        // The extra "BlackBox" set to true is sent alongside the channel name,
                        // both to ActivityUSB.
                        Intent intent = new Intent(this, ActivityUSB.class);
                        intent.putExtra("menu_key_channel", "BlackBox");
                        intent.putExtra("BlackBox", true);
                        startActivity(intent);

                    }
                    break;

                    default:
                        Toast.makeText(context, R.string.menu_select_channel, Toast.LENGTH_SHORT).show();
                        return;
                }

                break;

            default:
                Toast.makeText(context, R.string.menu_select_camera, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * A null result, which is a failed sign-in, and a result with no account both show the same
     * login toast. On success the email and display name are stored under "youtube_account" and
     * "youtube_name". Then pendingChannel picks the screen: "Camera" opens ActivitySocial, and any
     * other value opens ActivitySocialUSB with "USB Camera".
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
                if (pendingChannel.equals("Camera")) {
                    Intent intent = new Intent(this, ActivitySocial.class);
                    intent.putExtra("menu_key_channel", "Youtube");
                    intent.putExtra("menu_key_camera", "Camera");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ActivitySocialUSB.class);
                    intent.putExtra("menu_key_channel", "Youtube");
                    intent.putExtra("menu_key_camera", "USB Camera");
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Pairs with the restore in onCreate under the same key "pendingChannel", so a camera chosen
     * before the sign-in screen opened survives recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingChannel", pendingChannel);
    }

    /**
     * One instance is made when the activity is constructed. onResume registers this same object
     * and onPause unregisters it, and unregisterReceiver matches receivers by instance.
     */
    private BroadcastReceiver batteryReceiver = new BatteryChangedReceiver(this);
}
