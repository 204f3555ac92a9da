/*
 * Builds the view tree for an express interstitial. It inflates the layout chosen by ViewType,
 * moves the ad's express view into that layout's content_view container, and makes the close
 * button finish the hosting activity. ViewType maps a case-insensitive name to a layout resource.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial.UI;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import net.vallara.ads.R;
import net.vallara.ads.interstitialad.ExpressInterstitial.AcbExpressInterstitialAd;

public class ExpressAdViewFactory {
	public enum ViewType {
		EXPRESS_1(R.layout.acb_express_interstitial_effect_1),
		EXPRESS_2(R.layout.acb_express_interstitial_effect_2),
		EXPRESS_3(R.layout.acb_express_interstitial_effect_3),
		;

		public int getResID() {
			return resID;
		}

		private int resID;

		private static final HashMap<String, ViewType> stringMap = new HashMap<String, ViewType>();

		static {
			for (ViewType type : ViewType.values()) {
				stringMap.put(type.toString().toLowerCase(Locale.ENGLISH), type);
			}
		}

		ViewType(int resID) {
			this.resID = resID;
		}

		/**
		 * Looks up the lower-cased name: "Express_3" becomes "express_3" and gives EXPRESS_3,
		 * while an unknown name such as "express_9" falls back to EXPRESS_2. A null name throws
		 * NullPointerException at toLowerCase.
		 */
		public static ViewType get(final String s) {
			final ViewType value = stringMap.get(s.toLowerCase(Locale.ENGLISH));
			if (value == null) {
				return EXPRESS_2; //default value is 2
			}
			return value;
		}
	}

	//create AdView
	public static View createExpressAdView(final Activity activity, final ViewGroup parentView, ViewType viewType,final AcbExpressInterstitialAd ad) {
		final LayoutInflater layoutInflater = LayoutInflater.from(activity);

		// attachToRoot is false, so parentView only supplies layout params and the caller must add
		// the returned view itself.
		final ViewGroup rootView = (ViewGroup) layoutInflater.inflate(viewType.getResID(), parentView, false);

		View expressView = ad.getExpressAd().internalGetExpressView(activity);
		if(expressView != null){
			// A view can have only one parent, and Android throws if a view that is still attached
			// is added again. So any previous parent is emptied first, which also removes that
			// parent's other children.
			if(expressView.getParent() != null && expressView.getParent() instanceof ViewGroup) {
				((ViewGroup)expressView.getParent()).removeAllViews();
			}
			((ViewGroup)rootView.findViewById(R.id.content_view)).addView(expressView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// The close button is optional; when present, its only action is finishing the activity.
		final TextView closeView = (TextView) rootView.findViewById(R.id.close_btn);
		if (closeView != null) {
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}

		return rootView;
	}
}
