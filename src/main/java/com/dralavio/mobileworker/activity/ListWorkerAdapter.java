/*
 * Lists Worker entries, each row showing the worker id and group name. The six constructors pass
 * straight through to ArrayAdapter, and getView inflates worker_row for each position and fills
 * its two text views from the item.
 */
package com.dralavio.mobileworker.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.common.model.Worker;

import java.util.List;

public class ListWorkerAdapter extends ArrayAdapter<Worker> {

    /**
     * The constructors only forward their arguments, but getView below always inflates worker_row,
     * so the resource ids passed in do not shape the rows it builds.
     */
    public ListWorkerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ListWorkerAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public ListWorkerAdapter(Context context, int resource, Worker[] objects) {
        super(context, resource, objects);
    }

    public ListWorkerAdapter(Context context, int resource, int textViewResourceId, Worker[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public ListWorkerAdapter(Context context, int resource, List<Worker> objects) {
        super(context, resource, objects);
    }

    public ListWorkerAdapter(Context context, int resource, int textViewResourceId, List<Worker> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View inView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; the recycled inView is not used.
        View rowView = inflater.inflate(R.layout.worker_row, parent, false);

        TextView workerIdTextView = (TextView) rowView.findViewById(R.id.worker_row_name);
        TextView groupTextView = (TextView) rowView.findViewById(R.id.worker_row_group_name);

        // Read from ArrayAdapter's own list, which holds whatever the constructor or later add
        // calls supplied.
        Worker worker = getItem(position);

        workerIdTextView.setText(worker.getWorkerId());
        groupTextView.setText(worker.getGroupName());

        return rowView;
    }

    /**
     * Declares that item ids do not change when the data set changes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
}
