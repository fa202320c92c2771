/*
 * Frames every subclass screen inside a shared base layout, puts a centred logo in the action bar,
 * keeps a static reference to the screen in front, and turns push notifications into dialogs or
 * navigation. All setContentView overloads put the subclass layout into a frame that onCreate
 * looks up, so subclasses must call super.onCreate before setting their content. A notification
 * carried by the launch intent goes from onCreate through onNotificationReceived to
 * showAlertNotification. Its Go button runs a model refresh task and then opens the target screen.
 * An accessorize result comes back to onActivityResult. checkPurchased runs an action only once
 * store ownership of a mask is confirmed.
 */
package it.tgs.facesmash.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.billing.IabResult;
import it.tgs.facesmash.billing.Inventory;
import it.tgs.facesmash.billing.PurchaseManager;
import it.tgs.facesmash.billing.PurchaseUtil;
import it.tgs.facesmash.gcm.Notification;
import it.tgs.facesmash.gcm.NotificationListener;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.service.SetupModelsTask;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;
import it.tgs.library.util.ToastUtils;

public abstract class BaseActivity extends AppCompatActivity implements NotificationListener {

  /**
   * Marks the intent as a notification launch and attaches the notification; onCreate reads both
   * back through isFromNotification and getNotification, the latter with getSerializableExtra.
   */
  public static Intent newIntentFromNotification(Context context, Class activity, Notification notification ){
    return new Intent(context, activity).putExtra(START_FROM_NOTIFICATION, true)
            .putExtra(NOTIFICATION, notification);
  }
  private static final String START_FROM_NOTIFICATION = "START_FROM_NOTIFICATION";
  private static final String NOTIFICATION = "NOTIFICATION";
  /**
   * Frame inside activity_base that receives every subclass layout; null until onCreate has run.
   */
  private ViewGroup contentView;
  /**
   * Set in onCreate and onResume and cleared in onPause, so it holds the BaseActivity in front, or
   * null while none is resumed.
   */
  public static Activity currentActivity;
  /**
   * Starts false; setupAdView leaves the banner untouched while it stays false.
   */
  boolean admobEnabled = false;

  private OnActionBarClickListener onActionBarClickListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Goes to super directly, because this class's overloads add into contentView, which is still
    // null at this point.
    super.setContentView(R.layout.activity_base);
    contentView = (ViewGroup) findViewById(R.id.base_content_view);

    setupActionBarAppLogo();
    currentActivity = getThisActivity();

    // A notification in the launch intent is handled on every create.
    boolean isFromNotification = isFromNotification(getIntent());
    if (isFromNotification) {
      onNotificationReceived(getNotification(getIntent()));
    }
  }

  @Override
  public void onNotificationReceived(Notification notification) {
    showAlertNotification(notification);
  }
  protected void onBadgeReceived(Notification notification){}


  @Override
  public void setContentView(int layoutResID) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
    // Inflates with contentView as root and attaches the result, so each call appends to the frame
    // rather than replacing what is already there.
    inflater.inflate(layoutResID, contentView);
  }

  @Override
  public void setContentView(View view) {
    contentView.addView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params){
    contentView.addView(view, params);
  }

  @Override
  protected void onResume() {
    super.onResume();
    currentActivity = getThisActivity();
  }

  @Override
  protected void onPause() {
    super.onPause();
    currentActivity = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // This is the request code showAlertNotification uses to open AccessorizeMaskActivity. An
    // OUT_MASK_ID of 0 means no mask was produced, so nothing is opened.
    if (MaskDetailActivity.ACCESSORIZE_REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode){
      // A missing extra reads as 0 and is treated like no mask.
      long newMaskId = data.getLongExtra(AccessorizeMaskActivity.OUT_MASK_ID,0);
      if (newMaskId != 0) {
        startActivity(MaskDetailActivity.newIntent(this, newMaskId, true));
        // Also reports OK to whichever screen started this one for a result.
        setResult(Activity.RESULT_OK);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }




  /**
   * Runs onPurchased at once for a mask without purchase SKU, else once the store's purchased
   * inventory confirms it. A mask that is not bought opens its list, where the purchase flow is,
   * and this screen ends.
   */
  protected void checkPurchased(final Mask mask, final Runnable onPurchased) {
    if (StringUtils.isEmpty(mask.getPurchaseSKU())) {
      onPurchased.run();
      return;
    }
    // PurchaseManager.getInstance is called with this activity, and its isSetupDone state decides
    // below whether the manager is set up here and disposed of afterwards.
    final PurchaseManager purchaseManager = PurchaseManager.getInstance(this);
    // a manager already set up belongs to an open mask list, which disposes of it itself
    final boolean shared = purchaseManager.isSetupDone();
    final PurchaseManager.OnPMQueryPurchasedItemsListener answer = new PurchaseManager.OnPMQueryPurchasedItemsListener() {
      @Override
      public void onQueryPurchasedSuccess(IabResult result, Inventory inv) {
        decide(inv);
      }

      @Override
      public void onQueryPurchasedFailure(IabResult result, Inventory inv) {
        decide(null);
      }

      private void decide(Inventory purchased) {
        // Disposes only a manager that this call set up itself.
        if (!shared) purchaseManager.dispose();
        // The failure path passes a null inventory, so the outcome then rests on how isPurchased
        // treats a missing inventory.
        if (PurchaseUtil.isPurchased(BaseActivity.this, purchased, mask.getPurchaseSKU())) {
          onPurchased.run();
        } else {
          startActivity(MaskListActivity.newIntentFromCategoryId(BaseActivity.this, mask.getIdCategory()));
          finish();
        }
      }
    };
    // A ready manager is queried at once. Otherwise it is set up first, and a setup failure is
    // routed into the same failure path, so disposal and the fallback still happen.
    if (shared) {
      purchaseManager.queryPurchasedItems(answer);
    } else {
      purchaseManager.setup(new PurchaseManager.OnPMSetupFinishedListener() {
        @Override
        public void onIabSetupSuccess(IabResult result) {
          purchaseManager.queryPurchasedItems(answer);
        }

        @Override
        public void onIabSetupFailure(IabResult result) {
          answer.onQueryPurchasedFailure(result, null);
        }
      });
    }
  }

  protected boolean isFromNotification(Intent intent) {
    // Defaults to false for any intent without the extra.
    return intent.getBooleanExtra(START_FROM_NOTIFICATION, false);
  }

  public Notification getNotification(Intent intent) {
    return (Notification) intent.getSerializableExtra(NOTIFICATION);
  }

  public void setOnActionBarClickListener(OnActionBarClickListener onActionBarClickListener){
    this.onActionBarClickListener = onActionBarClickListener;
    // Attaches the click handler at once, so the custom action bar view must already exist, which
    // onCreate ensures.
    setupLogoClick();
  }

  public void setHomeAsUpIndicator(Drawable drawable){
    // These helpers call getSupportActionBar directly and so need a theme that provides an action
    // bar.
    getSupportActionBar().setHomeAsUpIndicator(drawable);
  }

  public void setHomeAsUpIndicator(int resId){
    getSupportActionBar().setHomeAsUpIndicator(resId);
  }

  public void setDisplayHomeAsUpEnabled(boolean show){
    getSupportActionBar().setDisplayHomeAsUpEnabled(show);
  }

  public void setupAdView(AdView mAdBanner) {
    // Nothing happens unless admobEnabled is true; the banner then becomes visible before the
    // request is sent.
    if (admobEnabled) {
      mAdBanner.setVisibility(View.VISIBLE);

      // The device id registered with addTestDevice receives test ads instead of live ones.
      AdRequest adRequest = new AdRequest.Builder()
              .addTestDevice("714C907121877EACEA771A3F1F84038C")
              .build();
      mAdBanner.loadAd(adRequest);
    }
  }

  /**
   * Returns this, but it is protected and overridable; currentActivity and the refresh toasts use
   * it.
   */
  protected Activity getThisActivity(){
    return this;
  }

  protected Activity thisActivity(){
    return this;
  }

  protected void returnToHomeActivity(){
    // Opens the parent activity declared for this one and finishes this screen.
    NavUtils.navigateUpFromSameTask(this);
  }

  /**
   * Act M opens mask detail. Act A opens accessorize with ACCESSORIZE_REQUEST_CODE, so its result
   * returns to onActivityResult. Act B is handed to onBadgeReceived with no dialog. A null or other
   * act gives a dialog with only Cancel.
   */
  void showAlertNotification(final Notification notification) {
    Log.d("BaseActivity", "notification:" + notification);
    Intent intent = null;
    // A request code of 0 makes refreshCategoriesAndModels use plain startActivity, because it
    // checks for a value above 0.
    int requestCode = 0;
    // Guards the switch, which would throw on a null enum.
    if (notification.getAct() != null) {
      switch (notification.getAct()) {
        case M: {
          intent = MaskDetailActivity.newIntent(this, notification.getModelId());
          break;
        }
        case A: {
          requestCode = MaskDetailActivity.ACCESSORIZE_REQUEST_CODE;
          intent = AccessorizeMaskActivity.newIntent(this, notification.getModelId(), notification.getAccessoryCatId());
          break;
        }
        case B: {
          onBadgeReceived(notification);
          return;
        }
      }
    }
    // Reached for M, A and any act not handled above; only M and A add a Go button.
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(notification.getAlert())
            .setNegativeButton(R.string.cancel, null);
    if (intent != null){
      final Intent finalIntent = intent;
      final int finalRequestCode = requestCode;
      builder.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          refreshCategoriesAndModels(finalIntent,finalRequestCode);
        }
      });
    }
    final AlertDialog.Builder finalBuilder = builder;
    // Shows the dialog on the UI thread, so this method can be called from any thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        finalBuilder.show();
      }
    });
  }

  void refreshCategoriesAndModels(final Intent intent, final int requestCode) {
    // Opens the target only after the model refresh finishes without a throwable; on failure a
    // toast is shown and the target is dropped.
    new SetupModelsTask(this) {
      @Override
      protected void onPostExecute(Throwable throwable) {
        Log.d("CategoryListFragment.refreshCategoriesAndMasks", "onPostExecute.throwable:" + throwable);
        super.onPostExecute(throwable);
        if (throwable == null) {
          ToastUtils.show(getThisActivity(), R.string.setup_model_task_success);
          // Accessorize targets carry ACCESSORIZE_REQUEST_CODE, so they are started for a result
          // that comes back to onActivityResult.
          if (requestCode > 0){
            startActivityForResult(intent,requestCode);
          } else {
            startActivity(intent);
          }
        } else {
          ToastUtils.show(getThisActivity(), R.string.service_fail);
        }
      }
    }
            .setPlsWaitDialog(new PlsWaitDialog(BaseActivity.this))
            .execute();
  }

  private void setupActionBarAppLogo() {
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(false);
      // Uses the full display width as the bar width, so the centring assumes the bar spans the
      // screen.
      final int actionBarWidth = getActionBarWidth();
      final View customView = getLayoutInflater().inflate(R.layout.actionbar, null, false);
      final View imageLogo = customView.findViewById(R.id.img_logo);
      actionBar.setCustomView(customView);
      actionBar.setDisplayShowCustomEnabled(true);

      // Keep the logo centred in the action bar until it has settled in place
      customView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          float x = customView.getX();
          int logoImageWidth = imageLogo.getWidth();
          // Integer maths. For example, a 1080 px display and a 300 px logo give 540 - 150 = 390.
          int logoPosition = actionBarWidth / 2 - logoImageWidth / 2;
          // setX alone does not relayout, so requestLayout triggers another call; once x matches,
          // the listener removes itself and stops adjusting.
          if (x != logoPosition) {
            customView.setX(logoPosition);
            customView.requestLayout();
          } else {
            customView.removeOnLayoutChangeListener(this);
          }
        }
      });
    }
  }

  private void setupLogoClick() {
    if (onActionBarClickListener != null) {
      // Looked up across the whole activity; if no view with this id exists, no handler is
      // attached.
      final View container = findViewById(R.id.actionbar_container);
      if (container != null) {
        container.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onActionBarClickListener.onLogoClick(v);
          }
        });
      }
    }
  }

  private int getActionBarWidth() {
    Display display = getWindowManager().getDefaultDisplay();
    Point point = new Point();
    // Fills point with the display size in pixels; x is the width.
    display.getSize(point);
    return point.x;
  }

  /**
   * Implemented by screens that want a callback when the action bar container is tapped.
   */
  public interface OnActionBarClickListener {
    void onLogoClick(View view);
  }
}
