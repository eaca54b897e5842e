/*
 * Supplies the rows of the authenticator selection list by reading the owning activity's shared
 * items list directly, so the adapter holds no data of its own and shows whatever the activity has
 * added. Each row is inflated from a layout found by name at run time. Its image and text views
 * are cached in a holder stored as the row's tag, so recycled rows skip the lookups. A row shows
 * the entry's title and an icon decoded from a base64 data URI, or no icon when the picture string
 * is not in that form.
 */
package cn.com.dalrevex.fido.ui.selection;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dalrevex.fido.util.CodecUtils;

import java.util.Map;

final class AuthenticatorAdapter extends BaseAdapter {

    private AuthenticatorSelectionActivity activity;


    AuthenticatorAdapter(final AuthenticatorSelectionActivity activity) {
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
        // The position doubles as the id, so an id stays tied to an entry only while the items
        // list is not reordered.
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View selectionView;
        AuthenticatorViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // views are looked up once.
        if (convertView == null) {
            viewHolder = new AuthenticatorViewHolder();
            final int selectionResource = activity.getResources()
                    .getIdentifier("list_item", "layout", activity.getPackageName());
            selectionView = LayoutInflater.from(activity).inflate(selectionResource, null);

            viewHolder.icon = (ImageView) selectionView.findViewById(activity.getResources()
                    .getIdentifier("img_item_edit", "id", activity.getPackageName()));
            viewHolder.title = (TextView) selectionView.findViewById(activity.getResources()
                    .getIdentifier("txt_item_edit", "id", activity.getPackageName()));
            selectionView.setTag(viewHolder);
        } else {
            selectionView = convertView;
            viewHolder = (AuthenticatorViewHolder) convertView.getTag();
        }

        final Map<String, Object> authenticator = (Map<String, Object>) getItem(position);
        // Every entry must hold "title" and "pic", because toString on a missing value throws.
        viewHolder.title.setText(authenticator.get("title").toString());
        // "pic" is expected as a data URI: "<mime>;base64,<data>"
        final String[] pic = authenticator.get("pic").toString().split(",");
        // Starting from null and always setting it clears any icon left on a recycled row when
        // this entry's picture cannot be decoded.
        Drawable drawable = null;
        if (pic.length == 2) {
            final String[] encodeType = pic[0].split(";");
            // Only a header with a ";base64" part after the mime type is decoded. Example:
            // "image/png;base64,AAAA" decodes "AAAA"; "image/png,AAAA" shows no picture.
            if (encodeType.length > 1 && "base64".equalsIgnoreCase(encodeType[1]))
                drawable = CodecUtils.base64ToDrawable(pic[1]);
        }
        viewHolder.icon.setImageDrawable(drawable);
        return selectionView;
    }

    final class AuthenticatorViewHolder {
        public ImageView icon;
        public TextView title;
    }
}
