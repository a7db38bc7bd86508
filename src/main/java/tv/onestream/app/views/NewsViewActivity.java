package tv.onestream.app.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import tv.onestream.app.R;
import tv.onestream.app.models.production;

/**
 * Shows the title and the news text (its description) of the production in productionData.
 */
public class NewsViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_view);
        production p = (production) getIntent().getSerializableExtra("productionData");
        ((TextView) findViewById(R.id.newsTitle)).setText(p.getTitle());
        ((TextView) findViewById(R.id.newsText)).setText(p.getDescription());
    }
}
