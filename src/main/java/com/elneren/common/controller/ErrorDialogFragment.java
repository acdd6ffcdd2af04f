/*
 * Shows a blocking error dialog whose only button logs the user out through the main activity.
 * Back press and taps outside cannot close it.
 */
package com.elneren.common.controller;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elneren.common.R;

public class ErrorDialogFragment extends DialogFragment {

    public ErrorDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because the dialog is not cancelable, the logout button is the only way out of it.
        setCancelable(false);
        Log.w("### dev", "onCreateView");
        View layout = inflater.inflate(R.layout.error_dialog, container);
        Button bt = (Button)layout.findViewById(R.id.error_bt);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = MainActivity.getMainActivity().get();
                activity.logout();
            }
        });
        // Removes the dialog's title bar. This call is made before the view returned here becomes
        // the dialog's content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return layout;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Committing with state loss allowed lets the dialog be added even after the host has
        // saved its state, where a plain commit would throw.
        ft.commitAllowingStateLoss();
    }
}
