/*
 * Builds a plain text list from the activity-title strings and starts the matching screen when a
 * row is tapped. SCREENS and TITLES are parallel arrays, so a row's position indexes both.
 */
package com.belletix.djalanwalkeroffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by their activity titles and opens the one chosen.
 */
public class LauncherActivity extends ListActivity {
    /**
     * Entry i here must match entry i of TITLES; a screen added to one array and not the other
     * opens the wrong screen or throws on the extra row.
     */
    private static final Class<?>[] SCREENS = {Audio609650.class, Audio609651.class, Audio609649.class};
    private static final int[] TITLES = {R.string.Audio609650_activity_title, R.string.Audio609651_activity_title,
            R.string.Audio609649_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
