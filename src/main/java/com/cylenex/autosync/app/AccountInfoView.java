/*
 * A card that shows the signed-in cloud account's name, email and storage figures. Both
 * constructors call initView, which inflates the layout into the card, binds the text-view fields
 * and fills the caption with the cloud name. showAccountInfo can be called only after
 * construction, because the fields are null until binding. Each call reads the account from
 * CloudAccount.RemoteClientFactory.getAccount() and rewrites every figure.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SizeFormatter;
import com.cylenex.sync.remote.CloudAccount;
import com.cylenex.util.MessageBuilder;

public class AccountInfoView extends CardView {

    @BindView(R.id.accountInfoCaption)
    TextView mViewAccountInfoCaption;
    @BindView(R.id.accountName)
    TextView mViewAccountName;
    @BindView(R.id.accountEmail)
    TextView mViewAccountEmail;
    @BindView(R.id.accountQuota)
    TextView mViewAccountQuota;
    @BindView(R.id.accountFreeLabel)
    TextView mViewAccountFreeLabel;
    @BindView(R.id.accountFree)
    TextView mViewAccountFree;
    @BindView(R.id.accountUsed)
    TextView mViewAccountUsed;

    public AccountInfoView(Context context) {
        super(context);
        initView(context);
    }

    public AccountInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Turns off the extra inner padding CardView can add to keep content clear of its rounded
        // corners.
        setPreventCornerOverlap(false);

        // inflate attaches the layout to this card and returns the card, and ButterKnife binds the
        // fields from it; the caption line below needs this to run first.
        ButterKnife.bind(this, inflate(context, R.layout.account_info_view, this));
        mViewAccountInfoCaption.setText(MessageBuilder.create(this, R.string.label_dropbox_account)
                .put("cloud_name", context.getString(R.string.cloud_name))
                .build());
    }

    void showAccountInfo() {
        CloudAccount account = CloudAccount.RemoteClientFactory.getAccount();
        mViewAccountEmail.setText(account.getEmail());
        mViewAccountName.setText(account.getName());
        // A zero or negative quota is shown as unlimited, which also keeps the percentage
        // divisions in the else branch from dividing by zero.
        if (account.getQuota() <= 0) {
            mViewAccountQuota.setText(R.string.label_storage_unlimited);
            mViewAccountUsed.setText(SizeFormatter.format(account.getUsed()));
            // Clears the free figure and hides it with its label, since there is no quota to
            // subtract from.
            mViewAccountFree.setText(null);
            mViewAccountFree.setVisibility(GONE);
            mViewAccountFreeLabel.setVisibility(GONE);
        } else {
            mViewAccountQuota.setText(SizeFormatter.format(account.getQuota()));
            // The percentage uses integer division and is truncated: 333 used of 1000 gives
            // "(33%)".
            mViewAccountUsed.setText(SizeFormatter.format(account.getUsed()) + " (" + (account.getUsed() * 100 / account.getQuota()) + "%)");
            // The free percentage is 100 minus the truncated used percentage, so the two always
            // add up to 100: 333 of 1000 shows 33% used and 67% free.
            mViewAccountFree.setText(SizeFormatter.format(account.getQuota() - account.getUsed()) + " (" + (100 - account.getUsed() * 100 / account.getQuota()) + "%)");
            // These are set visible again because an earlier call may have hidden them.
            mViewAccountFree.setVisibility(VISIBLE);
            mViewAccountFreeLabel.setVisibility(VISIBLE);
        }
    }
}
