/*
 * Gives a Cordova page and its WebView native actions: opening the music screens, checking for and
 * starting updates, starting the message service, clearing the cache, taking or picking a photo,
 * and sharing music or web pages to WeChat. The constructor stores the activity and WebView in
 * static fields, so every instance and the static methods openWebPage and scanSdCard use whichever
 * pair was passed last. Methods that take a language string set Data.locale and then apply it
 * through ConfigurationTool. Update checks and shares run on new threads, and the update threads
 * create their own Looper. The photo methods record the target file in imageUri before the other
 * activity starts.
 */
package com.alnerix.ps8web.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.alnerix.ps8web.R;
import com.alnerix.ps8web.activity.AlbumsActivity;
import com.alnerix.ps8web.activity.DownloadActivity;
import com.alnerix.ps8web.activity.MusicActivity;
import com.alnerix.ps8web.message.ServiceManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.apache.cordova.DroidGap;

/**
 * @描述 webView桥接
 */
public class MyClass {
    /**
     * Request codes for startActivityForResult: 1 goes with the camera capture in takeSmallPicture
     * and 3 with the gallery pick-and-crop in chooseSmallPicture.
     */
    private static final int TAKE_BIG_PICTURE = 1;
    private static final int CHOOSE_BIG_PICTURE = 3;
    /**
     * Set by both picture methods to a file URI under PaiShouBa/Image named by the current time in
     * milliseconds plus ".jpg". It is public and kept after the launch so the result can be
     * matched to the file.
     */
    public Uri imageUri;

    /**
     * Static, so each new MyClass overwrites it for all instances, and openWebPage always targets
     * the WebView passed last.
     */
    private static WebView mAppView;
    private static DroidGap mGap;
    /**
     * Edge in pixels of the square crop asked for in chooseSmallPicture; it is used for both
     * outputX and outputY.
     */
    public static final int width = 400;

    public MyClass(DroidGap gap, WebView app) {
        mAppView = app;
        mGap = gap;
    }

    /**
     * 进入音乐界面
     */
    public void openPlayerActivity(boolean loginFlag, String langs, String uid) {
        // Only the exact strings "english" and "chinese" change the locale; any other value leaves
        // Data.locale as it was, and a null langs throws.
        if (langs.equals("english")) {
            Data.locale = Locale.ENGLISH;
        } else if (langs.equals("chinese")) {
            Data.locale = Locale.SIMPLIFIED_CHINESE;
        }

        CommMenu.loginFlag = loginFlag;
        // The literal "undefined" is treated as no user and stores null; any other value,
        // including an empty string, is stored as the uid.
        if (!uid.equals("undefined")) {
            CommMenu.uid = uid;
        } else {
            CommMenu.uid = null;
        }
        Log.d("Music", "uid:" + uid);
        // downloadFromServer is called on the calling thread before AlbumsActivity is started.
        DBUtil db = new DBUtil(mGap);
        db.downloadFromServer();
        Intent intent = new Intent(mGap, AlbumsActivity.class);
        mGap.startActivity(intent);
    }

    /**
     * 在网页中执行javascript
     *
     * @param page
     */
    public static void openWebPage(String page) {
        // Wraps the argument as a javascript: URL, so page "show(1)" becomes "javascript:show(1);"
        // and runs in the page loaded in mAppView.
        mAppView.loadUrl("javascript:" + page + ";");
    }

    /**
     * 发送广播更新Sd卡
     */
    public static void scanSdCard() {
        // Goes through the activity held by ExitApplication instead of mGap, so this static method
        // does not depend on a constructed MyClass. The broadcast carries ACTION_MEDIA_MOUNTED
        // with the external storage root as a file URI.
        ExitApplication.getInstance().getPhonegap().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath()))
        );
    }

    /**
     * 获取当前apk版本号
     */
    public String getVersionName() {
        // Stays null if the package lookup throws NameNotFoundException, which is only printed, so
        // callers can get null. The package name is fixed here rather than read from mGap.
        String versionName = null;
        PackageInfo packageInfo;
        try {
            packageInfo = mGap.getPackageManager()
                    .getPackageInfo("com.alnerix.ps8web", 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 检测更新
     */
    private UpdateManager manager = null;
    /**
     * Reads the manager field, which checkUpdate assigns before starting the thread.
     * Looper.prepare gives this worker a message queue for what UpdateManager posts, and
     * Looper.loop then blocks, so the thread lives until that looper quits.
     */
    Runnable downloadRunWeb = new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            manager.checkUpdateForWeb();
            Looper.loop();
        }
    };

    public void checkUpdate(String langs, String updatepath) {

        // The static URL is set before the worker starts so UpdateManager reads the new value.
        UpdateManager.updateurl = updatepath;
        if (langs.equals("english")) {
            Data.locale = Locale.ENGLISH;
        } else if (langs.equals("chinese")) {
            Data.locale = Locale.SIMPLIFIED_CHINESE;
        }
        ConfigurationTool.initConfiguration(mGap);
        // Shown before the worker starts and kept in a static field; the last two arguments make
        // it indeterminate and cancelable by the user.
        progressDialog = ProgressDialog.show(mGap, null, mGap.getString(R.string.dialogwait), true, true);
        // Must be assigned before thread.start(), because downloadRunWeb reads this field rather
        // than building its own manager.
        manager = new UpdateManager(mGap);
        final Thread thread = new Thread(downloadRunWeb);
        thread.start();

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Only sets the interrupt flag; whether the worker stops depends on what
                // checkUpdateForWeb and the looper do with it.
                thread.interrupt();
            }
        });
    }

    /**
     * 下载
     */
    Runnable downloadRun = new Runnable() {
        @Override
        public void run() {
            // Unlike downloadRunWeb, this builds a fresh UpdateManager on the worker and calls
            // checkUpdate, with no progress dialog.
            Looper.prepare();
            UpdateManager manager = new UpdateManager(mGap);
            manager.checkUpdate();
            Looper.loop();
        }
    };
    /**
     * Set only by checkUpdate; public and static, so any code can reach the dialog that is
     * showing.
     */
    public static ProgressDialog progressDialog;

    public void startUpdate(String updateurl, String langs) {
        // Any exception while setting the URL, locale or starting the thread is caught and
        // dropped, so the caller gets no sign of it.
        try {
            UpdateManager.updateurl = updateurl;
            if (langs.equals("english")) {
                Data.locale = Locale.ENGLISH;
            } else if (langs.equals("chinese")) {
                Data.locale = Locale.SIMPLIFIED_CHINESE;
            }
            ConfigurationTool.initConfiguration(mGap);
            new Thread(downloadRun).start();
        } catch (Exception e) {

        }
    }

    /**
     * 打开消息后台服务
     */
    public void startNotificationService(String messageUrl) {
        // Public entry point that delegates to startMessageService.
        startMessageService(messageUrl);
    }

    private void startMessageService(String messageUrl) {
        try {
            // The icon is set before startService; any exception from building or starting the
            // service is caught and dropped.
            ServiceManager mServiceManager = new ServiceManager(mGap, messageUrl);
            mServiceManager.setNotificationIcon(R.drawable.ic_launcher);
            mServiceManager.startService();
        } catch (Exception e) {
        }
    }

    // 清理缓存
    /**
     * 清除文件缓存
     *
     * @param dir      目录
     * @param numDays  当前系统时间
     * @return 成功清除的文件数
     */
    private int clearCacheFolder(File dir, long numDays) {
        // Passes straight through to CommonTool and returns its count; the only caller passes the
        // current time as numDays.
        return CommonTool.clearCacheFolder(dir, numDays);
    }

    public void clearCache() {

        // Runs on a new thread so walking and deleting cache files stays off the calling thread.
        new Thread(new TempUi()).start();
    }

    /**
     * Clears mGap's cache directory with System.currentTimeMillis() as the second argument and
     * throws away the returned count.
     */
    class TempUi implements Runnable {

        @Override
        public void run() {
            // 清理cache目录下的图片缓存
            clearCacheFolder(mGap.getCacheDir(), System.currentTimeMillis());

        }

    }

    /**
     * 分享音乐时，跳转至音乐播放界面
     *
     * @param name
     * @param loginFlag
     */
    public void playMusic(String name, boolean loginFlag) {
        // Stored before the query so the music screen sees the login state.
        CommMenu.loginFlag = loginFlag;

        int size = 0;

        // Matches DISPLAY_NAME exactly; an empty name drops the filter, so the query returns all
        // external audio and the first row is played.
        String tempCondtion = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
        String[] tempArgs = new String[]{name};
        if (name.equals("")) {
            tempCondtion = null;
            tempArgs = null;
        }

        // The getX calls below depend on this projection order: 0 title, 1 artist, 2 duration, 3
        // _ID, 4 album.
        Cursor result = mGap.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media.TITLE,//音乐表的标题
                        MediaStore.Audio.Media.ARTIST,//音乐表的艺术家
                        MediaStore.Audio.Media.DURATION,//音乐表的时长
                        MediaStore.Audio.Media._ID, //音乐表的id
                        MediaStore.Audio.Media.ALBUM,//音乐表的专辑
                        MediaStore.Audio.Media.DISPLAY_NAME, //音乐表的文件名
                }, tempCondtion, tempArgs, null);
        // A null cursor opens DownloadActivity instead; a non-null but empty cursor starts
        // nothing.
        if (result != null) {
            // One-element arrays, because MusicActivity takes parallel arrays plus a position;
            // size stays 0, so position is always 0.
            String[] _artists = new String[1];
            int[] _ids = new int[1];
            String[] _titles = new String[1];
            String[] albumNames = new String[1];
            int[] _times = new int[1];

            // 只取第一条记录进行播放
            if (result.moveToFirst()) {
                _ids[size] = result.getInt(3);
                _artists[size] = result.getString(1);
                _times[size] = result.getInt(2);
                _titles[size] = result.getString(0);
                albumNames[size] = result.getString(4);
                result.close();
                Intent intent = new Intent(mGap, MusicActivity.class);
                intent.putExtra("_ids", _ids);
                intent.putExtra("_titles", _titles);
                intent.putExtra("position", size);
                intent.putExtra("_artists", _artists);
                intent.putExtra("_albums", albumNames);
                intent.putExtra("_times", _times);
                mGap.startActivity(intent);
                // Passing 0 for both animations turns off the transition.
                mGap.overridePendingTransition(0, 0);
            }
            result.close();// 关闭一个之前打开的游标来释放资源
        } else {
            Intent intent = new Intent(mGap, DownloadActivity.class);
            mGap.startActivity(intent);
            mGap.overridePendingTransition(0, 0);
        }
    }

    /**
     * 国际化
     */
    public void configurationLocale(String langs) {
        if (langs.equals("english")) {
            Data.locale = Locale.ENGLISH;
        } else if (langs.equals("chinese")) {
            Data.locale = Locale.SIMPLIFIED_CHINESE;
        }
        // Applies Data.locale, even when langs matched neither value and the locale was left
        // unchanged.
        ConfigurationTool.initConfiguration(mGap);
    }

    /**
     * 退出APK
     */
    public void exitApp(){
        ExitApplication.getInstance().exit();
    }

    public boolean sdcardReady() {
        // True only for MEDIA_MOUNTED; storage mounted read-only, or not mounted, returns false.
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    public boolean fileIsExit(String name) {

        // An empty name returns false without a query. A null cursor also returns false, and at
        // least one exact DISPLAY_NAME match returns true.
        boolean f = false;

        Log.d("Music", "name:" + name);
        String tempCondtion = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
        if (name.equals("")) {
            f = false;
        } else {
            Log.d("Music", "name:" + tempCondtion);
            Cursor result = mGap.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                            MediaStore.Audio.Media.DISPLAY_NAME, //音乐表的文件名
                    }, tempCondtion, new String[]{name}, null);
            if (result != null) {
                if (result.moveToFirst()) {
                    Log.d("Music", "size" + result.getCount());
                    f = true;
                } else {
                    f = false;
                }
                result.close();// 关闭一个之前打开的游标来释放资源
            }
        }

        return f;
    }

    public String screenDisplay() {
        Log.d("Music", "start");
        DisplayMetrics dm = new DisplayMetrics();
        mGap.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Returns "width*height" in pixels from the default display, for example "1080*1920".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public void takeSmallPicture() {

        // Creates PaiShouBa/Image under external storage if it is missing; the mkdirs result is
        // not checked.
        File directory = new File(Environment.getExternalStorageDirectory()
                .getPath() + "/PaiShouBa/Image/");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        String filename = directory.getAbsolutePath() + "/"
                + System.currentTimeMillis() + ".jpg";

        // Stored in the field before the launch so the path is still known when the photo comes
        // back.
        imageUri = Uri.parse("file:///" + filename);

        // The camera writes the full-size photo to the EXTRA_OUTPUT URI instead of returning a
        // thumbnail.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        mGap.startActivityForResult(intent, TAKE_BIG_PICTURE);
    }

    public void chooseSmallPicture() {

        File directory = new File(Environment.getExternalStorageDirectory()
                .getPath() + "/PaiShouBa/Image/");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        String filename = directory.getAbsolutePath() + "/"
                + System.currentTimeMillis() + ".jpg";

        imageUri = Uri.parse("file:///" + filename);


        // The crop extras ask for a square (aspect 2:2) cropped to 400 by 400 pixels as JPEG;
        // return-data false sends the image to EXTRA_OUTPUT rather than back inside the result
        // intent.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", width);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);

        mGap.startActivityForResult(intent, CHOOSE_BIG_PICTURE);

    }

    public void deleteHeadPic() {
        // Deletes the whole PaiShouBa/Image tree, the folder included, so files from both picture
        // methods are removed.
        File directory = new File(Environment.getExternalStorageDirectory()
                .getPath() + "/PaiShouBa/Image/");
        Log.d("Music", "get path file:" + Environment.getExternalStorageDirectory()
                .getPath() + "/PaiShouBa/Image/");
        Log.d("Music", "file is exit:" + directory.exists());
        if (directory.exists()) {
            recursionDeleteFile(directory);
        }

    }

    private void recursionDeleteFile(File file) {
        // Depth-first: children go first because File.delete fails on a directory that is not
        // empty. listFiles returns null on an I/O error, which is handled like an empty folder,
        // and delete results are ignored.
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                recursionDeleteFile(f);
            }
            file.delete();
        }
    }

    /**
     * Set only by initWeChat when the app is installed; until then it stays null.
     */
    private IWXAPI api;

    private void initWeChat() {
        // If the package is missing a toast is shown and api keeps its previous value, which is
        // null on the first call.
        if (CommonTool.checkApkExist(mGap, "com.tencent.mm")) {
            api = WXAPIFactory.createWXAPI(mGap, Constants.APP_ID);
            api.registerApp(Constants.APP_ID);
        } else {
            Toast.makeText(mGap, mGap.getString(R.string.no_wechat), Toast.LENGTH_LONG).show();
        }
    }

    public void sendWeChatForMusic(final String musicDataUrl,
                                   final String musicUrl, final String albumUrl, final String title,
                                   final String artist) {
        initWeChat();
        // The choice dialog opens whether or not initWeChat set api.
        CommonAlert.showAlert(mGap, mGap.getString(R.string.share_music),
                mGap.getResources().getStringArray(R.array.share_music_item), null,
                new CommonAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(final int whichButton) {
                        // The thumbnail is fetched from the network, so the share is built off
                        // the UI thread.
                        new Thread(new Runnable() {
                            public void run() {
                                // Item 0 sends to a chat session (flag false) and item 1 to the
                                // timeline (flag true); any other index sends nothing.
                                switch (whichButton) {
                                    case AlertSelect1:
                                        Log.d("Music", "AlertSelect1");
                                        sendMessageForMusic(CommonTool.dealMusicUrl(musicDataUrl,
                                                "download"), musicUrl, albumUrl, title, artist,
                                                false);
                                        break;
                                    case AlertSelect2:
                                        Log.d("Music", "AlertSelect2");
                                        sendMessageForMusic(CommonTool.dealMusicUrl(musicDataUrl,
                                                "download"), musicUrl, albumUrl, title, artist,
                                                true);
                                        break;
                                }
                            }
                        }).start();
                    }
                });
    }

    private void sendMessageForMusic(String musicDataUrl, String musicUrl,
                                     String albumUrl, String title, String artist, boolean flag) {
        try {
            Log.d("Music", "initWeChat");
            // Runs dealMusicUrl again on the already processed URL, but only for this log line.
            Log.d("Music",
                    "musicDataUrl:" + CommonTool.dealMusicUrl(musicDataUrl, "download")
                            + ",musicUrl:" + musicUrl + ",title:" + title + ",artist:"
                            + artist + ",albumUrl:" + albumUrl + ",flag:" + flag);

            // init data
            WXMusicObject music = new WXMusicObject();

            music.musicUrl = musicUrl;
            music.musicDataUrl = musicDataUrl;

            // build Message
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = music;
            msg.title = title;
            msg.description = artist;

            // The album image is fetched from the network here, decoded, scaled to a THUMB_SIZE
            // square, and the original is recycled. Any failure, such as a bad URL or an image
            // that does not decode, lands in the catch and nothing is sent.
            InputStream in = new URL(albumUrl).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
                    THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = CommonTool.bmpToByteArray(thumbBmp, true); // 设置缩略图

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("music");
            req.message = msg;
            // Timeline if flag is true, otherwise a single chat session.
            req.scene = flag ? SendMessageToWX.Req.WXSceneTimeline
                    : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendWeChatForWebPage(final String title, final String des,
                                     final String link, final String albumUrl) {
        initWeChat();
        CommonAlert.showAlert(mGap, mGap.getString(R.string.share_album),
                mGap.getResources().getStringArray(R.array.share_music_item), null,
                new CommonAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(final int whichButton) {
                        // The thumbnail is fetched from the network, so the share is built off
                        // the UI thread.
                        new Thread(new Runnable() {
                            public void run() {
                                switch (whichButton) {
                                    case AlertSelect1:
                                        Log.d("Music", "AlertSelect1");
                                        sendMessageForWebPage(title, des, link, albumUrl,
                                                false);
                                        break;
                                    case AlertSelect2:
                                        Log.d("Music", "AlertSelect2");
                                        sendMessageForWebPage(title, des, link, albumUrl,
                                                true);
                                        break;
                                }
                            }
                        }).start();
                    }
                });
    }

    private void sendMessageForWebPage(String title, String des, String link,
                                       String albumUrl, boolean flag) {
        Log.d("Music", ",title:" + title + ",des:" + des + ",albumUrl:" + albumUrl
                + ",flag:" + flag);
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = link;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = des;
            // Builds the thumbnail the same way as sendMessageForMusic; any failure is printed and
            // the share is skipped.
            InputStream in = new URL(albumUrl).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
                    THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = CommonTool.bmpToByteArray(thumbBmp, true); // 设置缩略图

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = flag ? SendMessageToWX.Req.WXSceneTimeline
                    : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edge in pixels of the square thumbnail attached to both kinds of share.
     */
    private static final int THUMB_SIZE = 100;

    private String buildTransaction(String type) {
        // Prefixes the current milliseconds with the type, giving for example "music" followed by
        // the digits; a null type yields only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * Positions of the items in R.array.share_music_item as passed to onClick.
     */
    private static final int AlertSelect1 = 0;
    private static final int AlertSelect2 = 1;

    public String obtainSeoid() {
        // Reads the "seoid" extra from the intent that started the activity; returns null when
        // there are no extras or no such key.
        Bundle bundle = mGap.getIntent().getExtras();
        Log.d("Music", "obtain seoid:" + (bundle != null ? bundle.getString("seoid") : null));
        return bundle != null ? bundle.getString("seoid") : null;
    }
}
