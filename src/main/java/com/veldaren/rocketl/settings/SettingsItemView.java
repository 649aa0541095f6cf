/*
 * Shows one settings row, an icon and a label taken from a SettingsItemModel. The row comes from
 * the item layout through inflate, onFinishInflate caches its two child views, and bind stores the
 * model and redraws both. bind can only run once inflation has finished, because the update steps
 * write to the cached views.
 */
package com.veldaren.rocketl.settings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.myhomescreen.theme.R;

public class SettingsItemView extends RelativeLayout {

    /**
     * The model from the last bind call. It is null until then, and updateView throws rather than
     * draw without it.
     */
    private SettingsItemModel item;
    private TextView itemTextView;
    private ImageView itemImageView;

    public SettingsItemView(final Context context) {
        super(context);
    }

    public SettingsItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null when parent is null. Otherwise it inflates the item layout against parent, and
     * the cast needs the returned view to be a SettingsItemView.
     */
    public static SettingsItemView inflate(final ViewGroup parent, boolean attachToRoot) {
        SettingsItemView view;
        if(parent == null) {
            view = null;
        } else {
            final Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            view = (SettingsItemView) inflater.inflate(R.layout.item_settings, parent, attachToRoot);
        }
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        itemTextView = getView(com.veldaren.rocketl.R.id.textView_settings_item);
        itemImageView = getView(com.veldaren.rocketl.R.id.imageView_settings_item);
    }

    public SettingsItemModel getItem() {
        return item;
    }

    private void updateView() {
        final SettingsItemModel settingsRecyclerItem = getItem();
        if(settingsRecyclerItem == null) {
            throw new IllegalStateException("member must be set before updating this view");
        }
        updateAvatar(settingsRecyclerItem);
        updateName(settingsRecyclerItem);
    }

    private void updateAvatar(SettingsItemModel settingsItemModel) {
        final int drawableReference = settingsItemModel.getDrawable();
        itemImageView.setImageResource(drawableReference);

        final Integer drawableTint = settingsItemModel.getDrawableTint();
        // Without a tint the filter is cleared, so a tint left by an earlier bind of this same
        // view does not stay on the new icon.
        if(drawableTint != null) {
            itemImageView.setColorFilter(drawableTint, PorterDuff.Mode.SRC_IN);
        } else {
            itemImageView.setColorFilter(null);
        }
    }

    private void updateName(SettingsItemModel settingsItemModel) {
        final String displayName = settingsItemModel.getText();
        itemTextView.setText(displayName);
    }

    public void bind(SettingsItemModel item) {
        this.item = item;
        updateView();
    }

    /**
     * The caller's target type decides T. A wrong type fails with a ClassCastException where the
     * result is assigned, not inside this method.
     */
    public <T extends View> T getView(final int id) {
        return (T) findViewById(id);
    }
}
