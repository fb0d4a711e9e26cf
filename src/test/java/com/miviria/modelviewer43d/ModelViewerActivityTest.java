/*
 * Checks ModelViewerActivity under Robolectric. It covers the WebView's settings and start URL,
 * the ad banner layout chosen from stored preferences, saving data URLs into the Downloads folder
 * with a media-store row, and the script built for blob downloads. Each test builds a fresh
 * activity through start(). alert() drives the page's alert hook directly through the
 * WebChromeClient, as the page's JavaScript would.
 */
package com.miviria.modelviewer43d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ModelViewerActivityTest {

    /**
     * The preferences are committed before buildActivity, so the premium and ad flags are already
     * stored when setup() runs the activity's creation.
     */
    private static ModelViewerActivity start(boolean premium, boolean nonPersonalized) {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putBoolean("is_premium_user", premium).putBoolean("needNonPersonalizedAd", nonPersonalized).commit();
        Intent intent = new Intent().putExtra("base_uri", "file:///m/").putExtra("model_file_name", "a.obj")
                .putExtra("model_foramt", "obj").putExtra("need_to_record_history", false);
        return Robolectric.buildActivity(ModelViewerActivity.class, intent).setup().get();
    }

    /**
     * The JsResult callback stores whether the alert was confirmed into confirmed[0]. The return
     * value is whether the client handled the alert.
     */
    private static boolean alert(ModelViewerActivity activity, String message, boolean[] confirmed) {
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        return shadowOf(activity.webView).getWebChromeClient().onJsAlert(activity.webView, "", message, result);
    }

    @Test
    public void opensTheModelInThePage() throws Exception {
        ModelViewerActivity activity = start(false, false);
        assertFalse(activity.getActionBar().isShowing());
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getAllowFileAccessFromFileURLs() && settings.getDomStorageEnabled());
        ShadowWebView web = shadowOf(activity.webView);
        assertSame(activity, web.getJavascriptInterface("Android"));
        assertEquals("file:///android_asset/app.html?base_uri=file%3A%2F%2F%2Fm%2F&model_file_name=a.obj&format=obj"
                + "&need_to_record_history=false", web.getLastLoadedUrl());
        // read() returns -1 only at end of stream, so a result of 0 or more shows that app.html
        // exists and is not empty.
        assertTrue(activity.getAssets().open("app.html").read() >= 0);
    }

    @Test
    public void showsABannerAtTheBottomToUsersWhoHaveNotPaid() {
        ModelViewerActivity activity = start(false, false);
        FrameLayout banner = (FrameLayout) activity.adView.getParent();
        assertSame(activity.findViewById(android.R.id.content), banner.getParent());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // The page's bottom margin equals a 50dp banner in pixels, for example 50 at density 1.0
        // or 100 at density 2.0, so the banner does not cover the page.
        int dp50 = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        assertEquals(dp50, ((FrameLayout.LayoutParams) activity.webView.getLayoutParams()).bottomMargin);
        // Personalized ads carry no AdMob extras bundle. With needNonPersonalizedAd set, the
        // bundle holds npa="1".
        assertNull(activity.adView.loadedRequest.getNetworkExtrasBundle(AdMobAdapter.class));

        assertEquals("1", start(false, true).adView.loadedRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        ModelViewerActivity premium = start(true, false);
        // Premium users get no ad view, and the content frame holds only its single original
        // child.
        assertNull(premium.adView);
        assertEquals(1, ((ViewGroup) premium.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void savesThePagesImageToThePhone() throws Exception {
        ModelViewerActivity activity = start(false, false);
        boolean[] confirmed = {false};
        // The metadata message must be consumed and confirmed, so the alert returns true and the
        // result is confirmed.
        assertTrue(alert(activity, "app/updateDownloadFileMetadata?&={\"extension\":\"jpg\",\"mimeType\":\"image/jpeg\"}", confirmed));
        assertTrue(confirmed[0]);
        // With empty JSON options, the saved name is 14 digits plus the extension from the
        // metadata.
        activity.downloadBlob("data:image/jpeg;base64,/9gBAg==", "{}");

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AVE3D");
        File saved = dir.listFiles()[0];
        assertTrue(saved.getName().matches("\\d{14}\\.jpg"));
        // The file must hold exactly the bytes decoded from the base64 payload.
        assertArrayEquals(new byte[] {-1, -40, 1, 2}, Files.readAllBytes(saved.toPath()));
        assertEquals("Saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved.getAbsolutePath(), row.getAsString(MediaStore.Images.Media.DATA));
        assertEquals(saved.getName(), row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(4L, (long) row.getAsLong(MediaStore.Images.ImageColumns.SIZE));

        // A "filename" in the JSON options overrides the generated digit name.
        activity.downloadBlob("data:image/png;base64,AAEC", "{\"filename\":\"model.png\"}");
        assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(new File(dir, "model.png").toPath()));
        activity.downloadBlob("data:image/jpeg;base64,AAEC", "{}");
        // Checks that no digit-named .png file exists after the second unnamed save.
        assertEquals(0, dir.list((d, name) -> name.matches("\\d{14}\\.png")).length);
    }

    @Test
    public void downloadsReadTheBlobBackThroughTheBridge() {
        ModelViewerActivity activity = start(false, false);
        ShadowWebView web = shadowOf(activity.webView);
        // The mimetype argument carries "&filename=a.png" after the type. The generated script
        // passes that name as JSON to Android.downloadBlob.
        web.getDownloadListener().onDownloadStart("blob:file:///1", "", "", "image/png&filename=a.png", 3);
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js.contains("xhr.open('GET', 'blob:file:///1', true)"));
        assertTrue(js.contains("Android.downloadBlob(             base64Str, '{\"filename\":\"a.png\"}')"));

        // Resets the last evaluated script to "". The next assertion can then tell that no new
        // script was run.
        activity.webView.evaluateJavascript("", null);
        // A suffix without "filename=" produces no script.
        web.getDownloadListener().onDownloadStart("blob:file:///2", "", "", "image/png&broken", 3);
        assertEquals("", web.getLastEvaluatedJavascript());
        // A message that is not an app command is left unhandled, so the alert returns false.
        assertFalse(alert(activity, "hello", new boolean[1]));
    }
}
