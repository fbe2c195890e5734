/*
 * Shows the upgrade screen with three purchase choices (no ads, pro, ultimate) and starts an
 * in-app purchase for the checked one. onCreate first records whether the v1 app reports a pro
 * license. It then disables choices that a current license already covers, shows store prices on
 * the remaining choices, and reveals discount notes for v1 pro owners. doUpgrade reads the same
 * ownsV1Pro flag, so the product id bought is the one whose price was shown.
 */
package com.cylenex.syncapp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import shared.core.util.ProductInfo;
import shared.core.util.AppLog;

import com.cylenex.onesyncv2.R;
import com.cylenex.util.MessageFormatter;

public class UpgradeActivity extends BaseActivity {

  /**
   * Content URI queried by hasV1ProLicense; only the license_status column of the first row is
   * read.
   */
  private static final Uri licenseStatusUri = Uri.parse("content://com.cylenex.onesync.license.status/license/1000");

  @Bind(R.id.message_upgrade_intro) TextView mMessageUpgradeIntro;
  @Bind(R.id.message_upgrade_noads) TextView mMessageUpgradeNoads;
  @Bind(R.id.message_upgrade_pro) TextView mMessageUpgradePro;
  @Bind(R.id.message_upgrade_ultimate) TextView mMessageUpgradeUltimate;
  @Bind(R.id.choice_noads) RadioButton mNoadsChoice;
  @Bind(R.id.choice_pro) RadioButton mProChoice;
  @Bind(R.id.choice_ultimate) RadioButton mUltimateChoice;

  /**
   * Set once in onCreate. When true, the pro and ultimate choices use the "_v1" product ids for
   * both their price labels and the purchase.
   */
  private boolean ownsV1Pro;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.upgrade);
    ButterKnife.bind(this);

    ownsV1Pro = hasV1ProLicense();

    mMessageUpgradeIntro.setText(
        MessageFormatter.from(this, R.string.message_upgrade_intro)
            .putName("app_name", getString(R.string.app_name))
            .format()
    );
    mMessageUpgradePro.setText(
        MessageFormatter.from(this, R.string.message_upgrade_pro)
            .putName("cloud_name", getString(R.string.cloud_name))
            .format()
    );
    mMessageUpgradeUltimate.setText(
        MessageFormatter.from(this, R.string.message_upgrade_ultimate)
            .putName("app_name_pro", getString(R.string.app_name_pro))
            .format()
    );

    // Either a no-ads or a pro license disables the no-ads choice, while only pro disables the pro
    // choice; the ultimate choice is never disabled here.
    if (LicenseChecker.hasNoAds(this) || LicenseChecker.hasPro((Context) this)) {
      mNoadsChoice.setEnabled(false);
      mMessageUpgradeNoads.setEnabled(false);
    }
    if (LicenseChecker.hasPro((Context) this)) {
      mProChoice.setEnabled(false);
      mMessageUpgradePro.setEnabled(false);
    }

    // Prices are shown only for choices still enabled. When the product lookup returns null, the
    // button keeps its existing label.
    ProductInfo iabProduct;
    if (mNoadsChoice.isEnabled()) {
      iabProduct = AdLoadListener.getProduct("noads");
      if (iabProduct != null) {
        String text = getString(R.string.label_upgrade_noads) + "    " + iabProduct.getPrice();
        mNoadsChoice.setText(text);
      }
    }
    if (mProChoice.isEnabled()) {
      iabProduct = AdLoadListener.getProduct(ownsV1Pro ? "pro_v1" : "pro");
      if (iabProduct != null) {
        String text = getString(R.string.label_upgrade_pro) + "    " + iabProduct.getPrice();
        mProChoice.setText(text);
      }
    }
    if (mUltimateChoice.isEnabled()) {
      iabProduct = AdLoadListener.getProduct(ownsV1Pro ? "ultimate_v1" : "ultimate");
      if (iabProduct != null) {
        String text = getString(R.string.label_upgrade_ultimate) + "    " + iabProduct.getPrice();
        mUltimateChoice.setText(text);
      }
    }

    // For a v1 pro owner this fills the discount message's price placeholder and makes the note
    // visible. For example, the pro choice shows the "pro_v1" price while the note under it shows
    // the regular "pro" price, and likewise for "ultimate". A note is left untouched when its
    // product is not found.
    if (ownsV1Pro) {
      iabProduct = AdLoadListener.getProduct("pro");
      if (iabProduct != null) {
        CharSequence msg = MessageFormatter.from(this, R.string.message_discount_for_v1_pro_users)
              .put("price", iabProduct.getPrice())
              .format();
        TextView tv = (TextView) findViewById(R.id.message_upgrade_pro_discount);
        tv.setText(msg);
        tv.setVisibility(View.VISIBLE);
      }
      iabProduct = AdLoadListener.getProduct("ultimate");
      if (iabProduct != null) {
        CharSequence msg = MessageFormatter.from(this, R.string.message_discount_for_v1_pro_users)
            .put("price", iabProduct.getPrice())
            .format();
        TextView tv = (TextView) findViewById(R.id.message_upgrade_ultimate_discount);
        tv.setText(msg);
        tv.setVisibility(View.VISIBLE);
      }
    }

  }

  /**
   * Lets a tap on a choice's message text check the matching radio button. A click from any other
   * view, or on a message whose choice is disabled, changes nothing.
   */
  public void doMessageClicked(View view) {
    RadioButton choice = null;
    switch (view.getId()) {
      case R.id.message_upgrade_noads:
        choice = mNoadsChoice;
        break;
      case R.id.message_upgrade_pro:
        choice = mProChoice;
        break;
      case R.id.message_upgrade_ultimate:
        choice = mUltimateChoice;
        break;
    }
    if (choice != null && choice.isEnabled()) {
      choice.setChecked(true);
    }
  }

  /**
   * Checks the choices from ultimate down to no ads and buys the first one found checked. With
   * nothing checked, no purchase starts.
   */
  public void doUpgrade(View view) {
    String productId = null;
    if (mUltimateChoice.isChecked()) {
      productId = ownsV1Pro ? "ultimate_v1" : "ultimate";
    } else if (mProChoice.isChecked()) {
      productId = ownsV1Pro ? "pro_v1" : "pro";
    } else if (mNoadsChoice.isChecked()) {
      productId = "noads";
    }
    if (productId != null) {
      AppLog.debug("Start in-app purchase flow for {}", productId);
      AdLoadListener.startPurchase(productId);
    }
  }

  // Asks the OneSync v1 license provider whether the user holds a pro license.
  private boolean hasV1ProLicense() {
    ContentResolver resolver = getContentResolver();
    Cursor cursor;
    // A SecurityException from the query is logged and answered as no license, so the screen still
    // opens.
    try {
      cursor = resolver.query(licenseStatusUri, new String[] { "license_status" }, null, null, null);
    } catch (SecurityException e) {
      AppLog.error("Cannot resolve {}", licenseStatusUri, e);
      return false;
    }
    // Returns true only when the first row's status equals "pro"; a null status compares false. A
    // null cursor, or a cursor with no rows, falls through to the unknown case below, which also
    // answers false.
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        String status = cursor.getString(0);
        // Closed here before returning because this branch returns early; the no-row path closes
        // the cursor further down.
        cursor.close();
        boolean owned = "pro".equals(status);
        if (owned) {
          AppLog.debug("User owns OneSync v1 pro license");
        } else {
          AppLog.debug("User does not own OneSync v1 pro license");
        }
        return owned;
      }
      cursor.close();
    } else {
      AppLog.error("Cannot resolve {}", licenseStatusUri);
    }
    AppLog.debug("We don't know if user owns OneSync v1 pro license");
    return false;
  }
}
