package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads SDK's banner view: there is no ad service here, so loadAd
 * answers the listener with onAdFailedToLoad and the view shows nothing and takes no room.
 */
public class AdView extends View
{
    private AdListener listener;

    public AdView(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(0, 0);
    }

    public void setAdSize(AdSize size) { }

    public void setAdUnitId(String unitId) { }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdRequest request)
    {
        // Answers at once inside loadAd; the real SDK answers later, asynchronously.
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public void resume() { }

    public void pause() { }

    public void destroy() { }
}
