/*
 * Fills usage list rows, one per UsageAppInfo, with the app's name, its Wi‑Fi and mobile byte
 * totals, and its icon. Which totals appear depends on usageTimeFrame, held by the file picker
 * screen and read again for each row, so changing it and redrawing the list switches every row
 * between daily and monthly figures.
 */
package com.melrario.android;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class UsageAppsListAdapter extends ArrayAdapter<UsageAppInfo>
{
    MainActivity mainActivity;

    public UsageAppsListAdapter(MainActivity mainActivity_, List<UsageAppInfo> items)
    {
        // The -1 resource id goes unused because getView inflates its own row layout.
        super(mainActivity_, -1, items);
        mainActivity = mainActivity_;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on each call, and convertView is not reused.
        View v = LayoutInflater.from(getContext()).inflate(
                R.layout.list_item_usage_app, null);
        UsageAppInfo p = getItem(position);
        if (p != null)
        {
            TextView tt1 = (TextView)v.findViewById(R.id.app_name);
            TextView tt2 = (TextView)v.findViewById(R.id.usage_wifi);
            TextView tt3 = (TextView)v.findViewById(R.id.usage_mobile);

            if (tt1 != null) {
                // Any name containing "unknown" falls back to the package name; appName must be
                // non-null here.
                if (p.appName.trim().contains("unknown"))
                    tt1.setText(p.packageName);
                else
                    tt1.setText(p.appName);
            }
            if (tt2 != null) {
                // If usageTimeFrame is neither value, the text keeps whatever the layout set.
                if (mainActivity.viewManager.screenFilePicker.usageTimeFrame == UsageAppInfo.TIME_FRAME.DAILY)
                    tt2.setText("" + mainActivity.utils.convertBytesToReadableStringMB(p.bytesWifiDay));
                else if (mainActivity.viewManager.screenFilePicker.usageTimeFrame == UsageAppInfo.TIME_FRAME.MONTHLY)
                    tt2.setText("" + mainActivity.utils.convertBytesToReadableStringMB(p.bytesWifiMonth));
            }
            if (tt3 != null) {
                if (mainActivity.viewManager.screenFilePicker.usageTimeFrame == UsageAppInfo.TIME_FRAME.DAILY)
                    tt3.setText("" + mainActivity.utils.convertBytesToReadableStringMB(p.bytesMobileDay));
                else if (mainActivity.viewManager.screenFilePicker.usageTimeFrame == UsageAppInfo.TIME_FRAME.MONTHLY)
                    tt3.setText("" + mainActivity.utils.convertBytesToReadableStringMB(p.bytesMobileMonth));
            }

            setAppIconToInstalledPackageIcon(v, p.packageName);
        }

        return v;
    }

    private void setAppIconToInstalledPackageIcon(View rowView_, String packageName_)
    {
        try {
            ImageView iconIV = (ImageView)rowView_.findViewById(R.id.files_list_icon);
            if (iconIV != null) {
                // getApplicationIcon throws for a package that is not installed, and the empty
                // catch then leaves the icon as the layout had it.
                Drawable icon = getContext().getPackageManager().getApplicationIcon(packageName_);
                if (icon != null) {
                    iconIV.setVisibility(View.VISIBLE);
                    iconIV.setImageDrawable(icon);
                } else
                    iconIV.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {}
    }
}
