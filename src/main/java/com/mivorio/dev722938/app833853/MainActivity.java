/*
 * A launcher list built in code, with one ListView row per entry of launcher_screen_titles. A tap
 * starts the activity whose class name sits at the same index of launcher_screens. The two arrays
 * must match in order and length, since a shorter launcher_screens array makes a tap on a later
 * row throw.
 */
package com.mivorio.dev722938.app833853;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens of the build (R.array.launcher_screen_titles) and opens the one tapped
 * (the class named at the same index of R.array.launcher_screens).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.launcher_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName pairs this app's package with the fully qualified class name. The array is
        // read again on every tap.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.launcher_screens)[position]));
    }
}
