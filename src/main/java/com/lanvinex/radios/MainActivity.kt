/*
 * Starts WebviewActivity and finishes immediately, so this activity never stays on the back stack.
 */
package com.lanvinex.radios

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, WebviewActivity::class.java))
        finish()
    }
}
