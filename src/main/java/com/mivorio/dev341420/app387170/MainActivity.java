/*
 * Start screen, built in code as a plain list of three rows: the two audio screens and the store
 * link. A tap opens the matching screen or the store.
 */
package com.mivorio.dev341420.app387170;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: the two audio screens and the store link. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // Row order here fixes the positions onItemClick tests: 0 and 1 are the audio screens, 2
        // the store link.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
                getString(R.string.Audio174091_activity_title),
                getString(R.string.Audio180530_activity_title),
                getString(R.string.store_link) }));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            startActivity(new Intent(this, Audio174091.class));
        } else if (position == 1) {
            startActivity(new Intent(this, Audio180530.class));
        } else {
            // Any other position, here only the third row, goes to the store through Market126589.
            new Market126589().runIntent(this);
        }
    }
}
