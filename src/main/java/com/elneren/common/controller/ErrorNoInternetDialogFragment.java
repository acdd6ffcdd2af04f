/*
 * Shows a no-connection dialog whose button opens the device's system settings. It is added
 * through a transaction that tolerates state loss, so it can be shown even after the host has
 * saved its state.
 */
package com.elneren.common.controller;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elneren.common.R;

public class ErrorNoInternetDialogFragment extends DialogFragment {

    public ErrorNoInternetDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the logout error dialog, this one can be closed with back press or an outside
        // tap.
        setCancelable(true);
        View layout = inflater.inflate(R.layout.error_dialog_no_internet, container);
        Button button = (Button)layout.findViewById(R.id.error_no_internet_bt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The generic settings action opens the top-level settings list, so the user still
                // has to pick the network page there.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return layout;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
