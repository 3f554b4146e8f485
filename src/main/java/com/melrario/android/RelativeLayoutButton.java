/*
 * Turns an existing RelativeLayout from an activity's layout into one clickable, button-styled
 * view. The constructor takes over the layout's parameters, children, place in its parent and id,
 * so later lookups by that id find this view. The setters reach into the adopted children by id
 * and ignore ids that are missing or belong to the wrong view type.
 */
package com.melrario.android;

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


    public RelativeLayoutButton(Context context, int id) {
        super(context);
        // Works only after the activity's content view is set. If context is not an Activity or id
        // is not a RelativeLayout, the result is an empty layout attached to nothing.
        if (context instanceof Activity) {
            View v = ((Activity) context).findViewById(id);
            if (v instanceof RelativeLayout) {
                RelativeLayout layout = (RelativeLayout) v;
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                setLayoutParams(params);

                // look for the default background used by buttons in the theme
                Button bt = new Button(context); 
                // A throwaway Button supplies the theme's button background here and its text
                // colors below.
                setBackgroundDrawable(bt.getBackground());

                // move all children to the new parent
                while (layout.getChildCount() > 0) {
                    // Always taking child 0 until none remain moves the children over in their
                    // original order.
                    View vchild = layout.getChildAt(0);
                    layout.removeViewAt(0);
                    addView(vchild);
                    // change text to look like a button...
                    if (vchild instanceof TextView) {
                        ((TextView) vchild).setTextColor(bt.getTextColors());
                    }
                    
                    // Children stop taking clicks and focus, so touches reach this view as a
                    // single button.
                    vchild.setClickable(false);
                    vchild.setFocusable(false);
                    vchild.setFocusableInTouchMode(false);
                }
                
                layout.removeAllViews();

                // take button's place in parent
                setClickable(true);
                setFocusable(true);
                setFocusableInTouchMode(false);
                // Inserting at the old index keeps sibling order, and setId gives this view the
                // replaced layout's id.
                ViewGroup vp = (ViewGroup) layout.getParent();
                int index = vp.indexOfChild(layout);
                vp.removeView(layout); // remove relative layout...
                vp.addView(this, index); // put button instead
                setId(id);
            }
        }
    }
    
    public void setText(int id, CharSequence text) {
        // Searches only this view's own subtree; nothing happens if no TextView has the id.
        View v = findViewById(id);
        if ((v != null) && (v instanceof TextView)) {
            ((TextView) v).setText(text);
        }
    }
    
    public void setImageDrawable(int id, Drawable drawable) {
        // Uses the same lookup as setText, for ImageView children.
        View v = findViewById(id);
        if ((v != null) && (v instanceof ImageView)) {
            ((ImageView) v).setImageDrawable(drawable);
        }
    }
    
    public void setImageResource(int id, int image_resource_id) {
        View v = findViewById(id);
        if ((v != null) && (v instanceof ImageView)) {
            ((ImageView) v).setImageResource(image_resource_id);
        }
    }
}
