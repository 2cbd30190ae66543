package com.quaderia.esp32flasher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.quaderia.esp32flasher.ui.MainScreen
import com.quaderia.esp32flasher.ui.MainViewModel
import com.quaderia.esp32flasher.ui.theme.ESP32UsbFlasherTheme

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ESP32UsbFlasherTheme {
                MainScreen(viewModel)
            }
        }
    }
}
