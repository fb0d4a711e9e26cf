/*
 * Launches the viewer activity under Robolectric with intent extras copied from JVM system
 * properties. It then prints the URL its WebView last loaded and an indented tree of the window's
 * views with their sizes. Nothing is asserted; all results go to standard output.
 */
package com.miviria.modelviewer43d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts ModelViewerActivity as Android would, from -Dbase_uri, -Dmodel_file_name, -Dmodel_foramt, -Dneed_to_record_history. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // Sends Robolectric's log output to standard output, so activity logs appear next to the
        // printed tree.
        ShadowLog.stream = System.out;
        Intent intent = new Intent();
        intent.putExtra("base_uri", System.getProperty("base_uri"));
        intent.putExtra("model_file_name", System.getProperty("model_file_name"));
        intent.putExtra("model_foramt", System.getProperty("model_foramt"));
        String record = System.getProperty("need_to_record_history");
        // The boolean extra is added only when the property is set. Boolean.parseBoolean yields
        // true only for "true" in any case, so "yes" becomes false.
        if (record != null) {
            intent.putExtra("need_to_record_history", Boolean.parseBoolean(record));
        }
        ModelViewerActivity activity = Robolectric.buildActivity(ModelViewerActivity.class, intent).setup().get();
        System.out.println("WebView loaded " + shadowOf(activity.webView).getLastLoadedUrl());
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Writes one line per view, indented two spaces per depth level, as "class 0x0 (hidden)" for a
     * non-visible view of zero size.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // A WebView is a ViewGroup, but its internal children are not walked.
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
