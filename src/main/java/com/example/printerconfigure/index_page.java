/*
 * Offers the two setup paths: the printer button opens input_wifi so the Wi-Fi details come first,
 * and the CloudBox button opens BLESearchActivity at once.
 */
package com.example.printerconfigure;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class index_page extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_page);

        // 蓝牙打印机：先输入WiFi信息
        findViewById(R.id.ble_config_button).setOnClickListener(v ->
                startActivity(new Intent(this, input_wifi.class)));

        // CloudBox：直接搜索设备
        findViewById(R.id.cloud_config_button).setOnClickListener(v -> {
            Intent intent = new Intent(this, BLESearchActivity.class);
            // The "type" extra picks which devices the search lists; input_wifi sends "ble"
            // instead.
            intent.putExtra("type", "cloud");
            startActivity(intent);
        });
    }
}
