/*
 * Shows a dialog with a vertical list of choices for a settings row, backed by a SettingsAdapter.
 * onCreate keeps the label before ": " from the arguments and builds the adapter's click handler.
 * onCreateView finds the list and hint views, and onViewCreated fills the list with search-engine
 * or unlock choices from SettingsItemPresenter. A tapped choice goes to the host's
 * OnItemClickListener, and the dialog is then dismissed.
 */
package com.veldaren.rocketl.settings;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.myhomescreen.theme.R;

public class SettingsDialogListFragment extends DialogFragment {

    /**
     * Holds only the part before ": ", so "A: B" and "A" select the same list.
     */
    private String setting = null;
    private SettingsAdapter recyclerAdapter;
    private TextView textView;
    private RecyclerView recyclerView;
    private SettingsAdapter.OnItemEventListener itemEventListener;
    private OnItemClickListener itemClickListener;

    public static SettingsDialogListFragment newInstance(String setting) {
        SettingsDialogListFragment settingsDialogListFragment = new SettingsDialogListFragment();
        Bundle args = new Bundle();
        args.putString("pref_settings", setting);
        settingsDialogListFragment.setArguments(args);
        return settingsDialogListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String settingName = (String) bundle.get("pref_settings");
            if (!TextUtils.isEmpty(settingName)) {
                String[] formattedName = settingName.split(": ");
                setting = formattedName[0];
            }
        }
        // Created here, before onViewCreated runs, so initRecyclerView never hands the adapter a
        // null listener.
        initItemEventListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_dialog_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(com.veldaren.rocketl.R.id.recyclerView_settings_dialog_fragment);
        textView = (TextView) view.findViewById(com.veldaren.rocketl.R.id.textView_settings_list_dialog);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();
        // The hint text view is made visible only for the lockscreen label; other labels leave it
        // as the layout sets it.
        if (getActivity().getApplicationContext().getResources().getString(R.string.settings_pref_lockscreen).equals(setting)) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter once per fragment instance and returns the same one on later calls.
     */
    private SettingsAdapter getRecyclerAdapter() {
        if (recyclerAdapter != null) {
            return recyclerAdapter;
        } else {
            recyclerAdapter = new SettingsAdapter();
        }
        return recyclerAdapter;
    }

    private void initRecyclerView() {
        Context context = getActivity().getApplicationContext();
        SettingsItemPresenter itemPresenter = new SettingsItemPresenter(context);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);

        SettingsAdapter recyclerAdapter = getRecyclerAdapter();

        // Any label other than these two leaves the adapter's list unset, so the dialog shows no
        // rows.
        if (context.getString(R.string.settings_pref_search_engine).equals(setting)) {
            recyclerAdapter.setSettingsRecyclerItems(itemPresenter.getSearchEngineSelections());
        } else if (context.getString(R.string.settings_pref_lockscreen).equals(setting)) {
            recyclerAdapter.setSettingsRecyclerItems(itemPresenter.getUnlockSelections());
        }
        recyclerAdapter.setOnItemEventListener(itemEventListener);
        // recyclerView was found in onCreateView, which runs before onViewCreated calls this
        // method.
        recyclerView.setAdapter(recyclerAdapter);

        RecyclerView.ItemDecoration dividerItemDecoration =
                new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void initItemEventListener() {
        itemEventListener = new SettingsAdapter.OnItemEventListener() {
            @Override
            public void onClick(View view, SettingsItemModel recyclerItemModel) {
                // Without a host listener, a tap neither reports nor dismisses, and the dialog
                // stays open.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(recyclerItemModel);
                    dismiss();
                }
            }
        };
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(SettingsItemModel recyclerItemModel);
    }
}
