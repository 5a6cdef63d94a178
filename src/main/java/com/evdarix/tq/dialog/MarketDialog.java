/*
 * Shows a full-screen store dialog with three product lists (home change and storage, gold, gems),
 * scales their margins and heights to the screen height, and starts purchases through
 * BillingService when a row's buy button is pressed. Billing results reach MarketPurchaseObserver,
 * which is registered in onStart and unregistered in onStop and turns failure codes into an error
 * dialog posted through showDialog. setupProducts must fill the product arrays before the adapters
 * are built, because the adapters keep those arrays and getView compares against them. onStop
 * releases the bitmaps and buttons that the constructor created.
 */
package com.evdarix.tq.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.billing.BillingConsts.PurchaseState;
import com.evdarix.tq.billing.BillingConsts.ResponseCode;
import com.evdarix.tq.billing.BillingService;
import com.evdarix.tq.billing.BillingService.RequestPurchase;
import com.evdarix.tq.billing.PurchaseObserver;
import com.evdarix.tq.billing.ResponseHandler;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Recycler;

import java.util.Locale;

public class MarketDialog extends Dialog {
	
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    private static final String TAG = "MarketDialog";
	
    private Context m_context;
	private BillingService m_billingService;
	private MarketPurchaseObserver m_purchaseObserver;
	private ButtonView m_closeButton;
	private ButtonView m_helpButton;
	private Bitmap m_buyButtonBitmap;
	
	/**
	 * The context must be a GameActivity, because the observer is built with a cast to it; any
	 * other context throws ClassCastException.
	 */
	public MarketDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		m_context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View marketLayout = inflater.inflate(R.layout.market_layout, null);
		setContentView(marketLayout);
		
		// Must run before the adapters below are created, since they capture these arrays.
		setupProducts(context.getResources());
		
		Bitmap marketBackground = ResourceManager.GetInstance().Load16BitImage(R.drawable.market_background); 
		int backgroundHeight = 0;
		// When the background image fails to load, a solid color is used and the height falls back
		// to the same density-scaled reference used below.
		if (marketBackground == null) {
			marketLayout.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
			
			backgroundHeight = (int) (800 * ResourceManager.GetInstance().GetDensityScaleFactor());
		} else {
			BitmapDrawable backgroundImage = new BitmapDrawable(marketBackground);
			backgroundImage.setTargetDensity(context.getResources().getDisplayMetrics());
			marketLayout.setBackgroundDrawable(backgroundImage);
			
			backgroundHeight = marketBackground.getHeight();
		}
		// Reference height the layout was designed for, e.g. 800 × 1.5 = 1200 px at a density
		// factor of 1.5; yScaleFactor is the real screen height divided by this.
		int orgHeight = (int) (800 * ResourceManager.GetInstance().GetDensityScaleFactor());
		
		m_closeButton = (ButtonView) findViewById(R.id.closeButton);
		m_closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		m_helpButton = (ButtonView) findViewById(R.id.marketQuestionButton);
		m_helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpDialog.ShowHelpDialog(13);
			}
		});
		
		// Layout margins are scaled against the reference height, not the loaded bitmap height.
		double yScaleFactor = (double)GameActivity.m_height / (double)orgHeight;
		
		//close button.
		RelativeLayout.LayoutParams lp = (LayoutParams) m_closeButton.getLayoutParams();
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. a
		// margin of 21 × 0.6 = 12.6 becomes 13.1 and then 13, where plain truncation would give
		// 12.
		lp.topMargin = (int) (0.5 + (lp.topMargin * yScaleFactor));
		m_closeButton.setLayoutParams(lp);
		

		//Market title.
		TQTextView marketTitle = (TQTextView) findViewById(R.id.marketTitle);
		lp = (LayoutParams) marketTitle.getLayoutParams();
		lp.topMargin = (int) (0.5 + (lp.topMargin * yScaleFactor));
		marketTitle.setLayoutParams(lp);
		
		
		ResourceManager resourceManager = ResourceManager.GetInstance();
		Bitmap changeHomeBitmap = resourceManager.LoadImage(R.drawable.change_home_icon_market);
		Bitmap goldBitmap = resourceManager.LoadImage(R.drawable.gold_icon_market);
		Bitmap gemBitmap = resourceManager.LoadImage(R.drawable.gem_icon_market);
		Bitmap addStorageBitmap = resourceManager.LoadImage(R.drawable.add_storage_icon_market);
		
		
		ListView changeHomeAndAddStorageList = (ListView) findViewById(R.id.changeHomeAndAddStorageList);
		// Only this list is disabled; the gold and gems lists stay enabled.
		changeHomeAndAddStorageList.setEnabled(false);
		// The application context passed here is not stored by ProductListAdapter; rows are built
		// with the dialog's m_context instead.
		ProductListAdapter changeHomeAndAddStorageListAdapter = new ProductListAdapter(context.getApplicationContext(), m_changeHomeAndAddStorageProducts, changeHomeBitmap);
		// Only this adapter gets a second icon, which getView draws for the add-storage product;
		// the gold and gems adapters always draw their single icon.
		changeHomeAndAddStorageListAdapter.SetSecondIconBitmap(addStorageBitmap);
		changeHomeAndAddStorageList.setAdapter(changeHomeAndAddStorageListAdapter);
		
		
		
		ListView goldItemsList = (ListView) findViewById(R.id.goldItemsList);
		ProductListAdapter goldListAdapter = new ProductListAdapter(context.getApplicationContext(), m_goldProducts, goldBitmap);
		goldItemsList.setAdapter(goldListAdapter);
		
		ListView gemsItemsList = (ListView) findViewById(R.id.gemsItemsList);
		ProductListAdapter gemsListAdapter = new ProductListAdapter(context.getApplicationContext(), m_gemsProducts, gemBitmap);
		gemsItemsList.setAdapter(gemsListAdapter);
		
		
		
		LayoutParams lp2 = (LayoutParams) goldItemsList.getLayoutParams();
		lp2.topMargin = (int) (0.5 + (lp2.topMargin * yScaleFactor)); 
		// Heights are scaled like the margins so each list keeps its share of the screen at any
		// resolution.
		lp2.height = (int) (0.5 + (lp2.height * yScaleFactor));
		goldItemsList.setLayoutParams(lp2);
		
		LayoutParams lp3 = (LayoutParams) gemsItemsList.getLayoutParams();
		lp3.topMargin = (int) (0.5 + (lp3.topMargin * yScaleFactor));
		lp3.height = (int) (0.5 + (lp3.height * yScaleFactor));
		gemsItemsList.setLayoutParams(lp3);
		
		LayoutParams lp4 = (LayoutParams) changeHomeAndAddStorageList.getLayoutParams();
		lp4.topMargin = (int) (0.5 + (lp4.topMargin * yScaleFactor));
		lp4.height = (int) (0.5 + (lp4.height * yScaleFactor));
		changeHomeAndAddStorageList.setLayoutParams(lp4);
		
		
		// Every row's buy button is built from this one shared bitmap, which onStop recycles.
		m_buyButtonBitmap = resourceManager.LoadImage(R.drawable.market_buy_btn);
		
		Handler handler = new Handler();
        // The handler belongs to the thread running the constructor and is passed to the
        // observer's base class.
        m_purchaseObserver = new MarketPurchaseObserver((GameActivity)context, handler);
		
		m_billingService = new BillingService();
        m_billingService.setContext(context);
	}
	
	@Override
	protected void onStart() {
        super.onStart();
        // Registration here is paired with unregister in onStop; the support check can call back
        // onBillingSupported, which shows the not-supported dialog when billing is unavailable.
        ResponseHandler.register(m_purchaseObserver);
        m_billingService.checkBillingSupported();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The timed event is ended only when no tutorial is running.
		if (!TutorialManager.GetInstance().IsRunning()) {
			FlurryUtil.EndTimedEvent("Open market.");
		}
		
		ResponseHandler.unregister(m_purchaseObserver);
        m_billingService.unbind();
        m_billingService.stopSelf();
        
        // Releases the shared buy-button bitmap and the two buttons; no row may be drawn after
        // this point.
        m_buyButtonBitmap.recycle();
        m_buyButtonBitmap = null;
        
        m_closeButton.Recycle();
        m_closeButton = null;
        
        m_helpButton.Recycle();
        m_helpButton = null;
        
        Recycler.RecycleViewBackground(findViewById(R.id.marketLayout));
	}


	/**
	 * Posting with a zero delay runs the builder on a later turn of the calling thread's message
	 * loop instead of inside the billing callback that asked for it; any id other than
	 * DIALOG_CANNOT_CONNECT_ID builds the not-supported variant.
	 */
	private void showDialog(final int dialogId) {
		Handler mHandler = new Handler();
    	mHandler.postDelayed(new Runnable() {
    		 public void run() { 
    			TQDialog.Builder builder = new TQDialog.Builder(m_context);
    			Resources resources = m_context.getResources();
    			
    			if (dialogId == DIALOG_CANNOT_CONNECT_ID){
    				 builder.SetTitle(resources.getString(R.string.cannot_connect_title))
                     		.SetMessage(resources.getString(R.string.cannot_connect_message))
                     		.SetOnCancelListener(new DialogInterface.OnCancelListener() {
                     			@Override
                     			public void onCancel(DialogInterface dialog) {
                     				dialog.dismiss();
                     			}
                     		});
    			} else {
    				// In this variant cancelling also dismisses the market itself, and the extra
    				// button opens the help page.
    				builder.SetTitle(resources.getString(R.string.billing_not_supported_title))
    						.SetMessage(resources.getString(R.string.billing_not_supported_message))
    						.SetPositiveButton(R.drawable.dialog_more_info_btn, new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								String url = m_context.getResources().getString(R.string.help_url);
                                 	// The help URL's language and region placeholders are filled
                                 	// from the default locale before the page is opened.
                                 	url = replaceLanguageAndRegion(url);
                                 	Uri uri = Uri.parse(url);
                                 	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                 	m_context.startActivity(intent);
    							}
    						})
    						.SetOnCancelListener(new DialogInterface.OnCancelListener() {
    							@Override
    							public void onCancel(DialogInterface dialog) {
    								dialog.dismiss();
    								MarketDialog.this.dismiss();
    							}
    						});
    			}
    			
    			// Close calls cancel rather than dismiss, which on a standard Dialog runs the
    			// cancel listener set above, so the not-supported variant also closes the market.
    			builder.SetNegativeButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
    			 
    			builder.Show();
    		 }
    	}, 0);
	}

	/**
	 * Each placeholder is replaced with the lower-cased default-locale language or country, e.g.
	 * "/%lang%/%region%/" under a French language and Canadian country becomes "/fr/ca/"; strings
	 * without either placeholder are returned unchanged.
	 */
	private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string 
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
	
	private class MarketPurchaseObserver extends PurchaseObserver {
		
        public MarketPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (!supported) {
            	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
        	// Success and user cancel stay silent; billing-unavailable alone shows the
        	// not-supported dialog, and every other code, including unknown ones, shows
        	// cannot-connect.
        	if (responseCode == ResponseCode.RESULT_OK
        			|| responseCode == ResponseCode.RESULT_USER_CANCELED) {
        		//Do nothing;
        	} else if(responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
            	showDialog(DIALOG_CANNOT_CONNECT_ID);
            } else if(responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE) {
            	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            } else if (responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE) {
            	//This is an error 
            	showDialog(DIALOG_CANNOT_CONNECT_ID);
            } else if (responseCode == ResponseCode.RESULT_DEVELOPER_ERROR) {
            	//This is an error.
            	showDialog(DIALOG_CANNOT_CONNECT_ID);
            } else if (responseCode == ResponseCode.RESULT_ERROR){
                //This is error return 
            	showDialog(DIALOG_CANNOT_CONNECT_ID);
            } else {
            	//Cannot connect dialog for any other error.
            	showDialog(DIALOG_CANNOT_CONNECT_ID);
            }
        }
        
        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, long purchaseTime, String data) {
        	// Nothing is granted here; only a state other than purchased, refunded or canceled
        	// shows the cannot-connect dialog.
        	if(purchaseState == PurchaseState.PURCHASED) {
        		// Nothing special just continue.
        	} else if (purchaseState == PurchaseState.REFUNDED){
        		// Refunded - continue with the game.
        	} else if (purchaseState == PurchaseState.CANCELED) {
        		// Canceled - continue with the game.
        	} else {
        		// Other - show some error message.
        		showDialog(DIALOG_CANNOT_CONNECT_ID);
        	}
        }
    }
	
	private MarketProduct[] m_changeHomeAndAddStorageProducts;
	private MarketProduct[] m_goldProducts;
	private MarketProduct[] m_gemsProducts;
	
	/**
	 * Ids are what requestPurchase sends, names come from string resources and also identify the
	 * change-home product in onClick, and prices are fixed display strings that no billing
	 * response updates.
	 */
	private void setupProducts(Resources resources) {
		m_changeHomeAndAddStorageProducts = new MarketProduct[] {
				new MarketProduct("com.evdarix.tq.products.change_home", resources.getString(R.string.change_home_title), "0.99$"),
				new MarketProduct("com.evdarix.tq.products.add_storage", resources.getString(R.string.add_storage), "9.99$")
		};
		
		m_goldProducts = new MarketProduct[]{
				new MarketProduct("com.evdarix.tq.products.gold_1k", resources.getString(R.string.gold_1k), "0.99$"),
				new MarketProduct("com.evdarix.tq.products.gold_5k", resources.getString(R.string.gold_5k), "4.49$"),
				new MarketProduct("com.evdarix.tq.products.gold_10k", resources.getString(R.string.gold_10k), "7.99$"),
				new MarketProduct("com.evdarix.tq.products.gold_20k", resources.getString(R.string.gold_20k), "13.99$"),
				new MarketProduct("com.evdarix.tq.products.gold_50k", resources.getString(R.string.gold_50k), "29.99$"),
				new MarketProduct("com.evdarix.tq.products.gold_100k", resources.getString(R.string.gold_100k), "49.99$"),
				new MarketProduct("com.evdarix.tq.products.gold_250k", resources.getString(R.string.gold_250k), "99.99$")
		};
		
		m_gemsProducts = new MarketProduct[]{
				new MarketProduct("com.evdarix.tq.products.gems_1", resources.getString(R.string.gems_1), "0.99$"),
				new MarketProduct("com.evdarix.tq.products.gems_5", resources.getString(R.string.gems_5), "4.49$"),
				new MarketProduct("com.evdarix.tq.products.gems_10", resources.getString(R.string.gems_10), "7.99$"),
				new MarketProduct("com.evdarix.tq.products.gems_20", resources.getString(R.string.gems_20), "13.99$"),
				new MarketProduct("com.evdarix.tq.products.gems_50", resources.getString(R.string.gems_50), "29.99$"),
				new MarketProduct("com.evdarix.tq.products.gems_100", resources.getString(R.string.gems_100), "49.99$"),
				new MarketProduct("com.evdarix.tq.products.gems_250", resources.getString(R.string.gems_250), "99.99$")
		};
	}
	
	static class MarketProduct {
		String m_productId, m_productName, m_productValue;
		
		public MarketProduct(String productId, String productName, String productValue) {
			m_productId = productId;
			m_productName = productName;
			m_productValue = productValue;
		}
	}
	
	/**
	 * Caches a row's four child views in the row's tag so recycled rows skip rebuilding.
	 */
	static class ViewHolder{
		ButtonView m_buyButton;
		ImageView m_image;
		TQTextView m_titleText;
		TQTextView m_valueText;
	}

	private void productOnClick(MarketProduct product) {
		// A false return means the request could not be sent, so the error shows at once; an
		// accepted request reports later through onRequestPurchaseResponse.
		if (!m_billingService.requestPurchase(product.m_productId, null)) {
			showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
	}
	
	private class ProductListAdapter extends BaseAdapter implements View.OnClickListener {

		private MarketProduct[] m_productsList;
		private Bitmap m_iconBitmap;
		private Bitmap m_secondIconBitamp;
		
		private final int m_titleTextColor = Color.parseColor("#fe931e");
		private final int m_valueTextColor = Color.parseColor("#ABA8A8");
		
		public ProductListAdapter(Context context, MarketProduct[] productsList, Bitmap iconBitmap) {
			m_productsList = productsList;
			m_iconBitmap = iconBitmap;
		}
		
		public void SetSecondIconBitmap(Bitmap bitmap) {
			m_secondIconBitamp = bitmap;
		}
		
		@Override
		public int getCount() {
			return m_productsList.length;
		}

		@Override
		public Object getItem(int position) {
			return m_productsList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Every row reports disabled, so rows cannot be selected and purchases go only through
			// each row's buy button.
			return false;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			
			if (view == null) {
				// Rows are built once per new view: icon, then title with weight 1 taking the
				// spare width, then price and buy button at their natural sizes.
				LinearLayout listItem = new LinearLayout(m_context);
				listItem.setPadding(0, 0, 3, 0);
				listItem.setGravity(Gravity.CENTER_VERTICAL);
				listItem.setOrientation(LinearLayout.HORIZONTAL);
				listItem.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
				holder = new ViewHolder();
				holder.m_image = new ImageView(m_context);
				
				holder.m_titleText = new TQTextView(m_context);
				holder.m_titleText.setTypeface(Fonts.BOLD_CONDENSED);
				holder.m_titleText.setTextColor(m_titleTextColor);
				holder.m_titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				
				holder.m_valueText = new TQTextView(m_context);
				holder.m_valueText.setTypeface(Fonts.BOLD_CONDENSED);
				holder.m_valueText.setTextColor(m_valueTextColor);
				holder.m_valueText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5);
				
				holder.m_buyButton = new ButtonView(m_context, m_buyButtonBitmap);
				
				LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
				
				LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
				int textMargin = m_context.getResources().getDimensionPixelOffset(R.dimen.market_product_margin); 
				textLayout.leftMargin = textMargin;
				LinearLayout.LayoutParams valueLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
				// With a margin of 8 px, for example, the title sits 8 px from the icon, the price
				// 16 px from the title, and the button 8 px from the price.
				valueLayout.leftMargin = textMargin * 2;
				LinearLayout.LayoutParams buyLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
				buyLayout.leftMargin = textMargin;
				
				listItem.addView(holder.m_image, imageLayout);
				listItem.addView(holder.m_titleText, textLayout);
				listItem.addView(holder.m_valueText, valueLayout);
				listItem.addView(holder.m_buyButton, buyLayout);
				
				listItem.setTag(holder);
				view = listItem;
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			MarketProduct product = m_productsList[position];
			
			// Compares by identity with the second change-home entry, the add-storage product, and
			// falls back to the main icon whenever no second icon was set.
			if (product == m_changeHomeAndAddStorageProducts[1] && m_secondIconBitamp != null) {
				holder.m_image.setImageBitmap(m_secondIconBitamp);
			} else {
				holder.m_image.setImageBitmap(m_iconBitmap);
			}
			
			holder.m_titleText.setText(product.m_productName);
			holder.m_valueText.setText(product.m_productValue);
			
			// The button's id is set to the row position on every bind, because a recycled row can
			// move to another position; onClick uses that id to index m_productsList, with one
			// listener shared by all buttons.
			holder.m_buyButton.setId(position);
			holder.m_buyButton.setOnClickListener(this);
			
			return view;
		}

		@Override
		public void onClick(View buyButton) {
			MarketProduct product = m_productsList[buyButton.getId()];
			
			// Recognizes the change-home product by its localized name rather than its id; if the
			// player can already change home, a toast replaces the purchase request.
			if (product.m_productName.equals(m_context.getResources().getString(R.string.change_home_title))
					&& Player.GetInstance().CanChangeHome()) {
				TQToast.Show(m_context.getResources().getString(R.string.already_can_change_home), R.raw.error);
			} else {
				productOnClick(product);
			}
		}
	}
}
