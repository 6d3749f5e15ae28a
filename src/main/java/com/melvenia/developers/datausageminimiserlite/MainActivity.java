/*
 * Builds a checkable list of every other installed app, ticks the rows whose package names are
 * already stored in DatabaseHandler, and writes each tap straight back to that store. The adapter
 * is backed by the apps list, so a row's position is also its index in apps, and both the tick
 * pass and the click handler rely on this. The button starts the Background service, and the
 * static main field lets other code reach this screen while it exists.
 */
package com.melvenia.developers.datausageminimiserlite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Usage Minimiser
 * Lists the installed apps; a tap blocks or unblocks an app and Start starts the minimiser
 */

public class MainActivity extends Activity {

    // The running screen, so that a start from the widget can close it.
    static MainActivity main;
    /**
     * Filled once in onCreate, in the order the package manager gives; list row i always shows
     * apps.get(i).
     */
    List<AppInfo> apps = new ArrayList<AppInfo>();
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set on every create, so it points at the latest instance; nothing shown here clears it.
        main = this;
        final DatabaseHandler db = new DatabaseHandler(this);

        // Every installed app but this one
        PackageManager pm = getPackageManager();
        for (PackageInfo p : pm.getInstalledPackages(0)) {
            if (p.packageName.equals(getPackageName())) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.appname = p.applicationInfo.loadLabel(pm).toString();
            app.pname = p.packageName;
            app.icon = p.applicationInfo.loadIcon(pm);
            apps.add(app);
        }

        list = findViewById(R.id.listView);
        list.setAdapter(new ArrayAdapter<AppInfo>(this, android.R.layout.simple_list_item_multiple_choice, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                AppInfo app = getItem(position);
                row.setText(app.appname);
                // The icon is a square two text lines tall; for example, a 20 px line height gives
                // a 40 by 40 icon, drawn left of the name.
                int size = row.getLineHeight() * 2;
                app.icon.setBounds(0, 0, size, size);
                row.setCompoundDrawables(app.icon, null, null, null);
                return row;
            }
        });

        // The check marks come from the store
        for (Contact cn : db.getKillApps()) {
            // Each stored name is compared with every listed app, so a stored name whose app is no
            // longer installed ticks no row.
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).pname.equals(cn.getPkgname())) {
                    list.setItemChecked(i, true);
                }
            }
        }

        // The list has already toggled the check mark of the tapped row
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because the check state is read after the toggle, a checked row means this tap
                // blocked the app and an unchecked row means it unblocked it.
                if (list.isItemChecked(position)) {
                    db.addApp(apps.get(position).pname);
                } else {
                    db.deleteApp(apps.get(position).pname);
                }
            }
        });

        // "1" takes the service's non-widget branch, so this screen stays open
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(MainActivity.this, Background.class).putExtra("from", "1"));
            }
        });
    }
}
