/*
 * Shows web search results for the word in the "word" extra inside an embedded WebView, with
 * JavaScript on, and closes when the done button is tapped.
 */
package kr.y2b.pentalk.act;

import android.app.Activity;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import kr.y2b.pentalk.R;

public class WordSearchActivity extends Activity {

    private WebView mBody;
    private Button mButton;
    
    public void onCreate(Bundle savedInstanceState) 
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.wordsearch);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mBody = (WebView) findViewById(R.id.search_body);
        mBody.getSettings().setJavaScriptEnabled(true);
        // Installing a plain WebViewClient keeps link navigation inside this WebView instead of
        // opening an external browser.
        mBody.setWebViewClient(new WebViewClient());
        
        Bundle extras = getIntent().getExtras();

        // Without extras no page is loaded and the WebView stays blank.
        if (extras != null)
        {
          String word = extras.getString("word");
          // Uri.encode percent-escapes the word so spaces and non-ASCII characters survive in the
          // query; for example "ice cream" becomes "ice%20cream".
          String url = "http://search.naver.com/search.naver?where=nexearch&query=" + Uri.encode(word) + "&ie=utf8";
          mBody.loadUrl(url);
        }
        
        mButton = (Button) findViewById(R.id.search_done);
        mButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
         finish();
         }
        });
    }
}
