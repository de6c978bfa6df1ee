/*
 * Offers two ways to recover a password plus a close row, and forwards each tap to
 * IFindPasswordSelectFlowCallback. The view is inflated from named resources. Each row is made
 * clickable and given a listener that calls onFindByPhone, onFindByOther or onClose. While no
 * callback is set, taps do nothing.
 */
package com.game.sdk.ui.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.login.BasePageFragment;

public class FindPasswordSelectFragment extends BasePageFragment
{
    /**
     * May be set before or after the view exists. The listeners read it at tap time, so a later
     * assignment still takes effect.
     */
    private IFindPasswordSelectFlowCallback callback;

    public FindPasswordSelectFragment()
    {}

    public void setCallback(IFindPasswordSelectFlowCallback cb)
    {
        callback = cb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle bundle)
    {
        int layoutId = ResourceUtils.getResourceID(hostActivity, "R.layout.ug_find_pwd_select_view");
        View v = inflater.inflate(layoutId, container, false);

        View phoneV = ResourceUtils.findViewByName(v, "R.id.ug_find_by_phone");
        phoneV.setClickable(true);

        View otherV = ResourceUtils.findViewByName(v, "R.id.ug_find_by_other");
        otherV.setClickable(true);

        View closeV = ResourceUtils.findViewByName(v, "R.id.ug_btn_close");
        closeV.setClickable(true);

        // Each listener checks callback at tap time and makes one call, so the three rows behave
        // the same apart from which method they reach.
        phoneV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (callback != null)
                {
                    callback.onFindByPhone();
                }
            }
        });

        otherV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (callback != null)
                {
                    callback.onFindByOther();
                }
            }
        });

        closeV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (callback != null)
                {
                    callback.onClose();
                }
            }
        });

        return v;
    }

    /**
     * One method per row of the layout. None carries data, so the host decides which screen comes
     * next.
     */
    public interface IFindPasswordSelectFlowCallback
    {
        void onFindByPhone();
        void onFindByOther();
        void onClose();
    }
}
