/*
 * Collects a Wi-Fi name and password and passes them, with type "ble", to BLESearchActivity.
 * Editing the name clears its error, and the next button will not go on while the trimmed name is
 * empty.
 */
package com.example.printerconfigure;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.printerconfigure.util.SimpleTextWatcher;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class input_wifi extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_wifi);

        TextInputLayout ssidInputLayout = findViewById(R.id.ssid_input_layout);
        TextInputEditText editSsid = findViewById(R.id.edit_ssid);
        TextInputEditText editPassword = findViewById(R.id.edit_password);

        // 输入WiFi名称时清除错误提示
        editSsid.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ssidInputLayout.setError(null);
            }
        });

        findViewById(R.id.button_next).setOnClickListener(v -> {
            // Both fields are trimmed, so a name of only spaces counts as empty, and spaces at
            // either end of a password are not sent.
            String ssid = editSsid.getText().toString().trim();
            String password = editPassword.getText().toString().trim();
            if (ssid.isEmpty()) {
                ssidInputLayout.setError(getString(R.string.please_input_info));
                return;
            }
            // 跳转到蓝牙搜索页面，只列出打印机
            Intent intent = new Intent(this, BLESearchActivity.class);
            // configDeviceTest puts these same three extras on its printer search and expects them
            // to reach configDevice after a row is tapped.
            intent.putExtra("type", "ble");
            intent.putExtra("ssid", ssid);
            intent.putExtra("password", password);
            startActivity(intent);
        });
    }
}
