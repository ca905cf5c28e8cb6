/*
 * Lets the user pick a worker from a list and hands the choice back to the calling activity.
 * onCreate binds the background service and sets up an empty adapter. When the inner connection's
 * onServiceConnected fires, refreshWorkersList fetches the workers from the user manager and fills
 * the adapter. A click then finishes with no result if the worker is already the logged-in user;
 * otherwise it returns the worker in an extra under the result code MainActivity expects. The
 * options menu opens the settings, about and help screens, or exits.
 */
package com.dralavio.mobileworker.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.common.model.Worker;
import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.ServiceIntentRegister;

import java.util.List;

public class WorkerSelectionActivity extends AppCompatActivity {

    private static final String TAG = "WorkerSelectionActivity";

    private MobileWorkerServiceConnection mwServiceConnection;
    private ListView listViewWorkers;
    /**
     * Holds the last list fetched from the user manager; the UI runnable in refreshWorkersList
     * reads this field.
     */
    private List<Worker> workersList;
    private ListWorkerAdapter listWorkerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_selection);

        mwServiceConnection = new MobileWorkerServiceConnection();

        listViewWorkers = (ListView) findViewById(R.id.list_view_workers);
        listWorkerAdapter = new ListWorkerAdapter(this, R.layout.worker_row);

        listViewWorkers.setAdapter(listWorkerAdapter);


        boolean bindSuccessful = bindService(ServiceIntentRegister.getMobileWorkerServiceIntent(),
                mwServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bindSuccessful) {
            Log.e(TAG, "impossible to bind service");
        }

        listViewWorkers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after refreshWorkersList has run from onServiceConnected, so a
                // click can reach onWorkerSelected only once the service is connected.
                Worker worker = listWorkerAdapter.getItem(position);
                if (worker == null) {
                    Log.wtf(TAG, "wrong workers list state !!!");
                } else {
                    onWorkerSelected(worker);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The connection is always created in onCreate, so this unbinds whether or not bindService
        // succeeded.
        if (mwServiceConnection != null) {
            unbindService(mwServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(getString(R.string.menuItemSettings));
        menu.add(getString(R.string.menuItemAbout));
        menu.add(getString(R.string.menuItemHelp));
        menu.add(getString(R.string.menuItemExit));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String itemTitle = item.getTitle().toString();
        // Items are matched by title text against the same string resources used in
        // onCreateOptionsMenu.
        if (itemTitle.equals(getString(R.string.menuItemSettings))) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemTitle.equals(getString(R.string.menuItemAbout))) {
            Log.i(TAG, "open About");
            new AboutDialog(this, mwServiceConnection).show();
        } else if (itemTitle.equals(getString(R.string.menuItemHelp))) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (itemTitle.equals(getString(R.string.menuItemExit))) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onWorkerSelected(Worker selectedWorker) {
        UserManager userManager = mwServiceConnection.getUserManager();
        // Picking the worker already in session ends the screen without setting a result, so the
        // caller gets the default cancelled result.
        if (selectedWorker.getWorkerId().equals(userManager.getUsername())) {
            Log.v(TAG, "Already in session");
            onCancel();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("worker", selectedWorker);
            // The caller reads this result code and the "worker" extra.
            setResult(MainActivity.RESULT_WORKER_SELECTED, returnIntent);
            finish();
        }
    }

    private void onCancel() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back and cancel both only finish the screen; neither sets a result.
        super.onBackPressed();
        onCancel();
    }

    private void refreshWorkersList() {
        workersList = mwServiceConnection.getUserManager().listWorkers();
        // The list is fetched on the calling thread; only the adapter update is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first prevents duplicate rows if the service reconnects and the list is
                // fetched again.
                listWorkerAdapter.clear();
                listWorkerAdapter.addAll(workersList);
                listWorkerAdapter.notifyDataSetChanged();
            }
        });
    }

    private class MobileWorkerServiceConnection extends MobileWorkerServiceConnectionBase {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            super.onServiceConnected(name, service);

            refreshWorkersList();
        }

        /**
         * Reads mwService directly, so it is meant for use after onServiceConnected, as happens on
         * the click path into onWorkerSelected.
         */
        public UserManager getUserManager() {
            return mwService.getUserManager();
        }
    }
}
