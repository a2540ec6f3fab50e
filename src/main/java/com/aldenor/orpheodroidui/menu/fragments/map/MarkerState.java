/*
 * Image marker with four bitmaps (normal, focus, near, focus-near), chosen by the setState
 * methods. Choosing a state swaps the background and records that bitmap's pixel size. updateSize
 * then applies the last map scale when sizeAuto is set, or keeps the bitmap's native size
 * otherwise.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

public class MarkerState extends Marker {
    public int width;
    public int height;

    /**
     * Set from the image_size_auto property. It is false by default, so markers ignore the map
     * scale unless it is true.
     */
    public boolean sizeAuto;

    public Bitmap normal;
    public Bitmap focus;
    public Bitmap near;
    public Bitmap focusNear;

    public MarkerState(Context context) {
        super(context);
    }

    public void setImageNormal(Bitmap normal) {
        this.normal = normal;
    }

    public Bitmap getImageNormal() {
        return this.normal;
    }

    public void setImageFocus(Bitmap focus) {
        this.focus = focus;
    }

    public Bitmap getImageFocus() {
        return this.focus;
    }

    public void setImageNear(Bitmap near) {
        this.near = near;
    }

    public Bitmap getImageNear() {
        return this.near;
    }

    public void setImageFocusNear(Bitmap focusNear) {
        this.focusNear = focusNear;
    }

    public Bitmap getImageFocusNear() {
        return this.focusNear;
    }

    public void setSizeAuto(boolean sizeAuto) {
        this.sizeAuto = sizeAuto;
    }

    @Override
    public void updateSize(float scale) {
        super.updateSize(scale);

        ViewGroup.LayoutParams params = getLayoutParams();
        if(params != null) {
            if(!sizeAuto){
                //Si la valeur provient de la propriete "image_size_auto"
                // alors on retire l'echelle ajoutee à la taille du marker
                scale = 1.0f;
            }

            // For example, a 64x80 bitmap at scale 0.5 becomes 32x40 with sizeAuto and stays 64x80
            // without it; the int cast drops fractions.
            params.width = (int) (width * scale);
            params.height = (int) (height * scale);

            setLayoutParams(params);
            requestLayout();
        }
    }

    public void setStateNormal() {
        setBackgroundImage(this.normal);
    }

    public void setStateFocus() {
        setBackgroundImage(this.focus);
    }

    public void setStateNear() {
        setBackgroundImage(this.near);
    }

    public void setStateFocusNear() {
        setBackgroundImage(this.focusNear);
    }

    public void setStateAlreadyVisited(){
        if (normal == null){
            return;
        }

        // Draws a fully desaturated copy of the normal image. The recorded width and height are
        // not updated here, and without a normal image nothing changes.
        Bitmap bitmap = Bitmap.createBitmap(normal.getWidth(), normal.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        ColorMatrix matrix =  new ColorMatrix();
        matrix.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(normal, 0, 0, paint);
        this.setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    private void setBackgroundImage(Bitmap bitmap) {

        // A state whose image hasn't been loaded keeps the current background and size.
        if(bitmap == null){
            return;
        }

        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.setBackground(new BitmapDrawable(getResources(), bitmap));

        // Reapplies the last scale so the new bitmap's size takes effect at once.
        this.updateSize(this.scale);
    }
 }
