/*
 * Stand-in for the speed-test screen of another module, which no package registry serves. It
 * times one download from the app's server (speedtest/download on the stand-in server) and shows
 * the rate.
 */
package speedtest;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valtavo.power.Utils;

import java.io.IOException;
import java.util.Locale;

public class MainActivity extends Activity {
    static final int BYTES = 1 << 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView result = new TextView(this);
        result.setText("Testing download speed...");
        setContentView(result);
        new Thread(() -> {
            String text;
            try {
                long start = System.nanoTime();
                int size = Utils.fetch("speedtest/download?bytes=" + BYTES, null).length;
                double seconds = Math.max(System.nanoTime() - start, 1) / 1e9;
                text = String.format(Locale.US, "Download: %.2f Mbit/s", size * 8 / seconds / 1e6);
            } catch (IOException e) {
                text = "Speed test failed";
            }
            String shown = text;
            runOnUiThread(() -> result.setText(shown));
        }).start();
    }
}
