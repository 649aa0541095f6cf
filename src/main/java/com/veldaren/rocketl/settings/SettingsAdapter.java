/*
 * Shows settings rows in a RecyclerView, one SettingsItemView per SettingsItemModel, and reports
 * taps to one registered listener. onCreateViewHolder inflates a view and attaches the tap
 * handler. onBindViewHolder then fills that view from the model at the same position. The backing
 * list is created empty on first use, so a new adapter reports zero rows.
 */
package com.veldaren.rocketl.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ItemViewHolder> {

    /**
     * Read at click time, so it may be set before or after views exist; while it is null, taps are
     * ignored.
     */
    private OnItemEventListener onItemEventListener;

    private List<SettingsItemModel> settingsRecyclerItems;

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SettingsItemView settingsItemView = SettingsItemView.inflate(parent, false);

        settingsItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemEventListener != null) {
                    // The model comes from the view, not a captured position, so a recycled view
                    // reports whichever item it was last bound to.
                    SettingsItemModel recyclerItemModel = ((SettingsItemView) view).getItem();
                    onItemEventListener.onClick(view, recyclerItemModel);
                }
            }
        });

        return new ItemViewHolder(settingsItemView);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        SettingsItemModel settingsRecyclerItem = getSettingsRecyclerItem(position);
        SettingsItemView view = holder.getSettingsItemView();
        view.bind(settingsRecyclerItem);
    }

    @Override
    public int getItemCount() {
        return getSettingsRecyclerItemList().size();
    }

    @Override
    public long getItemId(int position) {
        SettingsItemModel settingsRecyclerItem = getSettingsRecyclerItem(position);
        // The id is the model's hashCode widened to long, so two items whose hash codes match get
        // the same id.
        return settingsRecyclerItem.hashCode();
    }

    private SettingsItemModel getSettingsRecyclerItem(int position) {
        return getSettingsRecyclerItemList().get(position);
    }

    /**
     * Replaces a null list, including one passed to setSettingsRecyclerItems, with an empty list,
     * so size and get never meet null.
     */
    private List<SettingsItemModel> getSettingsRecyclerItemList() {
        if (settingsRecyclerItems == null) {
            settingsRecyclerItems = new ArrayList<>();
        }
        return settingsRecyclerItems;
    }

    public void setOnItemEventListener(OnItemEventListener onItemEventListener) {
        this.onItemEventListener = onItemEventListener;
    }

    /**
     * Keeps the caller's list reference as given; nothing here notifies observers, so a change
     * after attaching needs a separate notify call.
     */
    public void setSettingsRecyclerItems(List<SettingsItemModel> settingsRecyclerItems) {
        this.settingsRecyclerItems = settingsRecyclerItems;
    }

    public interface OnItemEventListener {
        void onClick(View view, SettingsItemModel recyclerItemModel);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private SettingsItemView settingsItemView;

        public ItemViewHolder(SettingsItemView settingsItemView) {
            super(settingsItemView);
            this.settingsItemView = settingsItemView;
        }

        public SettingsItemView getSettingsItemView() {
            return settingsItemView;
        }

    }
}
