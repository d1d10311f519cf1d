/*
 * Shows a journey's fares as rows, each with a title, the journey's operators and an action
 * button. It hides itself for walking journeys or when there are no fares. FareItem wraps one fare
 * and decides its button type, and the same decision drives both the button styling in bindFare
 * and the action taken on click. setData reuses existing rows by position, inflates missing ones
 * and removes leftovers, so it can be called again with new data.
 */
package cz.dalretra.pubtran.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.SmsTicketsActivity;
import cz.dalretra.pubtran.domain.Fare;
import cz.dalretra.pubtran.domain.Journey;

import app.analytics.AnalyticsLogger;
import app.util.AppUtils;
import app.util.JourneyFormatter;
import app.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class FareView extends FrameLayout {
	/**
	 * Evaluated once when the class loads; later calls to AppUtils.isDppAppInstalled do not change
	 * it.
	 */
	private static boolean buyEnabled = AppUtils.isDppAppInstalled();

	public FareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.fare, this);
	}

	static boolean isBuyEnabled() {
		return buyEnabled;
	}

	private static class ButtonInfo {
		enum ButtonType {
			PID,
			SMS,
			ESHOP,
			PRICE;
		}

		ButtonType type;
		int labelRes;
		String price;

		ButtonInfo(ButtonType type, int labelRes, String price) {
			this.type = type;
			this.labelRes = labelRes;
			this.price = price;
		}
	}

	private static class FareItem {
		Fare fare;
		String label;

		FareItem(Fare fare) {
			this.fare = fare;
		}

		Spannable getTitle(Context context) {
			int color = context.getResources().getColor(R.color.text_2);
			String from = App.getInstance().getString(R.string.fare_from);
			String to = App.getInstance().getString(R.string.fare_to);
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(from).append(" ").append(fare.startStop).append(" ").append(to).append(" ").append(fare.endStop);
			// Only the connecting words are tinted; the stop names keep the default color.
			builder.setSpan(new ForegroundColorSpan(color), 0, from.length(),  0);
			// The second span covers the to word, which starts after from, a space, the start stop
			// and another space. With from of length 2 and a start stop of 5 characters, it runs
			// from 9 to 9 plus the length of to.
			builder.setSpan(new ForegroundColorSpan(color), from.length() + fare.startStop.length() + 2, from.length() + fare.startStop.length() + to.length() + 2,  0);
			return builder;
		}

		String getSubtitle() {
			return label != null ? label : "";
		}

		ButtonInfo getButton() {
			// Priority order: a PID fare gets a buy button only when buying is enabled, any other
			// link goes to a browser tab, then an SMS price, and otherwise a price-only button. A
			// PID fare with buying disabled falls through to the SMS or price case.
			boolean isPIDFare = fare.url != null && fare.url.contains("link-ma.mos.oict.cz");
			if (isPIDFare && isBuyEnabled()) {
				String price = fare.price != null ? JourneyFormatter.formatPrice(fare.price, "CZK") : null;
				return new ButtonInfo(ButtonInfo.ButtonType.PID, R.string.fare_button_buy, price);
			} else if (fare.url != null && !isPIDFare) {
				String price = fare.price != null ? JourneyFormatter.formatPrice(fare.price, "CZK") : null;
				return new ButtonInfo(ButtonInfo.ButtonType.ESHOP, R.string.fare_button_eshop, price);
			} else if (fare.smsPrice != null) {
				String price = JourneyFormatter.formatPrice(fare.smsPrice, "CZK");
				return new ButtonInfo(ButtonInfo.ButtonType.SMS, R.string.fare_button_sms, price);
			} else {
				// Only this case uses the fare's own currency; the others format in CZK.
				String price = fare.price != null ? JourneyFormatter.formatPrice(fare.price, fare.currency) : null;
				return new ButtonInfo(ButtonInfo.ButtonType.PRICE, R.string.fare_button_price, price);
			}
		}

		private void buy(Activity activity) {
			ButtonInfo button = getButton();
			// The button type is recomputed with the same priority that bindFare displayed. A
			// PRICE button starts nothing, but the purchase is still logged with the label.
			if (button.type == ButtonInfo.ButtonType.PID) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fare.url)));
			} else if (button.type == ButtonInfo.ButtonType.ESHOP) {
				AppUtils.openCustomTab(fare.url, activity);
			} else if (button.type == ButtonInfo.ButtonType.SMS) {
				activity.startActivity(SmsTicketsActivity.SmsTicketIntents.createIntent(fare, activity));
			}
			AnalyticsLogger.logTicketPurchase(label);
		}

		static void launch(FareItem fare, Activity activity) {
			fare.buy(activity);
		}
	}

	private void onFareClicked(FareItem fare, View view) {
		// Expects the view's context to be an Activity, since launching a purchase needs one.
		FareItem.launch(fare, (Activity) getContext());
	}

	private void bindFare(View button, final FareItem fare) {
		ButtonInfo buttonInfo = fare.getButton();
		TextView label = ViewFinder.findView(button, R.id.buy_label);
		TextView price = ViewFinder.findView(button, R.id.buy_price);
		View divider = ViewFinder.findView(button, R.id.divider);

		label.setText(fare.getButton().labelRes);

		button.setOnClickListener(v -> onFareClicked(fare, v));

		final int buttonResource;
		final int elevationDp;
		// Buttons that lead somewhere share the raised style, while a plain price gets a flat
		// style with no elevation.
		switch (buttonInfo.type) {
		case ESHOP:
			//fall through
		case PID:
			//fall through
		case SMS:
			buttonResource = R.drawable.bg_ticket_button_2;
			elevationDp = 1;
			break;

		case PRICE:
			buttonResource = R.drawable.bg_ticket_button_3;
			elevationDp = 0;
			break;

		default:
			throw new AssertionError();
		}
		button.setBackgroundResource(buttonResource);
		button.setElevation(AppUtils.dpToPx(elevationDp));

		label.setText(buttonInfo.labelRes);

		divider.setBackgroundColor(getResources().getColor(R.color.button_2_divider));
		// Without a price, the divider is hidden too, leaving just the label.
		if (buttonInfo.price == null) {
			divider.setVisibility(GONE);
			price.setVisibility(GONE);
		} else {
			divider.setVisibility(VISIBLE);
			price.setVisibility(VISIBLE);
			price.setText(buttonInfo.price);
		}
	}

	public void setData(Journey journey) {
		if (journey.getFares().isEmpty() || journey.isWalk()) {
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);
		AppUtils.isDppAppInstalled();

		List<FareItem> fareItems = new ArrayList<FareItem>();
		for (Fare fare : journey.getFares()) {
			FareItem fareItem = new FareItem(fare);
			// The journey's operators are the row's subtitle and the purchase's operator.
			fareItem.label = TextUtils.join(", ", journey.getAgencies());
			fareItems.add(fareItem);
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout fares = ViewFinder.findView(this, R.id.items);
		for (int i = 0; i < fareItems.size(); i++) {
			FareItem fare = fareItems.get(i);
			// Rows are reused by index and only missing ones are inflated, so repeated calls keep
			// the existing views.
			View row = fares.getChildAt(i);
			if (row == null) {
				row = inflater.inflate(R.layout.item_fare, fares, false);
				fares.addView(row);
			}

			MarginLayoutParams rowParams = (MarginLayoutParams) row.getLayoutParams();
			// Puts a 12 dp gap between rows and none above the first.
			rowParams.topMargin = i == 0 ? 0 : AppUtils.dpToPx(12);

			TextView title = ViewFinder.findViewOfClass(TextView.class, row, R.id.title);
			title.setText(fare.getTitle(getContext()));

			TextView subtitle = ViewFinder.findViewOfClass(TextView.class, row, R.id.subtitle);
			subtitle.setText(fare.getSubtitle());

			bindFare(ViewFinder.findView(row, R.id.buy), fare);
		}

		if (fares.getChildCount() > fareItems.size()) {
			// Drops rows left over from an earlier call that had more fares.
			fares.removeViews(fareItems.size(), (fares.getChildCount() - fareItems.size()));
		}
	}
}
