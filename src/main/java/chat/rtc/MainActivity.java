/*
 * Activity running under the plugin framework's activity base class; onCreate only delegates to
 * the superclass and adds no setup.
 */
package chat.rtc;

import android.content.ServiceConnection;
import android.os.Bundle;

import com.qihoo360.replugin.loader.a.PluginActivity;

public class MainActivity extends PluginActivity {
    protected ServiceConnection testServiceConnection;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
