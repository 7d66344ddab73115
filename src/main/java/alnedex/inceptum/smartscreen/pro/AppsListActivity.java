/*
 * Shows a list of apps through AppListAdapter in a vertical RecyclerView and lets the user add
 * more. The add button opens SelectApp with request code 555. The package name it returns is
 * resolved to an ApplicationInfo and handed to the adapter. onPause asks the adapter to save its
 * excluded apps each time the screen leaves the foreground.
 */
package alnedex.inceptum.smartscreen.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import alnedex.inceptum.utilslib.SelectApp;

public class AppsListActivity extends Activity {
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 555 && resultCode == RESULT_OK) {
            String app_package = "";
            Bundle bundle = data.getExtras();
            if (bundle != null)
                app_package = bundle.getString("result", "");

            // An empty name, from a missing bundle or "result" extra, skips the lookup. A package
            // that can no longer be found is logged, and nothing is added.
            if (!app_package.isEmpty())
                try {
                    adapter.addApp(getPackageManager().getApplicationInfo(app_package, 0));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apps_list);

        recyclerView = (RecyclerView) findViewById(R.id.apps_recyclerview);
        // Tells RecyclerView that adapter changes never resize the list view itself, so it can
        // skip measuring itself again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AppListAdapter(this);

        recyclerView.setAdapter(adapter);

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppsListActivity.this,SelectApp.class);
                intent.putExtra("action","exclusion_app");
                startActivityForResult(intent,555);
            }
        });
    }

    @Override
    protected void onPause() {
        // Runs before super on every pause, so an app added in onActivityResult is saved even if
        // the user leaves right away.
        adapter.saveExcludedApps();
        super.onPause();
    }
}
