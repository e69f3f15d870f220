package demo.xkl;

import android.app.Activity;
import android.os.Bundle;

import bridge.Helper;
import bridge.ModBugly;
import bridge.smallpack.SpackHelper;
import bridge.swap.Swapper;

/**
 * The launcher activity: starts crash reporting, joins the game's WebView to the bridge, prepares
 * the small pack and loads the game's page from the APK's assets.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ModBugly.init(this);
        Helper.immersionFull(getWindow());
        WebViewGame webview = new WebViewGame(this);
        Helper.init(this, webview);
        Swapper.guc = new Swapper(this);
        SpackHelper.init(this);
        setContentView(webview);
        webview.loadUrl("file:///android_asset/game/index.html");
    }
}
