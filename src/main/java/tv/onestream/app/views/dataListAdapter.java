/*
 * Wraps a list of IConference items in one row layout and chooses the third text line by type.
 * When a row is drawn for an item still marked partial, the adapter hands the item, the row, the
 * position and itself to the controller. The controller answers through ResolvePartialLoaded,
 * which copies the loaded fields into the item at that position and redraws the list. The adapter
 * shows the caller's list, so a caller that changes the list must call notifyDataSetChanged.
 */
package tv.onestream.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import tv.onestream.app.R;
import tv.onestream.app.interfaces.IConference;
import tv.onestream.app.interfaces.IModelController;
import tv.onestream.app.interfaces.IResolvePartialLoaded;

/**
 * Rows of clients and events (type 0, with their child count) or productions (type 1, with their
 * download state). A partial item is handed to its controller to be filled in.
 */
public class dataListAdapter extends ArrayAdapter<IConference> implements IResolvePartialLoaded {
    private final IModelController controller;
    private final int type;

    @SuppressWarnings("unchecked")
    public dataListAdapter(Context context, List<? extends IConference> data, IModelController controller, int type) {
        // The unchecked cast lets lists of any IConference subtype be shown. The adapter only
        // reads the items and copies fields into them.
        super(context, R.layout.list_item, (List<IConference>) data);
        this.controller = controller;
        this.type = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and every field below is set again each time so nothing from
        // the previous item carries over.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
        IConference item = getItem(position);
        ((TextView) view.findViewById(R.id.itemTitle)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.itemDescription)).setText(item.getDescription());
        ((TextView) view.findViewById(R.id.itemInfo)).setText(type == 0
                ? getContext().getString(R.string.child_count, item.getChildCount())
                : item.getStatus() ? getContext().getString(R.string.downloaded) : "");
        String thumb = item.getThumbnail();
        // An empty path becomes null because Picasso rejects empty strings.
        Picasso.with(getContext()).load(TextUtils.isEmpty(thumb) ? null : thumb)
                .into((ImageView) view.findViewById(R.id.itemThumbnail));

        // Each time a still-partial item's row is drawn, another load is requested. This continues
        // until copyItem updates the item.
        if (item.getPartial()) {
            controller.loadPartial(item, view, position, this, parent);
        }
        return view;
    }

    @Override
    public void ResolvePartialLoaded(IConference modelItem, View v, int position, ViewGroup parent) {
        // The item is found by its position when the answer arrives, and the list is redrawn so
        // every visible row shows the copied fields.
        getItem(position).copyItem(modelItem);
        notifyDataSetChanged();
    }
}
