/*
 * Tints an ImageView's content through a color filter, taking the color state list either from the
 * first TintableImageView styleable attribute or from setTint. Whenever the drawable state
 * changes, the color for the new state is picked from a stateful list and applied again, so
 * pressed or selected states recolor the image.
 */
package net.mivorio.dev24266.app223441;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    /**
     * SRC_IN is used until setTint supplies another mode. It keeps the drawable's alpha and
     * replaces its color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
        
    }


    private void applyTint()
    {
        if (tintList != null)
        {
            // A default of 0 applies a fully transparent color when no state in the list matches.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if (context != null)
        {            
            final TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs,
                                                                            R.styleable.TintableImageView, defStyleAttr, 0);
            try
            {
                // A resource reference is resolved through AppCompatResources so that
                // color-state-list XML loads. Otherwise the attribute is read as an inline color
                // or list.
                int tintResource = ta.getResourceId(0, 0);
                if (tintResource != 0)
                {
                    tintList = AppCompatResources.getColorStateList(context, tintResource);
                }
                else
                {
                    tintList = ta.getColorStateList(0);
                }

                // The array is recycled before applyTint, since the tint values are already copied
                // into tintList.
                ta.recycle();

                applyTint();
            }
            catch (Resources.NotFoundException e)
            {
                // missing tint resource: leave the image untinted
                ta.recycle();
            }
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode)
    {
        this.tintList = tintList;
        this.tintMode = mode;

        // Passing null clears the filter, but the new mode is still stored for later applyTint
        // calls.
        if (tintList != null)
        {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, mode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // A non-stateful list has a single color that was already applied, so only stateful lists
        // are reapplied here.
        if (tintList != null && tintList.isStateful())
        {
            applyTint();
        }
    }


}
