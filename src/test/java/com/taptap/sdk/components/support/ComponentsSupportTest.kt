/*
 * Drives the support components the way a host app would, inside Robolectric, and checks what each
 * one produces. Each test registers a JS bridge handler in the shared manager, then sends a
 * message through the delegate attached to a live WebView, the same way the page does. It then
 * checks the handler's answer, the files written and the script evaluated back into the WebView.
 * The popup, dialog-fragment and composite-client tests each build their component from inline
 * delegates or clients and inspect the views or calls that come out.
 */
package com.taptap.sdk.components.support

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.taptap.sdk.components.support.dialog.CommonDialog
import com.taptap.sdk.components.support.dialog.CommonDialogFragment
import com.taptap.sdk.components.support.popupwindow.CommonPopupWindow
import com.taptap.sdk.components.support.webview.client.CompositeWebViewClient
import com.taptap.sdk.components.support.webview.jsbridge.DefaultJSBridgeManager
import com.taptap.sdk.components.support.webview.jsbridge.delegate.JavascriptInterfaceDelegate
import com.taptap.sdk.components.support.webview.jsbridge.handler.SaveImageHandler
import com.taptap.sdk.components.support.webview.jsbridge.handler.ShareImageHandler
import com.taptap.sdk.components.support.webview.jsbridge.handler.TapSdkCommonParamsHandler
import com.taptap.sdk.initializer.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

/** Legacy graphics: the native graphics runtime has no Linux Arm build. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ComponentsSupportTest {
    private lateinit var activity: Activity
    private lateinit var webView: WebView
    private lateinit var bridge: JavascriptInterfaceDelegate
    /**
     * A single shared manager, so a handler registered in one test stays registered while the
     * class runs; each test registers the handler it needs under the name it then sends.
     */
    private val bridges = DefaultJSBridgeManager.instance

    /** The page host: a WebView attached to a screen, with the bridge the page calls. */
    @Before fun setUp() {
        // The activity is fully set up so it has a window and decor view; the WebView becomes its
        // content so it is attached when scripts are evaluated and when the popup is shown over
        // it.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        webView = WebView(activity)
        activity.setContentView(webView)
        bridge = JavascriptInterfaceDelegate(webView)
        webView.addJavascriptInterface(bridge, "TapBridge")
    }

    /**
     * Wraps the payload in the envelope the bridge dispatches on, {"handlerName": handler, "data":
     * data}, and returns the handler's answer, which is null for a handler name that is not
     * registered.
     */
    private fun notice(handler: String, data: JSONObject): String? =
        bridge.notice(JSONObject().put("handlerName", handler).put("data", data).toString())

    /**
     * A real, decodable 4×3 RGB PNG, so the saved and shared bytes can be compared with the source
     * image or checked for length.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test fun twoChunksOfOneImageAreSavedAndThePageIsNotified() {
        bridges.register(SaveImageHandler("saveImage", activity.applicationContext))
        val bytes = png()
        val base64 = Base64.getEncoder().encodeToString(bytes)
        // Base64 text always has a length that is a multiple of 4, so length/2 is even and
        // length/2+1 is odd; for example 100 gives 51. The first chunk therefore ends inside a
        // group, and the bytes only decode correctly if the chunks are joined before decoding.
        val cut = base64.length / 2 + 1 // not on a 4-character group
        listOf(base64.substring(0, cut), base64.substring(cut)).forEachIndexed { i, chunk ->
            notice("saveImage", JSONObject().put("imageId", "img1").put("totalChunks", 2).put("chunkIndex", i)
                .put("chunkData", chunk).put("mimeType", "image/png").put("fileExtension", "png")
                .put("saveAlbum", false))
        }
        // Runs the work the handler posted to the main looper, which includes writing the file and
        // evaluating the status script.
        shadowOf(Looper.getMainLooper()).idle()
        // The expected file sits in the app's private "web_images" directory and is named from
        // imageId plus fileExtension.
        val file = File(activity.getDir("web_images", Context.MODE_PRIVATE), "img1.png")
        assertArrayEquals(bytes, file.readBytes())
        // The WebView shadow records the last string passed to evaluateJavascript, which should be
        // the status event sent back to the page.
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("webviewEmit('notifyImageSaveStatusChanged'"))
        // Cuts out the JSON argument from a script of the form
        // webviewEmit('notifyImageSaveStatusChanged','{...}'): everything after the first ",'" and
        // before "')".
        val status = JSONObject(script.substringAfter(",'").substringBefore("')"))
        assertEquals("img1", status.getString("imageId"))
        assertTrue(status.getBoolean("localStatus"))
    }

    @Test fun aSharedImageIsWrittenAndItsPathCalledBack() {
        var path: String? = null
        // The callback receives the path of the written file, and the test keeps it for the
        // assertions below.
        bridges.register(ShareImageHandler("shareImage", activity.applicationContext) { path = it })
        // The image is sent as a data URL with a PNG media type, but the file extension requested
        // is "jpg". The name check below expects the requested extension.
        val image = "data:image/png;base64," + Base64.getEncoder().encodeToString(png())
        notice("shareImage", JSONObject().put("base64Image", image).put("fileExtension", "jpg"))
        val file = File(path!!)
        // Both sides are canonicalised so the parent-directory comparison does not depend on
        // symlinks or relative path forms.
        assertEquals(File(activity.filesDir, "shared_images").canonicalFile, file.canonicalFile.parentFile)
        assertTrue(file.name.startsWith("IMG_") && file.name.endsWith(".jpg") && file.length() > 0)
    }

    @Test fun commonParamsCarryTheSdkClientId() {
        // Init and a login must come first: the handler is built from TapTapSdk.options and from
        // the kid of the signed-in account's access token.
        TapTapSdk.init(activity, TapTapSdkOptions("client-9", "token-9"))
        TapTapLogin.loginWithScopes(arrayOf("public_profile"))
        val kid = TapTapLogin.getCurrentTapAccount()!!.accessToken!!.kid
        bridges.register(TapSdkCommonParamsHandler("commonParams", activity, TapTapSdk.options!!, kid))
        // A handler that answers synchronously. The returned string is parsed as the params
        // object, and the test expects the token's kid under "accessToken".
        val params = JSONObject(notice("commonParams", JSONObject())!!)
        assertEquals("client-9", params.getString("clientId"))
        assertEquals(kid, params.getString("accessToken"))
    }

    @Test fun anUnknownHandlerAnswersNull() {
        assertNull(notice("noSuchHandler", JSONObject()))
    }

    @Test fun thePopupShowsTheDelegatesBoundView() {
        val popup = CommonPopupWindow.Builder(activity)
            .setDelegate(object : com.taptap.sdk.components.support.popupwindow.AbstractDelegate() {
                override fun onCreateView(inflater: LayoutInflater): View =
                    TextView(inflater.context).apply { id = View.generateViewId() }
                override fun onBindHolder(holder: CommonPopupWindow.ViewHolder) =
                    holder.setText(holder.containerView.id, "menu")
            })
            .setWidth(200).setHeight(100).build()
        // showAtLocation needs a window token, which the set-up activity's decor view provides.
        popup.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        assertTrue(popup.isShowing)
        // The delegate's created view becomes the popup's content view, with the text set by
        // onBindHolder.
        assertEquals("menu", (popup.contentView as TextView).text.toString())
    }

    @Test fun theDialogFragmentShowsTheDelegatesViewBoundWithTheExtras() {
        CommonDialogFragment.Builder(activity.fragmentManager)
            .setDelegate(object : com.taptap.sdk.components.support.dialog.AbstractDelegate() {
                override fun onCreateView(inflater: LayoutInflater): View = TextView(inflater.context)
                override fun onBindHolder(dialog: CommonDialog, holder: CommonDialog.ViewHolder, args: Bundle) {
                    (holder.containerView as TextView).text = args.getString("user_id")
                }
            })
            .putExtras("user_id", "42").setWidth(300).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).build().show()
        // show() commits a fragment transaction asynchronously; executing it and idling the main
        // looper makes the dialog actually show before it is looked up.
        activity.fragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as CommonDialog
        assertTrue(dialog.isShowing)
        // The delegate's view is the first child of the dialog's content frame.
        val text = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals("42", (text as TextView).text.toString())
        // The height passed to the builder is expected on the dialog window's layout attributes.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, dialog.window!!.attributes.height)
    }

    @Test fun pageFinishedReachesEveryAddedClient() {
        val finished = mutableListOf<String>()
        val composite = CompositeWebViewClient()
        // Two clients are added in order and tagged 0 and 1, so the recorded list shows both the
        // fan-out and its order.
        repeat(2) { n ->
            composite.add(object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) { finished += "$n $url" }
            })
        }
        webView.webViewClient = composite
        // The test calls onPageFinished on the client the shadow recorded as set, and expects the
        // composite to forward the call to each added client in insertion order.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://127.0.0.1/page")
        assertEquals(listOf("0 https://127.0.0.1/page", "1 https://127.0.0.1/page"), finished)
    }
}
