/*
 * Holds the icon, title and sponsored label views of one search row, looked up once per inflated
 * layout so LinearAppAdapter binds without repeated findViewById.
 */
package com.veldaren.rocketl.allapps;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaren.rocketl.R;

class SearchAppsViewHolder extends RecyclerView.ViewHolder {
    ImageView iv;
    TextView tv;
    TextView adTv;

    SearchAppsViewHolder(View v) {
        super(v);
        iv = v.findViewById(R.id.search_app_iv);
        tv = v.findViewById(R.id.search_app_tv);
        adTv = v.findViewById(R.id.search_app_ad_tv);
    }
}
