/*
 * Supplies the rows of the user selection list by reading UserSelectionActivity's shared items
 * list directly. The layout and views are found by name at run time and cached in a holder kept as
 * the row's tag, so recycled rows reuse them. Each row shows the username and an icon whose
 * drawable resource id is stored in the entry's "pic" value.
 */
package cn.com.dalrevex.fido.ui.selection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

final class UserAdapter extends BaseAdapter {

    private UserSelectionActivity activity;

    UserAdapter(final UserSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return activity.items.size();
    }

    @Override
    public final Object getItem(final int position) {
        return activity.items.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        // The position doubles as the id, which holds only while items keeps its order.
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View selectionView;
        UserViewHolder viewHolder;
        // A new row is inflated only when the list has none to recycle.
        if (convertView == null) {
            viewHolder = new UserViewHolder();
            final int selectionResource = activity.getResources()
                    .getIdentifier("list_item", "layout", activity.getPackageName());
            selectionView = LayoutInflater.from(activity).inflate(selectionResource, null);

            viewHolder.icon = (ImageView) selectionView.findViewById(activity.getResources()
                    .getIdentifier("img_item_edit", "id", activity.getPackageName()));
            viewHolder.title = (TextView) selectionView.findViewById(activity.getResources()
                    .getIdentifier("txt_item_edit", "id", activity.getPackageName()));
            viewHolder.description = (TextView) selectionView.findViewById(activity.getResources()
                    .getIdentifier("txt_item_desc", "id", activity.getPackageName()));
            selectionView.setTag(viewHolder);
        } else {
            selectionView = convertView;
            viewHolder = (UserViewHolder) convertView.getTag();
        }

        final Map<String, Object> user = (Map<String, Object>) getItem(position);
        viewHolder.title.setText(user.get("title").toString());
        // "pic" holds an int resource id that is turned to text and parsed back. A value that is
        // not an integer throws NumberFormatException, and id 0, which getIdentifier returns for
        // an unknown name, makes getDrawable throw Resources.NotFoundException.
        viewHolder.icon.setImageDrawable(activity.getResources().getDrawable(Integer.parseInt(user.get("pic").toString())));
        return selectionView;
    }

    final class UserViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView description;
    }
}
