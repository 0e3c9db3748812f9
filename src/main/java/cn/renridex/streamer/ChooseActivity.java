/*
 * Lets the user choose which pair of stored connections is active, and opens settings.
 * setupSpinner lists Connection names from ObjectBox and preselects an item derived from the first
 * active entity. Choosing an item rewrites every Connection's active flag by id and marks every
 * IncomingConnection active. The first onItemSelected call only sets the initial flag, so the
 * spinner's own initial selection writes nothing. Settings open from a button, or after a run of
 * rapid taps on the txzb view.
 */
package cn.renridex.streamer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.renridex.streamer.preference.SettingsActivity;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

public class ChooseActivity extends AppCompatActivity {
    /**
     * Stays false until the first selection callback; after that, every selection writes to the
     * store.
     */
    private boolean initial = false;
    private long lastClickTime;
    private int clickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("onCreate");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enable up navigation
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_choose);

        Spinner spinner = findViewById(R.id.connections_spinner);
        setupSpinner(spinner, mSelectListener);

        Button btn = findViewById(R.id.settings_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChooseActivity.this, SettingsActivity.class));
            }
        });


        View view = findViewById(R.id.txzb);
        clickCount = 0;
        lastClickTime = System.currentTimeMillis();
        System.out.println(lastClickTime);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long nowTime = System.currentTimeMillis();
                // Taps less than a second apart raise the count, while a slower tap resets it to
                // 0. Ten quick taps after the first one (eleven in all) open settings, and each
                // further quick tap opens it again.
                if (nowTime - lastClickTime < 1000) {
                    clickCount++;
                } else {
                    clickCount = 0;
                }

                if (clickCount >= 10) {
                    // show settings
                    startActivity(new Intent(ChooseActivity.this, SettingsActivity.class));
                }

                lastClickTime = System.currentTimeMillis();
            }
        });
    }


    // handle click on the up button
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    protected final AdapterView.OnItemSelectedListener mSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            System.out.println("onItemSelected");
            System.out.println(position);
            System.out.println(id);
            if(initial) {
                System.out.println("--1");
                Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
                // Entity ids are treated as consecutive from 1, with two connections per spinner
                // item (2p+1 and 2p+2). The loop covers ids 1 to count.
                for (long i = 1;i < box.count() + 1; i++) {
                    Connection connection = box.get(i);
                    // Example: position 1 activates ids 3 and 4 and deactivates all other ids up
                    // to the count.
                    if (position * 2 + 1 == i) {
                        connection.active = true;
                    } else if (position * 2 + 2 == i) {
                        connection.active = true;
                    } else {
                        connection.active = false;
                    }
                    box.put(connection);
                }

                Box<IncomingConnection> incomingBox = ObjectBox.get().boxFor(IncomingConnection.class);
                System.out.println("size:" + incomingBox.count());
                // Every incoming connection is set active, whatever position was chosen, under the
                // same consecutive-id assumption.
                for (long i = 1;i < incomingBox.count() + 1; i++) {
                    IncomingConnection connection = incomingBox.get(i);
                    connection.active = true;
                    incomingBox.put(connection);
                }
            } else {
                System.out.println("--2");
                initial = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            System.out.println("onNothingSelected");
        }
    };

    protected void setupSpinner(Spinner spinner, AdapterView.OnItemSelectedListener listener) {
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        List<String> listItems = new ArrayList<String>();
        int position = 0;
        for (long i = 1;i < box.count() + 1; i++) {
            // The mapping is 1-based: id 1 gives 1 and id 3 gives 2, which become selection 0 and
            // 1 after the final -1. If no entity is active, position stays 0 and setSelection
            // receives -1.
            if (position == 0 && box.get(i).active) {
                position = (int)(i / 2) + 1;
            }
            // Entities whose streamid contains "A," are left out of the list but still count in
            // the id loop and the position lookup.
            if (!box.get(i).streamid.contains("A,")) {
                listItems.add(box.get(i).name);
            }
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_expandable_list_item_1,
                listItems
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
        spinner.setSelection(position - 1);
    }
}
