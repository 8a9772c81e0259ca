/*
 * Activity that shows a centred grid of share targets and sends a video's title, link, message and
 * optional thumbnail to the chosen app, the clipboard or the system chooser. onCreate reads the
 * extras, starts ShareHelperLoadTask on a new thread when the thumbnail is a web URL and otherwise
 * takes it as a local path, builds the item list and layout in code, and schedules a delayed
 * refresh task. A tap reaches shareVia, which checks that the target package is installed, picks
 * text or image content and then opens the Facebook share dialog, starts an explicit component,
 * copies to the clipboard or opens a chooser. Every path but the clipboard copy and the
 * not-installed toast finishes the activity.
 */
package com.belmeto.lookntell.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeto.lookntell.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper extends Activity implements AdapterView.OnItemClickListener {

    GridView gridView;
    private Context context;
    private String videoTitle;
    private String videoUrl;
    /**
     * This default stays only when no extras arrive; with extras, msgText replaces it even when
     * that key is absent.
     */
    private String messageText = "ShareHelper";
    private List<ShareItem> shareItems;
    private LinearLayout rootLayout;
    private float density;
    /**
     * Holds 0 for portrait and 1 for landscape, the values getScreenOrientation returns.
     */
    int orientation;
    String thumbnailPath;
    private String bbsMovieId;
    String videoThumbnailUrl;
    private CallbackManager callbackManager;

    Handler handler = new Handler();
    /**
     * Posted through the main-thread handler 100 ms after onCreate.
     */
    private Runnable delayedTask = new ShareHelperColumnRefreshTask(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null) {
            videoTitle = intent.getExtras().getString("videoTitle");
            videoUrl = intent.getExtras().getString("videoUrl");
            videoThumbnailUrl = intent.getExtras().getString("videoThumbnailURL");
            messageText = intent.getExtras().getString("msgText");
            if (intent.getExtras().containsKey("bbsMovieId")) {
                bbsMovieId = intent.getStringExtra("bbsMovieId");
            }
        }

        // Only a string that matches the web URL pattern is loaded in the background; anything
        // else, null or empty included, is used as the thumbnail path as it stands, and shareVia
        // treats null or empty as text-only.
        if (videoThumbnailUrl != null && Patterns.WEB_URL.matcher(videoThumbnailUrl).matches()) {
            Thread thread = new Thread(new ShareHelperLoadTask(this));
            thread.start();
        } else {
            thumbnailPath = videoThumbnailUrl;
        }

        buildLayout(context);
        setContentView(rootLayout);
        getWindow().setGravity(Gravity.CENTER);

        // Both orientations use three columns; only the stored orientation flag differs.
        if (getScreenOrientation() == 0) {
            orientation = 0;
            gridView.setNumColumns(3);
        } else {
            gridView.setNumColumns(3);
            orientation = 1;
        }

        // The adapter reads shareItems, so buildLayout must run before this line.
        gridView.setAdapter(new ShareItemAdapter());
        gridView.setOnItemClickListener(this);
        handler.postDelayed(delayedTask, 100);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ShareItem shareItem = shareItems.get(position);

        // Position 1 is the second item added in buildLayout, so this check depends on that order.
        if (position == 1) {
            if (isPackageInstalled(this, shareItems.get(position).packageName)) {
                shareVia(context, context.getString(R.string.menu_share), thumbnailPath, shareItem);
            } else {
                Toast.makeText(this, R.string.share_install_pkg, Toast.LENGTH_SHORT).show();
            }
        } else {
            shareVia(context, context.getString(R.string.menu_share), thumbnailPath, shareItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
    }

    private void shareToFacebook(String thumbnail) {

        // A new callback manager is made for each share, and the share callback is registered on
        // it.
        callbackManager = CallbackManager.Factory.create();

        FacebookDialogBase<ShareContent, Sharer.Result> shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new ShareHelperFacebookShareCallback(this));
        // If the dialog cannot show link content, nothing is shown, yet shareVia still finishes
        // the activity.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent shareContent = null;

            // With a thumbnail, the image URL added is videoThumbnailUrl, the address from the
            // extras, not the local thumbnail path.
            if (thumbnail == null || thumbnail.equals("")) {
                Log.d(ShareHelper.class.getSimpleName(), "Show shareLinkContent");
                ShareLinkContent.Builder sharePhotoBuilder = new ShareLinkContent.Builder();
                sharePhotoBuilder.setContentTitle(videoTitle);
                sharePhotoBuilder.setContentDescription(messageText);
                sharePhotoBuilder.setContentUrl(Uri.parse(videoUrl));
                shareContent = sharePhotoBuilder.build();
            } else {
                ShareLinkContent.Builder sharePhotoBuilder = new ShareLinkContent.Builder();
                sharePhotoBuilder.setContentTitle(videoTitle);
                sharePhotoBuilder.setContentDescription(messageText);
                sharePhotoBuilder.setContentUrl(Uri.parse(videoUrl));
                sharePhotoBuilder.setImageUrl(Uri.parse(videoThumbnailUrl));
                shareContent = sharePhotoBuilder.build();
            }

            shareDialog.show(shareContent);
        }
    }


    void buildLayout(Context context) {

        density = context.getResources().getDisplayMetrics().density;

        shareItems = new ArrayList<ShareItem>();

        // ShareItem takes title, icon, activity class and package name in that order. The order of
        // these add calls fixes the grid positions that onItemClick relies on.
        shareItems.add(new ShareItem(getString(R.string.share_item_facebook), R.drawable.ic_share01, "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias", "com.facebook.katana"));

        shareItems.add(new ShareItem(getString(R.string.share_item_kakao), R.drawable.ic_share02, "com.kakao.talk.activity.SplashConnectActivity", "com.kakao.talk"));

        // The message app's activity class depends on the manufacturer string: the default is
        // ComposeMessageMms, a manufacturer containing "LG" gets ComposeMessageActivity, and the
        // case-insensitive match below with an SDK above M gets ConversationComposer.
        String classname = "com.android.mms.ui.ComposeMessageMms";

        if (Build.MANUFACTURER.contains("LG")) {
            classname = "com.android.mms.ui.ComposeMessageActivity";
        } else {
            classname = "com.android.mms.ui.ComposeMessageMms";
        }

        if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                classname = "com.android.mms.ui.ConversationComposer";
            }
        }

        // For the manufacturer matched here, SDK 24 (above M, which is 23) pairs
        // ConversationComposer with its own messaging package, while SDK 23 keeps com.android.mms.
        // Every other device uses com.android.mms.
        if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                shareItems.add(new ShareItem(getString(R.string.share_item_message), R.drawable.ic_share03, classname, "com.samsung.android.messaging"));
            } else {
                shareItems.add(new ShareItem(getString(R.string.share_item_message), R.drawable.ic_share03, classname, "com.android.mms"));
            }
        } else {
            shareItems.add(new ShareItem(getString(R.string.share_item_message), R.drawable.ic_share03, classname, "com.android.mms"));
        }

        // The empty package skips the install check and the explicit component; the "clipboard"
        // activity class is what makes shareVia copy the text.
        shareItems.add(new ShareItem(getString(R.string.share_item_clipboard), R.drawable.ic_share05, "com.android.clipboard", ""));

        // With both strings empty, shareVia falls through to the system chooser.
        shareItems.add(new ShareItem(getString(R.string.share_item_etc), R.drawable.ic_share04, "", ""));

        // layout
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are 10 dp turned into pixels; at a density of 2.0 that is 20 px.
        llp.leftMargin = (int) (density * 10);
        llp.rightMargin = (int) (density * 10);
        rootLayout.setLayoutParams(llp);
        rootLayout.setBackgroundColor(Color.parseColor("#D9DEDF"));

        gridView = new GridView(context);
        ViewGroup.LayoutParams gllp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridView.setLayoutParams(gllp);
        gridView.setGravity(Gravity.CENTER);
        gridView.setHorizontalSpacing((int) (density * 10));
        gridView.setVerticalSpacing((int) (density * 10));
        // With a 90 dp column width, STRETCH_SPACING spreads the leftover width into the gaps
        // rather than widening the cells.
        gridView.setStretchMode(GridView.STRETCH_SPACING);
        gridView.setColumnWidth((int) (density * 90));
        gridView.setHorizontalScrollBarEnabled(false);
        gridView.setVerticalScrollBarEnabled(false);
        rootLayout.addView(gridView);

        // Initialises the Facebook SDK before any ShareDialog is built in shareToFacebook.
        FacebookSdk.sdkInitialize(context);

    }

    /*
    * 외장 메모리가 마운트되어 있으면 외장 메모리에, 아니면 캐시 디렉토리에
    * [.패키지명] 디렉토리를 만들어 리턴한다.
    * */
    final File getShareCacheDir() {
        File dir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory() + "/." + context.getPackageName());
        } else {
            dir = new File(context.getCacheDir().getAbsolutePath() + "/." + context.getPackageName());
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /*
	* 패키지가 설치되어 있나 확인 
	* */
    public boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        // Scans all installed packages and compares names case-insensitively; flag 0 asks for no
        // extra package details.
        List<PackageInfo> apps = pm.getInstalledPackages(0);
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).packageName.equalsIgnoreCase(packagename)) {
                return true;
            }
        }
        return false;
    }

    /*
    * 가로 화면이면 1, 세로 화면이면 0을 리턴한다.
    * */
    public int getScreenOrientation() {

        Point point = new Point();
        getWindow().getWindowManager().getDefaultDisplay().getSize(point);
        // A square display (x equal to y) counts as portrait.
        return point.x > point.y ? 1 : 0;

    }

    private void shareVia(Context context, String title, String thumbnail, ShareItem item) {

        // Items with an empty package skip this check. A missing package shows the item title
        // followed by the install message and leaves the activity open.
        if (!item.packageName.isEmpty() && !isPackageInstalled(this.context, item.packageName)) {
            Toast.makeText(this.context, item.title + this.context.getString(R.string.share_use_after_install), Toast.LENGTH_SHORT).show();
            return;
        }

        String text = messageText;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        //페이스북 공유하기 처리
        if (item.packageName.contains("com.facebook.katana")) {
            shareToFacebook(thumbnail);
            this.finish();
            return;
        }

        // This target always gets plain text: the message text without a thumbnail, or the
        // formatted share message with videoUrl when one exists; no image is attached.
        if (item.packageName.contains("com.kakao.talk")) {
            shareIntent.setType("text/plain");
            if (thumbnail == null || thumbnail.equals("")) {
                text = messageText;
            } else {
                text = String.format(getString(R.string.share_message), videoUrl);
            }
        } else {

            if (thumbnail == null || thumbnail.equals("")) {
                shareIntent.setType("text/plain");
            } else {
                // The image is attached only when the path names an existing regular file. The
                // text switches to the share message whenever the thumbnail is non-empty, so a
                // missing file leaves no type set and sends text alone.
                File file = new File(thumbnail);
                if (file.exists() && file.isFile()) {
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
                text = String.format(getString(R.string.share_message), videoUrl);
            }
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (!item.packageName.isEmpty()) {
            // An explicit component needs both package and activity class. If that activity is
            // absent, the package's own share screen takes the intent.
            shareIntent.setComponent(new ComponentName(item.packageName, item.activityClass));
            try {
                startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
                // The retry drops the component but keeps the package, letting the system pick
                // that package's handler for ACTION_SEND.
                startActivity(shareIntent.setComponent(null).setPackage(item.packageName));
            }
            this.finish();
        } else {
            // The clipboard route does not finish the activity, so the grid stays open after the
            // copy toast.
            if (item.activityClass.contains("clipboard")) {
                copyToClipboard(text);
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser is titled with the menu_share string that onItemClick passes in.
                startActivity(Intent.createChooser(intent, title));
                this.finish();
            }
        }
    }

    /*
     * 썸네일 이미지 다운로드
     * */
    public String downloadThumbnail(String urlPath, File savePath) throws Exception {
        // 지정된 파일명으로 저장
        int hashCode = urlPath.hashCode();

        // The file name is the URL's hashCode plus everything from the last dot of its last path
        // segment. For example, a hash of -1234 with ".png" gives "-1234.png"; a segment with no
        // dot gives no suffix. Different URLs with equal hash and suffix share one cached file.
        String name = urlPath.substring(urlPath.lastIndexOf("/") + 1);
        String fileName = hashCode + (name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");

        File saveFile = new File(savePath, fileName);
        // 기존에 받은 파일이 존재하면 파일 생성작업이 불필요하므로,
        if (saveFile.exists()) {
            return saveFile.getAbsolutePath();
        }

        // Only the connect timeout is set, to 5 seconds.
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Any status other than 200 returns null and creates no file.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(saveFile);
            try {
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                // A partial file would be taken as the cached image next time.
                saveFile.delete();
                throw e;
            } finally {
                // The streams and connection are closed on both success and failure.
                is.close();
                fos.close();
                conn.disconnect();
            }

            return saveFile.getAbsolutePath();
        }

        return null;

    }

    private void copyToClipboard(String text) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled "text"; the toast confirms the copy.
        ClipData clipData = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clipData);

        Toast.makeText(context, R.string.share_copied, Toast.LENGTH_LONG).show();
    }

    /**
     * One grid entry. An empty packageName means no install check and no explicit component in
     * shareVia.
     */
    private class ShareItem {
        String title;
        String activityClass;
        String packageName;
        int iconRes;

        public ShareItem(String title, int iconId, String activityName, String packagename) {
            this.title = title;
            this.iconRes = iconId;
            this.activityClass = activityName;
            this.packageName = packagename;
        }
    }

    final class ShareItemAdapter extends BaseAdapter {

        /**
         * Builds an icon above a grey 12 sp label. The ids image_id and tv_id let getView find
         * both children in a recycled view.
         */
        private View createItemView() {
            LinearLayout itemLayout = new LinearLayout(context);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) (density * 10);
            itemLayout.setPadding(padding, padding, padding, padding);
            itemLayout.setGravity(Gravity.CENTER);

            ImageView imageView = new ImageView(context);
            itemLayout.addView(imageView);
            LinearLayout.LayoutParams illp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(illp);
            imageView.setId(R.id.image_id);

            TextView textView = new TextView(context);
            itemLayout.addView(textView);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = (int) (density * 5);
            textView.setLayoutParams(tlp);
            textView.setTextColor(Color.parseColor("#777777"));
            textView.setTextSize(12);
            textView.setId(R.id.tv_id);

            return itemLayout;
        }

        public ShareItemAdapter() {

        }

        @Override
        public int getCount() {
            return shareItems.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null and getItemId returns 0; onItemClick indexes shareItems by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is. Every view comes from createItemView, so both
            // ids are always present.
            View itemView = convertView;
            if (itemView == null) {
                itemView = createItemView();
            }
            ImageView imageView = itemView.findViewById(R.id.image_id);
            TextView textView = itemView.findViewById(R.id.tv_id);
            ShareItem item = shareItems.get(position);
            imageView.setImageResource(item.iconRes);
            textView.setText(item.title);

            return itemView;
        }

    }

}
