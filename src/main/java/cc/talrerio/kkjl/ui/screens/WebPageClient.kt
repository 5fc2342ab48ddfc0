/*
 * Keeps a WebView on its loaded page by refusing every navigation it is asked about, and lowers
 * the shared loading flag when a page finishes.
 */
package cc.talrerio.kkjl.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * WebViewClient：拦截页面内的所有跳转，页面加载完成后关掉 loading。
 */
class WebPageClient(
    private val loading: MutableState<Boolean>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean = true
    override fun onPageFinished(view: WebView?, url: String?) {
        loading.value = false
    }
}
