/*
 * Shows a themed modal message box with a title, a message and OK and Cancel buttons, built from
 * the popup layout. Callers set options through hideCancelButton, setOKText and setCancelText,
 * then call show(title, message, listener). That show first runs the dialog's own show, which on
 * first use triggers onCreate, so the views are found and themed before the title and message are
 * filled in. Theme colours come from ThemeManager properties and fall back to layout or resource
 * defaults when a property is null. Each button dismisses the dialog and then reports to the
 * listener.
 */
package com.aldenor.orpheodroidui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidutils.Color;

/**
 * This class still an helper class to display orpheodroid popup on an activity
 * Check $orpheodroidContext/layout/popup.xml file
 */
public class Popup extends Dialog {

    protected DataFilesPersistence dataPersistence;

    /**
     * Found in onCreate, so these stay null until the first show has created the dialog.
     */
    protected TextView title;
    protected ImageView image;
    protected TextView message;
    protected TextView cancel;
    protected TextView ok;

    // Layout
    protected LinearLayout layoutContent;
    protected LinearLayout titleLine;
    protected LinearLayout buttonsHorizontalLine;
    protected LinearLayout buttonsVerticalLine;


    /**
     * Read only in onCreate, so these options must be set before the first show; changing them
     * later does not alter views that were already set up.
     */
    private boolean hideCancel = false;
    private String cancelText = null;
    private String okText = null;


    public Popup(Context context) {
        super(context);
    }

    public void hideCancelButton(){
        hideCancel = true;
    }

    public void setOKText(String text){
        okText = text;
    }

    public void setCancelText(String text){
       cancelText = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataPersistence = new DataFilesPersistence(getContext());

        // The window is stretched to full height and given a transparent background, so only the
        // layout's own views are painted.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);


        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Must come before setContentView, because the platform rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The back key may close the dialog but touches outside do not; a back-key cancel goes
        // through no click listener, so listener.onCancel is not called then.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.popup);

        layoutContent = (LinearLayout) findViewById(R.id.popup_layout_content);
        title = (TextView) findViewById(R.id.popup_title);
        message = (TextView) findViewById(R.id.popup_message);
        cancel = (TextView) findViewById(R.id.popup_cancel);
        ok = (TextView) findViewById(R.id.popup_ok);
        image = (ImageView) findViewById(R.id.popup_image);
        titleLine = (LinearLayout) findViewById(R.id.popup_title_line);
        buttonsHorizontalLine = (LinearLayout) findViewById(R.id.popup_buttons_horizontal_line);
        buttonsVerticalLine = (LinearLayout) findViewById(R.id.popup_buttons_vertical_line);

        //Theming
        if(ThemeManager.getInstance().getProperty("theme_popup_bg_color") != null){
            layoutContent.setBackgroundColor((int)ThemeManager.getInstance().getProperty("theme_popup_bg_color"));
        }

        // The default button colour comes from resources and a non-null theme property replaces
        // it; the pressed, focused and selected states use a colour computed from it by
        // Color.alterColor with factor 0.8.
        Integer buttonsColor = getContext().getResources().getColor(R.color.popup_bg_color);
        if(ThemeManager.getInstance().getProperty("theme_popup_buttons_color") != null){
            buttonsColor = ThemeManager.getInstance().getProperty("theme_popup_buttons_color");
        }
        Integer buttonPressedColor = Color.alterColor(buttonsColor, 0.8f);
        // States are matched in the order they were added, and the empty state set matches
        // anything, so it must stay last as the fallback. Each button gets its own drawable
        // because a drawable follows the state of the view it is drawn for.
        StateListDrawable stateListDrawableOK = new StateListDrawable();
        stateListDrawableOK.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(buttonPressedColor));
        stateListDrawableOK.addState(new int[]{android.R.attr.state_focused},new ColorDrawable(buttonPressedColor));
        stateListDrawableOK.addState(new int[]{android.R.attr.state_selected},new ColorDrawable(buttonPressedColor));
        stateListDrawableOK.addState(new int[]{},new ColorDrawable(buttonsColor));
        ok.setBackgroundDrawable(stateListDrawableOK);
        StateListDrawable stateListDrawableCancel = new StateListDrawable();
        stateListDrawableCancel.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(buttonPressedColor));
        stateListDrawableCancel.addState(new int[]{android.R.attr.state_focused},new ColorDrawable(buttonPressedColor));
        stateListDrawableCancel.addState(new int[]{android.R.attr.state_selected},new ColorDrawable(buttonPressedColor));
        stateListDrawableCancel.addState(new int[]{},new ColorDrawable(buttonsColor));
        cancel.setBackgroundDrawable(stateListDrawableCancel);

        // The theme text colour is also applied to the three separator lines so they match the
        // text; with no such property, the layout's own colours stay.
        Integer textColor = ThemeManager.getInstance().getProperty("theme_popup_text_color");
        if(textColor != null){
            ok.setTextColor(textColor);
            cancel.setTextColor(textColor);
            message.setTextColor(textColor);

            title.setTextColor(textColor);
            titleLine.setBackgroundColor(textColor);
            buttonsHorizontalLine.setBackgroundColor(textColor);
            buttonsVerticalLine.setBackgroundColor(textColor);
        }

        // Hiding Cancel also hides the vertical separator between the two buttons.
        if(hideCancel){
            cancel.setVisibility(View.GONE);
            buttonsVerticalLine.setVisibility(View.GONE);
        }

        if(cancelText != null){
            cancel.setText(cancelText);
        }

        if(okText != null){
            ok.setText(okText);
        }

        // The image view is hidden here and nothing in this class shows it again.
        image.setVisibility(View.GONE);

    }

    /**
     * Calls super.show first because that creates the dialog and runs onCreate, which the later
     * steps need to reach title and message. An exception from showing is only printed, and the
     * method carries on. The click listeners are set again on each call, so the listener passed
     * last is the one used.
     */
    public void show(final String t, String msg, final IPopupButtonListener listener){
        try{
            super.show();
        }catch (Exception e){e.printStackTrace();}

        // A null title hides both the title and the line under it; a non-null one shows them again
        // if an earlier call hid them.
        if(t!=null) {
            title.setText(t);
            title.setVisibility(View.VISIBLE);
            titleLine.setVisibility(View.VISIBLE);
        }
        else{   // Title is null
            title.setVisibility(View.GONE);
            titleLine.setVisibility(View.GONE);
        }

        message.setText(msg);

        // The popup is dismissed before the listener runs; with a null listener a click only
        // closes it.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("DEBUG", "ok.setOnClickListener");
                dismiss();
                if (listener != null){
                    listener.onOk();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("DEBUG", "cancel.setOnClickListener");
                dismiss();
                if (listener != null){
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Button click listener
     */
    public interface IPopupButtonListener {
        /**
         * Called after the popup has been dismissed by a tap on OK.
         */
        void onOk();
        /**
         * Called after a tap on Cancel, not when the dialog is closed with the back key.
         */
        void onCancel();

    }
}
