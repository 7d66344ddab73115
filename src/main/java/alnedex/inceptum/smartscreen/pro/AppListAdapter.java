/*
 * Shows a RecyclerView list of the apps whose package names are stored as a JSON array under the
 * "excluded_apps" preference, which SS_Service also reads. The constructor loads that list at
 * once, resolving each stored package through the PackageManager. Each row's delete icon changes
 * only the in-memory list. Nothing reaches the preference until saveExcludedApps writes the whole
 * current list back.
 */
package alnedex.inceptum.smartscreen.pro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
	
	Context context;
	/**
	 * Holds entries in stored order; packages that fail to resolve are dropped at load, so indexes
	 * here can differ from the stored array.
	 */
	private ArrayList<ApplicationInfo> apps;
	private PackageManager packageManager;

	public static class AppViewHolder extends RecyclerView.ViewHolder {
		public TextView nameText;
		public ImageView icon;
		public TextView packageText;
		public ImageView deleteIcon;

		public AppViewHolder(View itemView) {
			super(itemView);
			
			nameText = (TextView) itemView.findViewById(R.id.tvName);
			packageText = (TextView) itemView.findViewById(R.id.tvPack);
			icon = (ImageView) itemView.findViewById(R.id.ivIcon);			
			deleteIcon = (ImageView) itemView.findViewById(R.id.ivDeleteIcon);
		}
	}

	@Override
	public int getItemCount() {
		return apps.size();
	}

	@Override
	public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	public void addApp(ApplicationInfo info) {
		Log.e("adding app", info.packageName);
		apps.add(info);
		// indexOf finds the first equal entry; for a newly appended object this is the last index,
		// apps.size() - 1.
		notifyItemInserted(apps.indexOf(info)); 
	}

	@Override
	public void onBindViewHolder(AppViewHolder holder, int position) {
		bindView(holder, position);
	}

	/**
	 * Loads the label and icon through the PackageManager on every bind. The click listener reads
	 * getAdapterPosition at click time, not the captured position, because rows shift as items are
	 * inserted or removed.
	 */
	public void bindView(final AppViewHolder holder, final int position) {
		holder.nameText.setText(apps.get(position).loadLabel(packageManager));
		holder.packageText.setText(apps.get(position).packageName);
		holder.icon.setImageDrawable(apps.get(position).loadIcon(packageManager));
		holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remove from the list
				apps.remove(holder.getAdapterPosition());
				AppListAdapter.this.notifyItemRemoved(holder.getAdapterPosition());
			}
		});
	}

	public AppViewHolder newViewHolder(ViewGroup root, int itemType) {
		// attachToRoot is false because RecyclerView attaches the row itself; the parent only
		// supplies layout params.
		return new AppViewHolder(LayoutInflater.from(root.getContext()).inflate(R.layout.appinfo_item, root, false));
	}
	
	 //Save the excluded apps
	 public void saveExcludedApps(){
		JSONArray jsonArray = new JSONArray();
		// Writes every current entry, so the stored array fully replaces the old one; an empty
		// list stores an empty JSON array.
		for(int i = 0; i < getItemCount(); i++){
		    jsonArray.put(apps.get(i).packageName);
		}
	    // commit writes synchronously, so the list is stored when the method returns.
	    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("excluded_apps", jsonArray.toString()).commit();
	 }
	
	 //Load the excluded apps
	 public void loadExcludedApps(){
		// Replaces the list object without any notify call.
		apps = new ArrayList<ApplicationInfo>();
		
    	JSONArray ja = new JSONArray();
    	// Keeps the empty array when the stored text is not valid JSON.
    	try { ja = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString("excluded_apps", new JSONArray().toString())); } catch (JSONException e) { e.printStackTrace(); }
    	if (ja.length() > 0){
    		for (int i = 0; i < ja.length(); i++) {
    			String packageName = ja.optString(i);
    			try {
					// Packages that are no longer installed throw NameNotFoundException and are
					// skipped.
					apps.add(packageManager.getApplicationInfo(packageName,0));
				} catch (final PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
    		}
    	}
		
	 }
	 
	public AppListAdapter(Context ctx) {
	        
		  context=ctx;
	      // Must be set before loadExcludedApps, which resolves every stored package through it.
	      packageManager = context.getPackageManager();
	      loadExcludedApps();
	}
}
