/*
 * Shows a screen that renders one fixed HTML sample inside a MessageWebView. showTestActivity
 * starts the screen from a given context. onCreate inflates test_layout, configures the web view
 * and stops it from following links. It then loads the page that getContent builds from the sample
 * in value. getContent wraps the text in a page that has a viewport meta tag and the stylesheet
 * from HtmlConverter.cssStylePre, and runs the whole page through HtmlSanitizer.sanitize.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.helper.HtmlConverter;
import com.evrerel.ercs.mail.helper.HtmlSanitizer;
import com.evrerel.ercs.mail.view.MessageWebView;

public class TestActivity extends Activity {
    /**
     * Builds an explicit intent for this class with no extras or flags, so the screen always shows
     * the same sample.
     */
    public static void  showTestActivity(Context context){
        Intent intent = new Intent(context,TestActivity.class);
        context.startActivity(intent);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
        MessageWebView mWebView = (MessageWebView)findViewById(R.id.mail_compose_quoted_html);
        mWebView.configure(true);
        // Returning true from shouldOverrideUrlLoading tells the WebView that the app has handled
        // the URL, so tapping a link in the rendered mail does not leave the page.
        mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});
        mWebView.loadDataWithBaseURL("http://", getContent(value), "text/html", "utf-8", null);
    }
	
    /**
     * The sanitizer receives the fully assembled page, so the viewport meta tag and the injected
     * style block pass through it together with quoted_text.
     */
    public String getContent(String quoted_text){
		String ret = "<html><head>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=0.5, maximum-scale=4\"/>";  
		ret += HtmlConverter.cssStylePre();
		ret += "</head><body>" + quoted_text + "</body></html>";
	    return HtmlSanitizer.sanitize(ret);
		
	}
    
    /**
     * A sample message body: a full HTML document with its own style block, two levels of
     * gmail_quote blockquotes, a cid: image reference, and a signature block made of font-colored
     * divs.
     */
    String value = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=GB2312\" /><style>body { line-height: 1.5; }body { font-size: 10.5pt; font-family: 'Segoe UI'; color: rgb(0, 0, 0); line-height: 1.5; }</style></head><body><div class=\"gmail_quote\">2015年11月14日 GMT+08:00PM3:33:40<blockquote class=\"gmail_quote\" style=\"margin: 0pt 0pt 0pt 0.8ex; border-left: 1px solid rgb(204, 204, 204); padding-left: 1ex;\">\n" + 
    		"<br /><br /><div class=\"gmail_quote\">于 2015年9月11日 GMT+08:00AM10:10:38, &quot;sender@mail.example&quot; &lt;sender@mail.example&gt; 写到:<blockquote class=\"gmail_quote\" style=\"margin: 0pt 0pt 0pt 0.8ex; border-left: 1px solid rgb(204, 204, 204); padding-left: 1ex;\">\n" + 
    		"\n" + 
    		"<div><span></span>啦啦啦啦啦啦啦</div><div><img src=\"cid:_Foxmail.1@bd346de0-7343-59ce-2a06-a06d75516bca\" border=\"0\" /></div><div><br /></div><div>测试over。</div>\n" + 
    		"<div><br /></div><hr style=\"width: 210px; height: 1px;\" color=\"#b5c4df\" size=\"1\" align=\"left\" />\n" + 
    		"<div><span><span style=\"font-size: 13px;\">Best Regards</span><div style=\"font-size: 13px;\">示例用户</div><div style=\"font-size: 12px;\"><font color=\"#339966\">--------------------------------------------------</font></div><div style=\"font-size: 12px;\"><font color=\"#339966\">示例公司 研发部</font></div><div style=\"font-size: 12px;\"><font color=\"#339966\">地址：示例市示例路1号</font></div><div style=\"font-size: 12px;\"><font color=\"#339966\">手机：（+86）00000000000</font></div><div style=\"font-size: 12px;\"><font color=\"#339966\">Email：sender@mail.example</font></div><div style=\"font-size: 12px;\"><font color=\"#339966\">--------------------------------------------------</font></div></span></div>\n" + 
    		"</blockquote></div><br /></blockquote></div></body></html>";

}
