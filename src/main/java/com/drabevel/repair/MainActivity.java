/*
 * Hosts the Capacitor web app and makes the AutoUpdate and Sound native plugins available to its
 * JavaScript.
 */
package com.drabevel.repair;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// 自定义插件在 super.onCreate 之前注册。
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AutoUpdatePlugin.class);
        // 声音提醒（Android TTS + 系统铃声）。
        registerPlugin(SoundPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
