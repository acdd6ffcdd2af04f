/*
 * Shows the imprint, an HTML string resource, inside a WebView in a dialog without a title bar.
 */
package com.elneren.common.controller;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.elneren.common.R;

public class ImprintDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w("### dev", "onCreateView");
        View layout = inflater.inflate(R.layout.imprint_dialog, container);
        WebView web = (WebView)layout.findViewById(R.id.imprint_web_view);

        String htmlSource = getString(R.string.imprint_html);

        WebSettings webSettings = web.getSettings();
        // The default encoding, the MIME type and the loadData encoding argument all name UTF-8,
        // so non-ASCII characters in the resource are read as UTF-8.
        webSettings.setDefaultTextEncodingName("utf-8");

        web.loadData(htmlSource, "text/html; charset=utf-8", "utf-8");
        Log.d("cLog", htmlSource);
        // Removes the title bar before the returned view becomes the dialog's content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return layout;
    }
}
