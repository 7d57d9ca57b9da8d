package com.mp3.lagu.lawas.malaysia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can cap its requested size at a fraction of a named ancestor's size, then make
 * one or both sides follow the drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView
{
    private final int parentId;             // id of parent to base required size on
    private final double widthRatio;        // multiplied by parents width
    private final double heightRatio;       // multiplied by parents height
    private final boolean keepWidthRatio;   // height follows the width at the drawable's aspect ratio
    private final boolean keepHeightRatio;  // width follows the height at the drawable's aspect ratio
    
    public AspectRatioImageView(final Context context, final AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attributeset, final int defStyleAttr)
    {
        super(context, attributeset, defStyleAttr);
        
        // get custom attributes
        final TypedArray a = context.obtainStyledAttributes(attributeset,
                                                            R.styleable.AspectRatioImageView,
                                                            defStyleAttr,
                                                            0);
        // Bit 0 keeps the width ratio and bit 1 keeps the height ratio, so 3 sets both and 0 sets
        // neither.
        final int iKeepAspectRatio = a.getInt(R.styleable.AspectRatioImageView_keepAspectRatio, 0);
        keepWidthRatio = (iKeepAspectRatio & 0x01) == 1;
        keepHeightRatio = (iKeepAspectRatio & 0x02) == 2;
        // With -1 no ancestor is looked up.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1.0, and the ancestor search is skipped unless at least one of
        // them differs from 1.0.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute is read before the TypedArray is recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int iWidthRequestSpec, final int iHeightRequestSpec)
    {
        final int iWidthRequestMode = MeasureSpec.getMode(iWidthRequestSpec);
        final int iHeightRequestMode = MeasureSpec.getMode(iHeightRequestSpec);
        final int iWidthRequested = MeasureSpec.getSize(iWidthRequestSpec);
        final int iHeightRequested = MeasureSpec.getSize(iHeightRequestSpec);

        final int iPaddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int iPaddingVertical = getPaddingTop() + getPaddingBottom();
        // Content size without padding. Padding is added back whenever an exact spec is built.
        // This goes negative if the padding is larger than the spec size.
        double dWidthRequested
                = iWidthRequested - iPaddingHorizontal;
        double dHeightRequested
                = iHeightRequested - iPaddingVertical;
        
        // default to looking for nearest ancestor with id of parentId
        // even though it might not be a direct parent and might not honour the request
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Walks up through every ancestor, not just the direct parent. The first matching id
            // ends the search, even if that view has no layout params. The root's parent is no View,
            // so the search ends there.
            View parent = getParent() instanceof View ? (View)getParent() : null;
            while (parent != null)
            {
                if (parent.getId() == parentId)
                {
                    // if parent's size is can be explicitly as height-width ratio in xml
                    // then multiplying its specified size by the ratio gives the size required
                    final ViewGroup.LayoutParams viewgrouplp = parent.getLayoutParams();
                    if (viewgrouplp != null)
                    {
                        // A fixed layout width takes priority over the measured width. For
                        // example, a 400 px ancestor with widthRatio 0.5 and 20 px of horizontal
                        // padding gives 180. match_parent and wrap_content are negative values, so
                        // the measured width is used instead, and that is 0 if the ancestor has
                        // not been measured yet.
                        final double dWidthSizedByParent = viewgrouplp.width > 0
                                                           ? (viewgrouplp.width * widthRatio) - iPaddingHorizontal
                                                           : parent.getMeasuredWidth() * widthRatio - iPaddingHorizontal;
                        final double dHeightSizedByParent = viewgrouplp.height > 0
                                                            ? (viewgrouplp.height * heightRatio) - iPaddingVertical
                                                            : parent.getMeasuredHeight() * heightRatio - iPaddingVertical;

                        // only want to reduce request - not increase. Also RelativeLayout children
                        // may have their requested height & width = -1 or -2 so don't use these.
                        dHeightRequested
                                = (dHeightSizedByParent > 0
                                   && dHeightRequested > dHeightSizedByParent)
                                        ? dHeightSizedByParent
                                        : dHeightRequested;
                        // As with the height above, the ancestor can only lower the request, and a
                        // result of 0 or less is ignored.
                        dWidthRequested
                                = (dWidthSizedByParent > 0
                                   && dWidthRequested > dWidthSizedByParent)
                                        ? dWidthSizedByParent
                                        : dWidthRequested;
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }

        // default dimensions
        double dWidthMeasured = dWidthRequested;
        double dHeightMeasured = dHeightRequested;
        
        // if there is an image try to get its dimensions
        final Drawable draw = getDrawable();
        // With no drawable, or with no keep flag set, the original specs go to super unchanged and
        // any limit taken from the ancestor has no effect.
        if (draw != null)
        {
            if (keepWidthRatio && keepHeightRatio)
            {
                final double dDrawableWidth = draw.getIntrinsicWidth();
                final double dDrawableHeight = draw.getIntrinsicHeight();
                
                if (dDrawableWidth > 0 && dDrawableHeight > 0)
                {
                    // find reduction ratio required to squeeze drawable to fit both width & height
                    double dDrawableResizeRatio = Math.min(Math.abs(dWidthRequested / dDrawableWidth),
                                                           Math.abs(dHeightRequested / dDrawableHeight));
                    // The smaller ratio is used so both sides fit. A 200x100 drawable in 300x300
                    // gives min(1.5, 3.0) = 1.5, which makes it 300x150.
                    dWidthMeasured = dDrawableWidth * dDrawableResizeRatio;
                    dHeightMeasured = dDrawableHeight * dDrawableResizeRatio;
                    
                    // Adding 0.5 rounds to the nearest pixel before truncation, and padding is
                    // added back. Both specs become EXACTLY whatever mode the parent gave.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dWidthMeasured + 0.5) + iPaddingHorizontal,
                                                                MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)(dHeightMeasured + 0.5) + iPaddingVertical,
                                                                MeasureSpec.EXACTLY));
                }
                else
                {
                    // A drawable with no intrinsic size reports -1, so no ratio can be taken from
                    // it.
                    super.onMeasure(iWidthRequestSpec, iHeightRequestSpec);
                }
            }
            else if (keepWidthRatio)
            {
                final double dDrawableIntrinsicWidth = draw.getIntrinsicWidth();
                if (dDrawableIntrinsicWidth > 0)
                {
                    // Height follows the content width. For example, 300 wide with a 200x100
                    // drawable gives 150. The width spec keeps its mode and takes the capped width.
                    dHeightMeasured
                            = dWidthRequested * draw.getIntrinsicHeight()
                                                / dDrawableIntrinsicWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)Math.round(dWidthRequested) + iPaddingHorizontal,
                                                                iWidthRequestMode),
                                    MeasureSpec.makeMeasureSpec((int)(dHeightMeasured + 0.5) + iPaddingVertical,
                                                                MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(iWidthRequestSpec, iHeightRequestSpec);
                }
            }
            else if (keepHeightRatio)
            {
                final double dDrawableIntrinsicHeight = draw.getIntrinsicHeight();
                if (dDrawableIntrinsicHeight > 0)
                {
                    // Width follows the content height. For example, 150 high with a 200x100
                    // drawable gives 300. The height spec keeps its mode and takes the capped height.
                    dWidthMeasured
                            = dHeightRequested * draw.getIntrinsicWidth()
                                                 / dDrawableIntrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dWidthMeasured + 0.5) + iPaddingHorizontal,
                                                                MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)Math.round(dHeightRequested) + iPaddingVertical,
                                                                iHeightRequestMode));
                }
                else
                {
                    super.onMeasure(iWidthRequestSpec, iHeightRequestSpec);
                }
            }
            else
            {
                super.onMeasure(iWidthRequestSpec, iHeightRequestSpec);
            }
        }
        else
        {
            super.onMeasure(iWidthRequestSpec, iHeightRequestSpec);
        }
    }
}
