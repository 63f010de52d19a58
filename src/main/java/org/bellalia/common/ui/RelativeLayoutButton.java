/*
 * Turns an existing RelativeLayout from an Activity's layout into one clickable, button-styled
 * view. The constructor moves the old layout's children into this new layout, gives it a platform
 * button's background and text colors, and puts it in the old layout's place in the parent. The
 * setter methods then change a child's text or image by that child's id.
 */
package org.bellalia.common.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RelativeLayoutButton extends RelativeLayout {

    public RelativeLayoutButton(Context context, int idToReplace) {
        super(context);
        // If the context is not an Activity, or the id does not name a RelativeLayout, the
        // constructor returns early and this object stays an empty layout that is in no view
        // hierarchy.
        if (!(context instanceof Activity))
            return;
        Activity cont = (Activity) context;
        View replaced = cont.findViewById(idToReplace);
        if (!(replaced instanceof RelativeLayout))
            return;
        RelativeLayout replacedRelativeLayout = (RelativeLayout) replaced;

        this.setLayoutParams(replacedRelativeLayout.getLayoutParams());


        // This Button is never shown; it is created only to copy the platform button background
        // and text colors.
        Button tempButton = new Button(context);
        this.setBackgroundDrawable(tempButton.getBackground());


        // Children are always taken from index 0, because each removal shifts the rest down. Each
        // moved child is made non-clickable and non-focusable, so touches go to this container
        // instead.
        while (replacedRelativeLayout.getChildCount() > 0) {
            View v = replacedRelativeLayout.getChildAt(0);
            replacedRelativeLayout.removeViewAt(0);
            this.addView(v);

            if (v instanceof TextView) {
                TextView t = (TextView) v;
                t.setTextColor(tempButton.getTextColors());
            }
            v.setClickable(false);
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
        }
        replacedRelativeLayout.removeAllViews();
        this.setClickable(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(false);

        // The cast expects the replaced layout to be attached to a ViewGroup. Inserting at the old
        // index keeps sibling order.
        ViewGroup replacedRelativeLayoutParent = (ViewGroup) replacedRelativeLayout.getParent();
        int replacedRelativeLayoutIndex = replacedRelativeLayoutParent.indexOfChild(replacedRelativeLayout);
        replacedRelativeLayoutParent.removeView(replacedRelativeLayout);
        replacedRelativeLayoutParent.addView(this, replacedRelativeLayoutIndex);

        // Taking over the replaced id lets later findViewById(idToReplace) calls return this
        // button.
        this.setId(idToReplace);
    }

    /**
     * Does nothing when no descendant has that id or the view is not a TextView; the image setters
     * below follow the same rule for ImageView.
     */
    public void setText(int id, CharSequence text) {
        View findViewById = this.findViewById(id);
        if (findViewById != null && findViewById instanceof TextView) {
            ((TextView) findViewById).setText(text);
        }
    }


    public void setImageDrawable(int id, Drawable d) {
        View findViewById = this.findViewById(id);
        if (findViewById != null && findViewById instanceof ImageView) {
            ((ImageView) findViewById).setImageDrawable(d);
        }
    }

    public void setImageResource(int id, int resId) {
        View findViewById = this.findViewById(id);
        if (findViewById != null && findViewById instanceof ImageView) {
            ((ImageView) findViewById).setImageResource(resId);
        }
    }
}
