/*
 * Toggles one permission row's description: hidden text is shown with the collapse arrow, and
 * shown text is hidden with the spread arrow.
 */
package com.belmeto.base.permission;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmeto.lookntell.R;

class ExpandClickListener implements View.OnClickListener {
    final PermissionRequestActivity parent;
    final TextView desc;
    final ImageView spread;

    ExpandClickListener(PermissionRequestActivity parent, TextView desc, ImageView spread) {
        this.parent = parent;
        this.desc = desc;
        this.spread = spread;
    }

    @Override
    public void onClick(View v) {
        // Only GONE counts as hidden; any other visibility is treated as shown and is switched to
        // GONE.
        if(desc.getVisibility() == View.GONE) {
            spread.setImageResource(R.drawable.bt_dropdown_collapse);
            desc.setVisibility(View.VISIBLE);
        } else {
            spread.setImageResource(R.drawable.bt_dropdown_spread);
            desc.setVisibility(View.GONE);
        }
    }
}
