package tr.com.lanlavik.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the WebView provider's FileChooserParams.parseResult, which Robolectric has no
 * provider for: the picked document, each of several, or null for a cancel.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getClipData() != null) {
            Uri[] picked = new Uri[data.getClipData().getItemCount()];
            for (int index = 0; index < picked.length; index++) picked[index] = data.getClipData().getItemAt(index).getUri();
            return picked;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
