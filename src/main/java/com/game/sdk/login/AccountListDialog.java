/*
 * A dialog that lists the accounts stored in AccountStore. Tapping a row passes that account to
 * the listener and closes the dialog. A toggle button switches to remove mode, which shows a
 * delete icon on each row; tapping an icon removes that account from the store and reloads the
 * list. The dialog registers itself with LoginManager when opened and unregisters on every
 * dismiss.
 */
package com.game.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.game.sdk.app.UGApplicationWrapper;
import com.game.sdk.common.constants.Constants;
import com.game.sdk.common.log.Log;
import com.game.sdk.common.utils.ResourceUtils;
import com.game.sdk.ui.utils.HostSystemBars;

import java.util.List;

public class AccountListDialog extends Dialog
{
	private boolean removeMode = false;
	private AccountAdapter adapter;
	/**
	 * A snapshot of the store that the adapter indexes by position. It is replaced after each
	 * delete so that positions keep matching the rows.
	 */
	private List<AccountStore.Account> accounts;
	private AccountActionListener listener;
	private final Activity activity;

	private AccountListDialog(Activity activity, AccountActionListener listener) {
		super(activity, android.R.style.Theme_Dialog);
        this.activity = activity;
		accounts = AccountStore.getInstance().getAccounts();
		this.listener = listener;
    }

    /**
     * show() runs before registration, so the dialog is already visible when LoginManager learns
     * of it. The matching unregister happens in the dismiss listener.
     */
    public static AccountListDialog open(final Activity activity, final AccountActionListener listener)
    {

        AccountListDialog dialog = new AccountListDialog(activity, listener);
        dialog.show();
		LoginManager.getInstance().registerSurface(dialog);
		return dialog;
    }

    public interface AccountActionListener
    {
        void onAccountSelected(final AccountStore.Account account);
		
        void onAccountDeleted(final AccountStore.Account account);
    }

    public void closeDialog()
    {
		try
        {
			this.dismiss();
		}
		catch (Exception e)
        {
			Log.e("XSDK", "user list dialog dismiss failed.", e);
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        Window window = this.getWindow();
		
        if (window == null) {
			return;
		}
		   
		// This must come before setContentView, because a window feature can no longer be
		// requested once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        HostSystemBars.applyToWindow(this.getWindow(), activity);
		
        this.setCanceledOnTouchOutside(true);
		// Every close path (row tap, back key, touch outside) passes through here, so registration
		// is always undone.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
                    LoginManager.getInstance().unregisterLoginSurface(AccountListDialog.this);
				}
			});
		
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(ResourceUtils.getResourceID(activity, "R.layout.ug_user_list_dialog"), null);
        final Button removeButton = (Button)view.findViewById(ResourceUtils.getResourceID(activity, "R.id.ug_btn_remove"));
		removeButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
					try
                    {
						// Only the flag and the button image change here. The delete icons follow
						// in getView once the adapter is invalidated.
						if (removeMode)
                        {
							removeMode = false;
							removeButton.setBackgroundResource(ResourceUtils.getResourceID(activity, "R.drawable.ug_common_remove"));
						} else {
							removeMode = true;
							removeButton.setBackgroundResource(ResourceUtils.getResourceID(activity, "R.drawable.ug_common_remove_pressed"));
						}
						// Invalidating forces every visible row to be rebound, so that each delete
						// icon picks up the new removeMode.
						adapter.notifyDataSetInvalidated();
					}
					catch (Exception e)
                    {
						Log.e("XSDK", "user list toggle remove mode failed.", e);
					}
				}
			});
		ListView listView = (ListView)view.findViewById(ResourceUtils.getResourceID(activity, "R.id.ug_account_list"));
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// The list position indexes accounts directly, which works because the
					// adapter's rows come from that same list.
					AccountStore.Account account = accounts.get(position);
					
					if (listener != null) {
						listener.onAccountSelected(account);
					}
                    closeDialog();
                }
            });
        adapter = new AccountAdapter(activity);
        listView.setAdapter(adapter);
        setContentView(view);
    }

    /**
     * One listener serves every row. The row to delete is read from the position stored in the
     * icon's tag by getView.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            final int position = (Integer) view.getTag();

            final AccountStore.Account account = accounts.get(position);
            // Reloading from the store after the removal keeps getCount in step with the store.
            // Invalidating the adapter then redraws the shorter list.
            AccountStore.getInstance().removeAccount(account);
            accounts = AccountStore.getInstance().getAccounts();
            adapter.notifyDataSetInvalidated();
            if (listener != null) {
                // The listener hears about the deletion only after the store and the list have
                // been updated.
                listener.onAccountDeleted(account);
            }
        }
    };

    /**
     * Binds accounts, which getView always reads as the field's current list, so a delete that
     * swaps the list is seen on the next rebind.
     */
    class AccountAdapter extends BaseAdapter
    {
		private Context context;
		
        public AccountAdapter(final Context context) {
			this.context = context;
        }

		public int getCount() {
			return accounts.size();
		}

		public Object getItem(int position) {
			return accounts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups run
		 * only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) UGApplicationWrapper.getCurrApplication()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(ResourceUtils.getResourceID(context, "R.layout.ug_user_list_item"), null);

                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(ResourceUtils.getResourceID(context, "R.id.ug_account_name"));
                viewHolder.deleteView = (ImageView) convertView.findViewById(ResourceUtils.getResourceID(context, "R.id.ug_del_button"));
                viewHolder.typeIconView = (ImageView) convertView.findViewById(ResourceUtils.getResourceID(context, "R.id.ug_login_type_img"));
                viewHolder.lastTimeView = (TextView) convertView.findViewById(ResourceUtils.getResourceID(context, "R.id.ug_account_last_time"));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

			AccountStore.Account account = accounts.get(position);
			
            // Login type 2 shows the phone icon with a masked name. Types 4, 8 and 6 each get
            // their own icon. Any other type falls back to the generic user icon and shows the
            // plain name.
            int loginType = account.getLoginType();

            // 显示对应类型的图标
            if (loginType != Constants.LoginType.Phone)
            {
                switch (loginType)
                {
                    case Constants.LoginType.WeiXin:
                        viewHolder.typeIconView.setImageResource(ResourceUtils.getResourceID(context, "R.drawable.ug_login_wx"));
                        break;
                    case Constants.LoginType.QQ:
                        viewHolder.typeIconView.setImageResource(ResourceUtils.getResourceID(context, "R.drawable.ug_login_qq"));
                        break;
                    case Constants.LoginType.TapTap:
                        viewHolder.typeIconView.setImageResource(ResourceUtils.getResourceID(context, "R.drawable.ug_login_tap"));
                        break;
                    default:
                        viewHolder.typeIconView.setImageResource(ResourceUtils.getResourceID(context, "R.drawable.ug_login_user"));
                        break;
                }
                viewHolder.nameView.setText(account.getName());
            }
			else
            {
				viewHolder.typeIconView.setImageResource(ResourceUtils.getResourceID(context, "R.drawable.ug_common_iphone"));
				viewHolder.nameView.setText(AppUtils.maskPhone(account.getName()));
			}

            RelativeTimeFormatter.showLastLoginTime(viewHolder.lastTimeView, context, account.getLastLoginTime());
			// The tag is refreshed on every bind, because a recycled row may have held a different
			// position before.
			viewHolder.deleteView.setTag(position);
			viewHolder.deleteView.setOnClickListener(deleteClickListener);

			// INVISIBLE rather than GONE, so the row layout keeps its width whether or not the
			// icon is shown.
			if (removeMode) {
				viewHolder.deleteView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.deleteView.setVisibility(View.INVISIBLE);
			}
			
            return convertView;
        }

        class ViewHolder
        {
            public TextView nameView;
            public ImageView deleteView;
            public ImageView typeIconView;
            public TextView lastTimeView;
        }
    }
}
