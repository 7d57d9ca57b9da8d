// Stand-in for an ad network's banner view: a plain labelled strip that loads and shows no ads.
package ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdBanner extends TextView
{
    public AdBanner(final Context context)
    {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF212121);
        setBackgroundColor(0xFFE0E0E0);
        setMinHeight((int)(50 * context.getResources().getDisplayMetrics().density));
    }
}
