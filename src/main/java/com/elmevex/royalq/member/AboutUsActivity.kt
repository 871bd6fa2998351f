/*
 * Shows an about-us screen whose rows each open an external social or company page. init registers
 * this activity as the click listener for all five rows, and onClick routes by view id. Facebook
 * first tries the app's page scheme, the Twitter, Telegram and YouTube rows go through
 * gotoOtherApp, and the company row sends a plain view intent. Every launch failure is caught and
 * only printed, so a missing browser or app leaves the screen unchanged.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.elmevex.royalq.R
import io.dcloud.component.common.BaseSwipeActivity

class AboutUsActivity : BaseSwipeActivity(), View.OnClickListener {

    companion object {
        const val URL_FACEBOOK="https://facebook.example/ExamplePage/"
        const val URL_FACEBOOK_ID="000000000000000"
        const val URL_TWITTER="https://twitter.example/ExampleAccount?s=03"
        const val URL_TELEGRAM="https://telegram.example/ExampleChannel"
        const val URL_YOUTUBE="https://youtube.example/channel/EXAMPLE_CHANNEL_ID"
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // All five rows share this listener, so a row without a matching branch in onClick does
        // nothing when tapped.
        findViewById<LinearLayout>(R.id.ll_facebook).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_twitter).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_telegram).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_youtube).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_royal).setOnClickListener(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }

    /**
     * 跳转到浏览器
     * @param url String
     */
    private fun gotoOtherApp(url: String){
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // When no activity resolves the plain view intent, the BROWSABLE category is added and the
        // launch is tried anyway. startActivity may still throw, and the catch below absorbs that.
        if (intent.resolveActivity(packageManager) == null) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 优先用 Facebook 应用打开页面，失败时改用网页地址
     */
    private fun gotoFacebookPage(){
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse("fb://page/$URL_FACEBOOK_ID")

        try {
            startActivity(intent)
        } catch (e: Exception) {
            try {
                intent.data = Uri.parse(URL_FACEBOOK)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ll_facebook->{
                gotoFacebookPage()
            }
            R.id.ll_twitter->{
                gotoOtherApp(URL_TWITTER)

            }
            R.id.ll_telegram->{
                gotoOtherApp(URL_TELEGRAM)

            }
            R.id.ll_youtube->{
                gotoOtherApp(URL_YOUTUBE)

            }
            R.id.ll_royal->{
                try{
                    val intent =  Intent( Intent.ACTION_VIEW )
                    intent.data= Uri.parse("https://www.company.example")
                    startActivity(intent)
                }catch (e:Exception){
                    e.printStackTrace();
                }
            }
        }
    }


}
