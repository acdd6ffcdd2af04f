/*
 * Shows a dialog that cannot be cancelled, warning that a product activation is running out or has
 * run out. It is built from a ProductActivation that setProductActivation must supply before the
 * view is created. onCreateView inflates the layout, fills in the go-to button, then sets the
 * message and close button from the days left, and drops the title bar. The close button either
 * finishes MainActivity or asks it to dismiss this dialog, depending on closeForButton.
 */
package com.elneren.common.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elneren.common.R;
import com.elneren.common.model.ProductActivation;

public class ProductActivationDialogFragment extends DialogFragment {
    private TextView messageTextView;
    private Button closeButton;
    private Button goToButton;
    private ProductActivation productActivation;
    /**
     * True only when the activation has expired. It is set in buildCloseButtonAndMessage and read
     * by the close button's listener to choose quitting over reminding later.
     */
    private boolean closeForButton;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_activation_dialog, container);

        messageTextView = (TextView) view.findViewById(R.id.product_activation_message_tv);
        closeButton = (Button) view.findViewById(R.id.product_activation_remind_or_close_bt);
        goToButton = (Button) view.findViewById(R.id.product_activation_go_to_bt);

        buildGoToButton();
        buildCloseButtonAndMessage();

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // Keeps the MainActivity from its static accessor rather than the activity argument,
        // because the close button calls finish or dismissProductActivationDialog on it. The
        // dialog cannot be cancelled, so back presses or outside taps leave it open until a button
        // is used.
        mainActivity = (MainActivity) MainActivity.getMainActivity().get();
        setCancelable(false);
        super.onAttach(activity);
    }

    private void buildGoToButton() {
        goToButton.setText(getString(R.string.product_activation_go_to, productActivation.getBusinessName()));
        goToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the shop address in whichever app handles ACTION_VIEW for it, then closes
                // the dialog.
                intent.setData(Uri.parse(productActivation.getWebShopURI()));
                startActivity(intent);
                dismiss();
            }
        });
    }

    private void buildCloseButtonAndMessage() {
        // For example, 5 days gives the countdown message with 5 and a remind-later button, and 1
        // gives the expires-today text. 0 or less counts as expired and switches the button to
        // quit.
        if (productActivation.getDaysTillExpiry() > 1) {
            messageTextView.setText(getString(R.string.product_activation_expire_in_days, productActivation.getDaysTillExpiry()));
            closeForButton = false;
        } else if (productActivation.getDaysTillExpiry() == 1) {
            messageTextView.setText(getString(R.string.product_activation_expire_today));
            closeForButton = false;
        } else {
            messageTextView.setText(getString(R.string.product_activation_expire));
            closeForButton = true;
        }

        if (closeForButton) {
            closeButton.setText(getString(R.string.product_activation_quit));
        } else {
            closeButton.setText(getString(R.string.product_activation_remind_me_later));
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeForButton) {
                    mainActivity.finish();
                } else {
                    mainActivity.dismissProductActivationDialog();
                }
            }
        });
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits while allowing state loss, so showing the dialog after the activity has saved
        // its state does not throw. The cost is that the add may be lost when state is restored.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    public void setProductActivation(ProductActivation productActivation) {
        this.productActivation = productActivation;
    }
}
