// Stand-in for Android-PickerView (com.bigkoo.pickerview): a date picker within the range set on the
// builder; submit hands the chosen day (at 00:00:00) to the listener.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.DatePicker;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    private final OnTimeSelectListener listener;
    private final Calendar chosen = Calendar.getInstance();
    private DatePicker picker;

    public TimePickerView(PickerOptions options, OnTimeSelectListener listener) {
        super(options);
        this.listener = listener;
    }

    @Override protected View createContent() {
        picker = new DatePicker(options.context);
        if (options.startDate != null) picker.setMinDate(options.startDate.getTimeInMillis());
        if (options.endDate != null) picker.setMaxDate(options.endDate.getTimeInMillis());
        long day = Math.max(options.startDate != null ? options.startDate.getTimeInMillis() : Long.MIN_VALUE,
                Math.min(options.endDate != null ? options.endDate.getTimeInMillis() : Long.MAX_VALUE, chosen.getTimeInMillis()));
        chosen.setTimeInMillis(day);
        picker.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        return picker;
    }

    @Override protected void onSubmit() {
        chosen.clear();
        chosen.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        listener.onTimeSelect(chosen.getTime(), picker);
    }
}
