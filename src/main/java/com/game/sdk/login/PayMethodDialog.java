/*
 * Shows a title-less, transparent dialog listing payment options and reports the tapped option to
 * a listener before closing. show is the entry point: it stores the list and listener on a new
 * instance. onCreateView then inflates the layout, binds PayMethodAdapter over that same list and
 * wires the click handler. Rows, clicks and the adapter all index the one payMethods list, so a
 * tapped row's position is its index in the list the caller passed.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.game.sdk.app.UGApplicationWrapper;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

import java.util.ArrayList;
import java.util.List;

/**支付方式选择窗口Fragment
 *
 */

public class PayMethodDialog extends DialogFragment {

    /**
     * Shared by the click handler and the adapter; it is never null once show has run, and null in
     * an instance the system rebuilds.
     */
    private List<PayMethod> payMethods;
    private PayMethodListener listener;

    public interface PayMethodListener {
        void onPayMethodSelected(PayMethod payMethod);
    }



    /**
     * Any exception from dismiss is logged rather than thrown back into the click handler.
     */
    private void dismissDialog() {
        try {
            dismiss();
        } catch (Exception e) {
            Log.e("XSDK", "pay list dialog dismiss failed.", e);
        }
    }
    public static void show(Activity activity,List<PayMethod> payMethods, PayMethodListener listener) {
        PayMethodDialog dialog = new PayMethodDialog();
        // A null list becomes an empty one, so getCount returns 0 and the dialog shows no rows
        // instead of failing.
        dialog.payMethods = payMethods != null ? payMethods : new ArrayList<PayMethod>();
        dialog.listener = listener;
        dialog.show(activity.getFragmentManager(), "PayListDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system after its activity was recreated, it has neither list nor
        // listener, so it closes without showing and the method is picked again from the pay page.
        if (payMethods == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (payMethods == null) {
            return null;
        }
        Window window = getDialog()
                .getWindow();
        // With no window there is nothing to style, and returning null leaves the dialog without a
        // content view.
        if (window == null) {
            return null;
        }
        HostSystemBars.applyToWindow(window, getActivity());
        // Android requires requestWindowFeature to be called before content is added, so this call
        // comes ahead of the inflate below.
        getDialog()
                .requestWindowFeature(Window.FEATURE_NO_TITLE);//设置window无title
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View dialogView = inflater.inflate(ResourceUtils.getResourceID(getActivity(),
                "R.layout.ug_pay_methods_dialog"), container);

        ListView payMethodsLv = (ListView) dialogView.findViewById(ResourceUtils.getResourceID(getActivity(), "R.id.ug_pay_list"));
        payMethodsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into payMethods because the adapter is backed by the
                // same list.
                PayMethod payMethod = payMethods.get(position);
                if (listener != null) {
                    listener.onPayMethodSelected(payMethod);
                }
                // The listener runs first and the dialog then closes, and it closes even when no
                // listener was given.
                dismissDialog();
            }
        });
        payMethodsLv.setAdapter(new PayMethodAdapter(getActivity()));
        return dialogView;
    }

    class PayMethodAdapter extends BaseAdapter {
        private final Context context;
        public PayMethodAdapter(Context ctx) {
            this.context = ctx;
        }
        @Override
        public int getCount() {
            return payMethods.size();
        }

        @Override
        public Object getItem(int position) {
            return payMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, since the list carries no ids of its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PayMethodHolder holder = null;
            // A new row is inflated only when no recycled view is offered; the holder saved in its
            // tag spares findViewById calls when the row is reused.
            if (convertView == null) {
                // Rows are inflated through the application's inflater with no parent, so the row
                // is not attached here and the ListView adds it itself.
                LayoutInflater inflater = (LayoutInflater) UGApplicationWrapper.getCurrApplication()
                        .getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(ResourceUtils.getResourceID(context,
                        "R.layout.ug_pay_method_item"), null);
                holder = new PayMethodHolder();
                holder.nameView = (TextView) convertView.findViewById(ResourceUtils.getResourceID(context,
                        "R.id.ug_pay_method_name"));
                holder.iconView = (ImageView) convertView.findViewById(ResourceUtils
                        .getResourceID(context, "R.id.ug_pay_icon"));
                convertView.setTag(holder);
            } else {
                holder = (PayMethodHolder) convertView.getTag();
            }
            PayMethod payMethod = payMethods.get(position);
            holder.nameView.setText(payMethod.getName());
            // The icon resource name is built from the method key, so a method of qrcode looks
            // up R.drawable.ug_icon_qrcode.
            holder.iconView.setImageResource(ResourceUtils.
                    getResourceID(context, "R.drawable.ug_icon_"+payMethod.getMethod()));
            return convertView;
        }

        class PayMethodHolder {
            public TextView nameView;
            public ImageView iconView;
        }
    }


}
