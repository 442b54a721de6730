package com.cysara.changliao

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.ui.listeners.ClickListener
import insets.ToolbarInsets

/** A web page (discovery links): extras title and url; back goes back in the page history first. */
class WebViewActivity : AppCompatActivity() {
    lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val url = intent.getStringExtra("url").orEmpty().trim()
        findViewById<TextView>(R.id.webTitle).text = intent.getStringExtra("title").orEmpty()
        findViewById<View>(R.id.webBack).setOnClickListener(ClickListener(17, this))
        ToolbarInsets.applyInsets(this, findViewById<View>(R.id.webHeader), findViewById(R.id.webView))
        val progress = findViewById<ProgressBar>(R.id.webProgress)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
        if (url.isBlank()) {
            finish()
            return
        }
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }
}
