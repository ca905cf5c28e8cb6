/*
 * Displays one row per workflow app status. The constructor copies the given list into waArray,
 * and getItem reads from that copy. getView inflates a row, colours and enables it according to
 * the item's state, fills in the name and description, and sets an icon bitmap from
 * ResourcesManager only for enabled items with a non-empty icon URL.
 */
package com.dralavio.mobileworker.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.manager.resources.ResourcesManager;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter for Workflow Apps list 
 *
 */
class ListAppAdapter extends ArrayAdapter<WorkflowAppStatus> {

	public static final String TAG = "ListAppAdapter";
	
	/**
	 * Filled once in the constructor, so later changes to the list passed in are not seen through
	 * getItem.
	 */
	private List<WorkflowAppStatus> waArray = new ArrayList<WorkflowAppStatus>();
    private ResourcesManager resourcesManager;

    /**
     * The same list goes to ArrayAdapter and, element by element, into waArray; resourcesManager
     * supplies the icon bitmaps.
     */
    public ListAppAdapter(Context context, int resourceId, List<WorkflowAppStatus> objects, ResourcesManager resourcesManager) {
        super(context, resourceId, objects);
        this.resourcesManager = resourcesManager;
        
        for (int i=0; i<objects.size(); i++) {
        	this.waArray.add(objects.get(i));
        }
    }

    @Override
    public WorkflowAppStatus getItem(int position) {
        return waArray.get(position);
    }

    @Override
    public View getView(int position, View inView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call instead of reusing inView, so styling from an
        // earlier item cannot carry over.
        View rowView = inflater.inflate(R.layout.wa_row, parent, false);

        
        TextView labelView = (TextView) rowView.findViewById(R.id.wa_row_title);
        TextView labelView2 = (TextView) rowView.findViewById(R.id.wa_row_description);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.wa_row_icon);
        ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progress_loader);
        WorkflowAppStatus item = getItem(position);

        // LOADING hides the icon and shows the spinner; ENABLED shows the icon in dark text;
        // DISABLED and FAILED_TO_LOAD share the grey cross icon; any other state keeps the
        // inflated defaults. Grey rows are also disabled.
        switch(item.getState()){
            case LOADING:
                labelView.setTextColor(Color.GRAY);
                labelView2.setTextColor(Color.GRAY);
                imageView.setColorFilter(Color.GRAY);
                rowView.setEnabled(false);
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case ENABLED:
                // 0xff444444 is an ARGB value: fully opaque dark grey.
                labelView.setTextColor(0xff444444);
                labelView2.setTextColor(0xff444444);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            case DISABLED:
            case FAILED_TO_LOAD:
                imageView.setImageResource( R.drawable.cross_icon);
                labelView.setTextColor(Color.GRAY);
                labelView2.setTextColor(Color.GRAY);
                imageView.setColorFilter(Color.GRAY);
                rowView.setEnabled(false);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        labelView.setText(getItem(position).getWorkflowApp().getName());
        labelView2.setText(item.getDescription());
        //TODO: what about apps enabled - loaded and without icons?
        String iconUrl = getItem(position).getWorkflowApp().getIconUrl();
        // The icon is set only for an enabled item with a non-empty URL; otherwise the row keeps
        // the cross or the layout's default, and a LOADING row keeps its icon hidden.
        if (!item.isEnabled() || iconUrl == null || iconUrl.equals("")) {
            Log.w(TAG, "No icon for workflow app" + getItem(position).getWorkflowApp().getName());
        }else{
            // The bitmap is looked up by both the app's name and its icon URL.
            imageView.setImageBitmap(resourcesManager.getBitmapWithName(getItem(position).getWorkflowApp().getName(), iconUrl));
        }

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
            return true;
    }


}
