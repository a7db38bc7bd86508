package tv.onestream.app.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts videoViewFragment, which reads productionData and stream from this activity's intent.
 */
public class VideoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new videoViewFragment()).commit();
        }
    }
}
