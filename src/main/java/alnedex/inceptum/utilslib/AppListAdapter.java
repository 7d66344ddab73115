/*
 * Feeds a ListView with one row per ApplicationInfo in a list the caller supplies, showing each
 * app's icon and label loaded through the given PackageManager. A row is inflated only when no
 * recycled view is offered, and a recycled view is reused.
 */
package alnedex.inceptum.utilslib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import alnedex.inceptum.smartscreen.pro.R;

public class AppListAdapter extends BaseAdapter {
	private Context context;
	private List<ApplicationInfo> apps;
	private PackageManager packageManager;

	public AppListAdapter(Context context, List<ApplicationInfo> apps, PackageManager packageManager) {

		this.context = context;
		this.apps = apps;
		this.packageManager = packageManager;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id stays tied to its app only while the list
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApplicationInfo appInfo = apps.get(position);

		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_appinfo, null);

		ImageView iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
		TextView nameView = (TextView) convertView.findViewById(R.id.tvName);

		// A failed icon load is only logged, and the row keeps whatever image it had before, which
		// may come from a recycled row.
		try {
			iconView.setImageDrawable(appInfo.loadIcon(packageManager));
		} catch (Exception e) {
			e.printStackTrace();
		}

		nameView.setText(appInfo.loadLabel(packageManager));
		return convertView;
	}
}
