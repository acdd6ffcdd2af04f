/*
 * Shows the notification layout and, when its accept button is tapped, records through
 * SharedPreferencesHelper that the end-of-life notice was accepted, then closes.
 */
package com.elneren.common.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.elneren.common.R;
import com.elneren.common.helper.SharedPreferencesHelper;

public class NotificationActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        final Button notificationAcceptButton = (Button)findViewById(R.id.notification_accepted_button);

        notificationAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new helper is built from this activity just for this one write.
                new SharedPreferencesHelper(NotificationActivity.this).setAcceptedEndOfLife();
                NotificationActivity.this.finish();
            }
        });
    }


}
