/*
 * Hosts a WebView model viewer page loaded from the app's assets and bridges it to Android for
 * saving downloads and showing a banner ad. onCreate reads two preference flags and the intent
 * extras, then passes the model location and format to app.html as query parameters. It also
 * installs the page handlers: alerts shaped like .../action?&=json carry download metadata into
 * the extension and MIME type fields, and a download starts injected script that fetches the URL
 * and calls back into downloadBlob through the "Android" interface. downloadBlob writes the bytes
 * under Downloads/AVE3D and registers the file with MediaStore. Unless the premium flag is set, a
 * banner ad is added once Mobile Ads finishes initialising.
 */
package com.miviria.modelviewer43d;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import b.b.k.h;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelViewerActivity extends h {

    /**
     * Log tag for every message in this class: the fully qualified class name.
     */
    public static final String logTag = ModelViewerActivity.class.getName();

    public WebView webView;
    public AdView adView;

    /**
     * Filled in onCreate from the "base_uri", "model_file_name" and "model_foramt" extras, then
     * URI-encoded into the page URL.
     */
    public String baseUri = "";
    public String modelFileName = "";
    public String modelFormat = "";
    /**
     * Comes from the "need_to_record_history" extra and defaults to true when the extra is absent;
     * it is sent to the page as the literal text true or false.
     */
    public Boolean needToRecordHistory = true;

    /**
     * Set only by the page's updateDownloadFileMetadata alert.
     */
    public String mimeType;
    /**
     * Shared by the alert handler and downloadBlob; it starts as "png" and keeps the last value
     * either of them wrote.
     */
    public String fileExtension = "png";

    /**
     * Read once in onCreate; the "is_premium_user" and "needNonPersonalizedAd" keys default to
     * false.
     */
    public SharedPreferences preferences = null;
    public boolean isPremiumUser = false;
    public boolean nonPersonalizedAd = false;


    /**
     * Called from the injected download script with a data URL such as
     * "data:image/png;base64,iVBOR..." and a JSON metadata string. The bytes are decoded, and the
     * extension is taken from the data URL's MIME type. The file name comes from the metadata or a
     * timestamp. The bytes are written to the public Downloads/AVE3D directory, and the file is
     * then inserted into the MediaStore images table.
     */
    @JavascriptInterface
    public void downloadBlob(String base64Str, String metadataStr){
        // Strips the data URL header so only the base64 payload is decoded.
        byte[] bytes = Base64.decode(base64Str.replaceFirst("^data:.+;base64,",""), Base64.DEFAULT);

        String mimeType = "*/*";
        Matcher matcher = Pattern.compile("^data:(.+);base64,").matcher(base64Str);
        if(matcher.find()) {
            mimeType = matcher.group(1);
            Log.d(logTag, "mimeType : " + mimeType);
            // Only PNG and JPEG change the extension; any other type keeps whatever fileExtension
            // already held.
            if(mimeType.contains("image/png")) {
                fileExtension = "png";
            }
            if(mimeType.contains("image/jpg") || mimeType.contains("image/jpeg")) {
                fileExtension = "jpg";
            }
        }

        String filename = null;
        try {
            // The metadata is parsed from the query-style pairs built in onDownloadStart; only a
            // "filename" key is used, and a parse error falls through to the timestamp name.
            JSONObject metadata = new JSONObject(metadataStr);
            Iterator<String> iter = metadata.keys();
            while(iter.hasNext()) {
                String key = iter.next();
                if("filename".equals(key)) {
                    filename = metadata.optString(key);
                }
            }
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
        }

        // Without a filename, the name is the local time as 14 digits plus the extension, for
        // example yyyyMMddHHmmss.png.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        if(filename == null) {
            filename = df.format(new Date()) + "." + fileExtension;
        }

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(path, "AVE3D");
        // mkdir creates only the last directory level, so the public Downloads directory must
        // already exist.
        if(!dir.exists()) {
            boolean result = dir.mkdir();
            Log.d(logTag, "mkdir resutl : " + result);
        }
        File file = new File(dir, filename);

        // Opening with append set to false replaces any earlier file of the same name.
        try (FileOutputStream os = new FileOutputStream(file, false)) {
            Toast.makeText(ModelViewerActivity.this, "Saved to " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            os.write(bytes);
            os.flush();

            String path_to_file = file.getAbsolutePath();
            String name_of_file = file.getName();
            // The title is cut at the first dot, so "model.v2.png" gives "model".
            String name_without_ext = name_of_file.substring(0, name_of_file.indexOf("."));

            ContentResolver content = this.getContentResolver();
            ContentValues values = new ContentValues();
            // The row points MediaStore at the absolute path just written, with its name, title,
            // byte size and the MIME type parsed from the data URL.
            values.put(MediaStore.Images.Media.DATA, path_to_file);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name_of_file);
            values.put(MediaStore.Images.ImageColumns.TITLE, name_without_ext);
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
            content.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch(FileNotFoundException e) {
            Log.e(logTag, e.getMessage() + "");
        } catch(IOException e) {
            Log.e(logTag, e.getMessage() + "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_viewer);
        // Both flags are read before the ad callback runs, which checks them.
        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        isPremiumUser = preferences.getBoolean("is_premium_user", false);
        nonPersonalizedAd = preferences.getBoolean("needNonPersonalizedAd", false);

        Intent intent = getIntent();
        this.baseUri = intent.getStringExtra("base_uri");
        this.modelFileName = intent.getStringExtra("model_file_name");
        this.modelFormat = intent.getStringExtra("model_foramt");
        this.needToRecordHistory = intent.getBooleanExtra("need_to_record_history", true);

        this.q().e();

        this.webView = findViewById(R.id.web_view_model_viewer);
        // Console output from the page is logged with its line and source, then passed on to the
        // default handler.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(logTag, cm.message() + " at line "
                        + cm.lineNumber() + " of " + cm.sourceId());
                return super.onConsoleMessage(cm);
            }

            // The page signals Android through alert(). In a message such as
            // "x/updateDownloadFileMetadata?&={\"extension\":\"jpg\"}", the letters between a
            // slash and "?" name the action, and everything after "?&=" is the JSON arguments.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                String action = "";

                Matcher matcher = Pattern.compile("\\/([a-zA-Z]+)\\?").matcher(message);
                if(matcher.find()) {
                    action = matcher.group(1);
                }

                String actionArgsJson = "{}";
                // When no "?&=" is present, the arguments stay "{}", so both fields below are set
                // to null.
                matcher = Pattern.compile("\\?\\&\\=(.*)").matcher(message);
                if(matcher.find()) {
                    actionArgsJson = matcher.group(1);
                }

                Log.d(logTag, "actionArgsJson : " + actionArgsJson);

                if(action.equals("updateDownloadFileMetadata") == true) {

                    try {
                        JSONObject actionArgs;
                        try {
                            actionArgs = new JSONObject(actionArgsJson);
                        } catch (JSONException e) {
                            actionArgs = new JSONObject();
                        }
                        // Missing keys yield null here rather than keeping the previous values.
                        ModelViewerActivity.this.fileExtension = actionArgs.optString("extension", null);
                        ModelViewerActivity.this.mimeType = actionArgs.optString("mimeType", null);
                    } finally {
                        // Confirming inside finally completes the alert even if reading the
                        // arguments throws, so the page's alert() call returns.
                        result.confirm();
                    }
                    return true;
                } else {
                    // Returning false leaves any other alert to the WebView's default dialog.
                    return false;
                }
            }
        });

        // The page encodes metadata into the mimetype argument: "image/png&filename=a.png&x=1"
        // gives the JSON {"filename":"a.png","x":"1"}. A pair without "=" ends the handler without
        // downloading anything.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Log.d(logTag, "contentDisposition : " + contentDisposition + ", mimetype : " + mimetype + ", contentLength : " + contentLength);

                JSONObject metadata = null;
                try {
                    metadata = new JSONObject("{}");
                    // The limit of 2 splits only at the first "&", so the MIME type itself is
                    // never read as a pair.
                    String[] frags = mimetype.split("&", 2);
                    if(frags.length == 2){
                        String[] arrs = frags[1].split("&");
                        for(int i=0; i<arrs.length; i++) {
                            String[] keyVal = arrs[i].split("=", 2);
                            if(keyVal.length != 2) {
                                return;
                            }
                            metadata.put(keyVal[0], keyVal[1]);
                        }
                    }

                } catch (JSONException e) {
                    Log.e(logTag, e.getMessage());
                }

                // escape for use inside single-quoted JavaScript string literals
                String safeUrl = url.replace("\\", "\\\\").replace("'", "\\'");
                String safeMetadata = metadata.toString().replace("\\", "\\\\").replace("'", "\\'");

                // The script fetches the URL inside the page as a blob and reads it as a data URL.
                // On a 200 status it calls Android.downloadBlob with the metadata; any other
                // status does nothing.
                String js = "var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '" + safeUrl + "', true);" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "   if (this.status == 200) {" +
                        "       var reader = new FileReader();" +
                        "       reader.readAsDataURL(this.response);" +
                        "       reader.onloadend = function() {" +
                        "           var base64Str = reader.result;" +
                        "           Android.downloadBlob(" +
                        "             base64Str, '" + safeMetadata + "');" +
                        "       }" +
                        "   }" +
                        "};" +
                        "xhr.send();";
                // Runs asynchronously with no result callback, so the save happens later, in
                // downloadBlob.
                webView.evaluateJavascript(js, null);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);

        // Exposes this activity as window.Android; the script above relies on that name to reach
        // downloadBlob.
        webView.addJavascriptInterface(ModelViewerActivity.this, "Android");
        // Each string value is URI-encoded so characters such as "&" or "?" in a model name cannot
        // break the query string.
        String url = "file:///android_asset/app.html?" +
                "base_uri=" + Uri.encode(this.baseUri) + "&" +
                "model_file_name=" + Uri.encode(this.modelFileName) + "&" +
                "format=" + Uri.encode(this.modelFormat) + "&" +
                "need_to_record_history=" + this.needToRecordHistory;
        Log.d(logTag, "needToRecordHistory ; " + needToRecordHistory);
        webView.loadUrl(url);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                // The test device list and request configuration are applied before any ad is
                // created or requested.
                List<String> testDeviceIds = new ArrayList<String>();
                testDeviceIds.add("YOUR_TEST_DEVICE_ID");
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder()
                                .setTestDeviceIds(testDeviceIds)
                                .build();
                MobileAds.setRequestConfiguration(configuration);

                // Premium users get no ad view and no layout change at all.
                if(isPremiumUser == false) {
                    // Create an ad.
                    adView = new AdView(ModelViewerActivity.this);
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId("YOUR_AD_UNIT_ID");

                    Resources r = getResources();
                    // dp values are converted to pixels for the screen density; at density 2.0 the
                    // banner is 640 by 100 px.
                    float dp320 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, r.getDisplayMetrics());
                    float dp50 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, r.getDisplayMetrics());

                    FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                            (int) dp320,
                            (int) dp50
                    );
                    adParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;

                    FrameLayout frameLayout = new FrameLayout(ModelViewerActivity.this);
                    frameLayout.addView(adView, adParams);
                    frameLayout.setBackgroundColor(Color.TRANSPARENT);
                    frameLayout.setForegroundGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            (int) dp50
                    );
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;

                    // The wrapper is full width and one banner high, anchored bottom-centre over
                    // the existing content.
                    addContentView(frameLayout, layoutParams);

                    AdRequest adRequest = null;
                    // With the flag set, the request carries the "npa" = "1" network extra, which
                    // asks AdMob for non-personalized ads.
                    if (nonPersonalizedAd) {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        adRequest = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .build();
                    } else {
                        adRequest = new AdRequest.Builder().build();
                    }
                    adView.loadAd(adRequest);

                    // The first child of the content root is the layout from setContentView; a 50
                    // dp bottom margin keeps it clear of the banner. The cast expects that root to
                    // give FrameLayout layout params.
                    ViewGroup contentParent = findViewById(android.R.id.content);
                    ViewGroup mContentView = (ViewGroup) contentParent.getChildAt(0);
                    FrameLayout.LayoutParams paddingParams = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
                    int dp50PaddingBottom = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContentView.getResources().getDisplayMetrics()));
                    paddingParams.bottomMargin = dp50PaddingBottom;
                    mContentView.setLayoutParams(paddingParams);
                }

            }
        });

    }
}
