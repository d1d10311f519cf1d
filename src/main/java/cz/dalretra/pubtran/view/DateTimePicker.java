/*
 * Lets the user pick a moment from three wheels and six step buttons: a day position from 0
 * (yesterday) to 365, an hour from 0 to 23, and a five-minute slot from 0 to 11. Turning a wheel
 * rebuilds the dateTime field from the wheels. setDateTime and the step buttons work the other
 * way: they round the value and move the wheels to match. Both paths refresh the content
 * description, and step clicks also announce it to accessibility services. dateTime stays null
 * until setDateTime or a wheel change sets it, so getTime, state saving and the step buttons need
 * one of those first.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fhucho.numberpicker.NumberPicker;

import cz.dalretra.pubtran.R;

import app.util.TimeUtils;

import hirondelle.date4j.DateTime;

/**
 * Picks a day (starting with yesterday), an hour and a minute in five-minute steps.
 */
public class DateTimePicker extends FrameLayout {

	private EditText hourInput;
	private NumberPicker hourPicker;
	private EditText minuteInput;
	private NumberPicker minutePicker;
	private EditText dateInput;
	private NumberPicker datePicker;

	/**
	 * Current selection, with seconds and nanoseconds zeroed and minutes a multiple of five.
	 */
	private DateTime dateTime;

	private static class DateTimePickerState extends BaseSavedState {

		/**
		 * Selection as epoch milliseconds in TimeUtils.pragueZone; getDateTime converts it back in
		 * the same zone.
		 */
		private final long time;
		
		/**
		 * Reads the long after the superclass fields, matching the write order in writeToParcel;
		 * changing either order breaks restored state.
		 */
		private DateTimePickerState(final Parcel pParcel) {
			super(pParcel);
			time = pParcel.readLong();
		}

		private DateTimePickerState(final Parcelable pSuperState, final DateTime dateTime) {
			super(pSuperState);
			time = dateTime.getMilliseconds(TimeUtils.pragueZone);
		}

		public DateTime getDateTime() {
			return DateTime.forInstant(time, TimeUtils.pragueZone);
		}

		@Override
		public void writeToParcel(final Parcel pDest, final int pFlags) {
			super.writeToParcel(pDest, pFlags);
			pDest.writeLong(time);
		}

		public static final Creator<DateTimePickerState> CREATOR = new Creator<DateTimePickerState>() {

			@Override
			public DateTimePickerState createFromParcel(final Parcel in) {
				return new DateTimePickerState(in);
			}

			@Override
			public DateTimePickerState[] newArray(final int size) {
				return new DateTimePickerState[size];
			}
		};
	} // end state

	public DateTimePicker(final Context pContext, final AttributeSet pAttrs)
	{
		super(pContext, pAttrs);

		LayoutInflater.from(pContext).inflate(R.layout.date_time_picker, this, true);

		initMinutePicker();
		initHourPicker();
		initDatePicker();

		bindStepButtons();
	}

	/**
	 * Label for date wheel position d, offset from now by d - 1 whole days, so 0 formats as
	 * yesterday, 1 as today and 2 as tomorrow.
	 */
	private String dayLabel(int d) {
		return TimeUtils.formatRelativeDay(System.currentTimeMillis() + (d - 1) * (24*60*60*1000L), true, getContext());
	}

	private void bindStepButtons() {
		bindStepButton(R.id.minus_day, -1, 0, 0);
		bindStepButton(R.id.plus_day, +1, 0, 0);
		bindStepButton(R.id.minus_hour, 0, -1, 0);
		bindStepButton(R.id.plus_hour, 0, 1, 0);
		bindStepButton(R.id.minus_minutes, 0, 0, -5);
		bindStepButton(R.id.plus_minutes, 0, 0, 5);
	}

	private void bindStepButton(int res, int dayDelta, int hourDelta, int minuteDelta) {
		findViewById(res).setOnClickListener((v) -> { onStepClicked(dayDelta, hourDelta, minuteDelta, v); });
	}

	private void initDatePicker() {
		datePicker = (NumberPicker) findViewById(R.id.date);
		datePicker.setMinValue(0);
		// 366 positions with 0 as yesterday; wrapping is off, so scrolling past either end does
		// not jump to the other.
		datePicker.setMaxValue(365);
		datePicker.setWrapSelectorWheel(false);
		datePicker.setFormatter(this::dayLabel);
		datePicker.setEditingEnabled(false);
		datePicker.setOnValueChangedListener(this::onDateChanged);

		dateInput = datePicker.findViewById(R.id.np__numberpicker_input);
		dateInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	}

	private void initHourPicker() {
		hourPicker = (NumberPicker)findViewById(R.id.hour);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setEditingEnabled(false);
		hourPicker.setOnValueChangedListener(this::onHourChanged);

		hourInput = hourPicker.findViewById(R.id.np__numberpicker_input);
		hourInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	}

	private void initMinutePicker() {
		minutePicker = (NumberPicker) findViewById(R.id.minute);
		minutePicker.setMinValue(0);
		// Slot index, not minutes: formatMinute and onPickersChanged multiply by five, so index 7
		// means minute 35.
		minutePicker.setMaxValue(11);
		minutePicker.setEditingEnabled(false);
		minutePicker.setFormatter(DateTimePicker::formatMinute);
		minutePicker.setOnValueChangedListener(this::onMinuteChanged);

		minuteInput = minutePicker.findViewById(R.id.np__numberpicker_input);
		minuteInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	}

	private void onStepClicked(int dayDelta, int hourDelta, int minuteDelta, View view) {
		if (dayDelta != 0) {
			setDateTime(dateTime.plusDays(dayDelta));
		} else {
			// Hour and minute wrap inside the same day without carrying. Hour 23 plus one gives 0
			// on the same date, and minute 0 minus five gives ((-5 % 60) + 60) % 60 = 55 with the
			// hour unchanged. The double modulo brings Java's negative remainder back into range.
			setDateTime(new DateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), ((dateTime.getHour() + hourDelta) % 24 + 24) % 24, ((dateTime.getMinute() + minuteDelta) % 60 + 60) % 60, dateTime.getSecond(), dateTime.getNanoseconds()));
		}
		// Announce the changed value to accessibility services
		AccessibilityManager accessibilityManager =
			(AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		// When accessibility is off nothing is announced; setDateTime has already refreshed the
		// description.
		if (!accessibilityManager.isEnabled()) {
			return;
		}
		AccessibilityEvent event = AccessibilityEvent.obtain();
		event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
		event.getText().add(getContentDescription());
		accessibilityManager.sendAccessibilityEvent(event);
	}

	private void onDateChanged(@SuppressWarnings("UnusedParameters") NumberPicker picker,
							   @SuppressWarnings("UnusedParameters") int oldVal,
							   @SuppressWarnings("UnusedParameters") int newVal) {
		onPickersChanged();
	}

	private void onHourChanged(@SuppressWarnings("UnusedParameters") NumberPicker picker,
	                          @SuppressWarnings("UnusedParameters") int oldVal,
	                          @SuppressWarnings("UnusedParameters") int newVal) {
		onPickersChanged();
	}

	private static String formatMinute(int value) {
		String s = String.valueOf(value * 5); // Each picker step is five minutes.
		// Pads single digits, so index 1 shows 05 and index 0 shows 00.
		if (s.length() == 1) {
			s = '0' + s;
		}
		return s;
	}

	private void onMinuteChanged(@SuppressWarnings("UnusedParameters") NumberPicker picker,
						 @SuppressWarnings("UnusedParameters") int oldVal,
						 @SuppressWarnings("UnusedParameters") int newVal) {
		onPickersChanged();
	}

	private void onPickersChanged() {
		// Hiding the keyboard first ends any text entry in the three inputs when a wheel turns.
		hideInputMethod();
		// The day is today plus the wheel position minus one, so position 0 is yesterday. The time
		// of day is then replaced by the hour wheel and five times the minute slot, with seconds
		// zeroed.
		dateTime = DateTime.today(TimeUtils.pragueZone).plusDays(datePicker.getValue() - 1);
		dateTime = new DateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), hourPicker.getValue(), minutePicker.getValue() * 5, 0, 0);
		updateDescription();
	}

	private void updateDescription() {
		long time = dateTime.getMilliseconds(TimeUtils.pragueZone);
		// The text is the relative day, a comma, then the time; this is what onStepClicked
		// announces.
		setContentDescription(TimeUtils.formatRelativeDay(time, false, getContext()) + ", " + TimeUtils.formatTime(time, false));
	}

	private void hideInputMethod() {
		final InputMethodManager inputMethodManager = (InputMethodManager)
			getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager == null) {
			return;
		}

		// Only the input that currently holds the input method loses focus; if none is active, the
		// keyboard is left alone.
		if (inputMethodManager.isActive(hourInput)) {
			hourInput.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		} else if (inputMethodManager.isActive(minuteInput)) {
			minuteInput.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		} else if (inputMethodManager.isActive(dateInput)) {
			dateInput.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	@Override
	public int getBaseline() {
		// Takes the hour wheel's baseline so the picker lines up with neighbouring text in a
		// baseline-aligned layout.
		return hourPicker.getBaseline();
	}

	public long getTime() {
		return dateTime.getMilliseconds(TimeUtils.pragueZone);
	}

	@Override
	public void onRestoreInstanceState(final Parcelable pState) {
		// Expects the parcelable built by onSaveInstanceState; the superclass state is unwrapped
		// before the selection is applied again.
		DateTimePickerState timePickerState = (DateTimePickerState) pState;
		super.onRestoreInstanceState(timePickerState.getSuperState());
		setDateTime(timePickerState.getDateTime());
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		return new DateTimePickerState(superState, dateTime);
	}

	public void setDateTime(DateTime value) {
		// Stores a rounded copy: 14:37:20 becomes 14:35:00, with minutes floored to five and
		// seconds and nanoseconds dropped.
		dateTime = new DateTime(value.getYear(), value.getMonth(), value.getDay(), value.getHour(), value.getMinute() / 5 * 5, 0, 0);

		// The wheel position is the number of days from yesterday to the given date: yesterday
		// gives 0, today 1, tomorrow 2.
		int datePickerValue = DateTime.today(TimeUtils.pragueZone).minusDays(1).numDaysFrom(value);
		if (datePicker.getValue() != datePickerValue) {
			datePicker.setValue(datePickerValue);
		}

		int hourPickerValue = value.getHour();
		if (hourPicker.getValue() != hourPickerValue) {
			hourPicker.setValue(hourPickerValue);
		}

		// The slot index is the minutes divided by five, so 37 gives 7, matching the floored
		// minute stored above.
		int minutePickerValue = value.getMinute() / 5;
		if (minutePicker.getValue() != minutePickerValue) {
			minutePicker.setValue(minutePickerValue);
		}

		updateDescription();
	}
}
