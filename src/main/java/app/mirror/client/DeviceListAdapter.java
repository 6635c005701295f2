package app.mirror.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetix.tvmirrorclient.R;
import com.brinetix.tvmirrorclient.TvcGlobalConfig;

import app.mirror.client.core.DeviceInfo;

import java.util.List;

/**
 * List adapter showing each device's name and ip. The list passed in is read directly, so changes
 * show up after notifyDataSetChanged.
 */
public class DeviceListAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public List<DeviceInfo> devices;

    public DeviceListAdapter(Context context, List<DeviceInfo> devices) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    /** @param position list position @return DeviceInfo at position or null */
    @Override
    public Object getItem(int position) {
        // Positions past the end give null.
        if (position < devices.size()) {
            return devices.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    /** @param position list position @param convertView recycled view @return device item view */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated and their views cached in a ViewHolder. Recycled rows reuse the
        // holder stored in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflates the row from the tvc_device_item layout.
            convertView = inflater.inflate(R.layout.tvc_device_item, null);
            holder.nameView = convertView.findViewById(R.id.name_string_id);
            holder.ipView = convertView.findViewById(R.id.ip_string_id);
            holder.iconView = convertView.findViewById(R.id.icon_id);

            // The icon comes from the config, under the key TVC_LOGO.
            int iconResId = TvcGlobalConfig.getIconBmpResId("TVC_LOGO");
            // A resource id of 0 means no resource, so the layout's default icon is kept.
            if (iconResId != 0) {
                holder.iconView.setImageResource(iconResId);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The position must be within the list. getItem returns null past the end, and reading
        // name from it would throw.
        holder.nameView.setText(((DeviceInfo) getItem(position)).name);
        holder.ipView.setText(((DeviceInfo) getItem(position)).ip);
        return convertView;
    }

    private class ViewHolder {
        /** Shows the device name. */
        public TextView nameView;
        /** Shows the device ip address. */
        public TextView ipView;
        /** Shows the device logo. */
        public ImageView iconView;
    }

    /** Not used. */
    public final class NameHolder {
        public TextView nameText;
    }
}
