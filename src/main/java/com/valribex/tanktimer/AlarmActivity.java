package com.valribex.tanktimer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by MainActivity when a round reaches zero. Its dismiss button sends the broadcast that
 * TimerResetReceiver takes to start the next round, then closes the screen.
 */
public class AlarmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        Button btnDismiss = findViewById(R.id.btnDismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent(AlarmActivity.this, TimerResetReceiver.class));
                finish();
            }
        });
    }
}
