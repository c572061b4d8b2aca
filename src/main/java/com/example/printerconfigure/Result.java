/*
 * Shows a result screen with the "ssid" extra from the launching intent; its button closes this
 * activity and the activities beneath it.
 */
package com.example.printerconfigure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Result extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        ImageView resultIcon = findViewById(R.id.result_icon);
        TextView resultTitle = findViewById(R.id.result_title);
        TextView resultText = findViewById(R.id.result_text);
        Button nextButton = findViewById(R.id.next_button);

        Intent intent = getIntent();
        if(intent!=null)
        {
            // If the "ssid" extra is absent, getStringExtra returns null and the label reads
            // "Ssid:null".
            resultText.setText("Ssid:"+intent.getStringExtra("ssid"));
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAffinity also finishes the activities below this one in the task that
                // share its affinity, so back navigation cannot return to earlier screens.
                finishAffinity();
            }
        });
    }
}
