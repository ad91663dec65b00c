package epsilon.mobile.daurul.customed;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class HeliWorldTextView extends TextView {
    /**
     * Shared by every instance, so the font asset is loaded at most once per process rather than
     * once per widget.
     */
    private static Typeface mTypeface;

    public HeliWorldTextView(Context context) {
        this(context, null);
    }

    public HeliWorldTextView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public HeliWorldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Skipped in the layout editor so the preview renders without loading the asset.
        if (!isInEditMode()) {
            checkThenSetTypeFace(context);
        }
    }

    /** We call "checkThenSetTypeFace" inside the CTOR so the setTypeface may be performed only once
     * when the widget is created.
     */
    private void checkThenSetTypeFace(Context c) {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(c.getAssets(), "HelveticaWorld.ttf");
        }
        setTypeface(mTypeface);
    }
}
