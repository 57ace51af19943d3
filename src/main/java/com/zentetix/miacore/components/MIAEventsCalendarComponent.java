/*
 * Reads the date format and the data source from args while building the view, starting with
 * today. Every selection goes through select: the first one in onComponentsReady and each later
 * tap. select stores the date, writes it to the page context, fires it and asks the data source to
 * reload. The data source pulls the date back through "getFilters", which answers from
 * selectedDate. Because select stores the date before the reload request, the reload sees the new
 * day.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A month calendar to pick the day of the events to list ("mia.events_calendar"). The chosen day,
 * formatted with args.format (default "yyyy-MM-dd"), is the "date" filter of its data source
 * (args.datasource_uid, which it targets like the search component), which reloads; the day also
 * goes into the page context and leaves on "date". Today is chosen at start.
 */
@Signals({
        @Signal({"date", "onDate"})
})
public class MIAEventsCalendarComponent extends MIABaseComponent {

    // Replaced only by a non-empty args.format.
    private String format = "yyyy-MM-dd";
    private String datasourceUid = "";
    // Set to today in onCreateView and then to each selected day; it is what "getFilters" answers
    // with.
    private String selectedDate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getComponent().optJSONObject("args") != null) {
            if (getComponent().optJSONObject("args").optString("format").length() > 0)
                format = getComponent().optJSONObject("args").optString("format");
            datasourceUid = getComponent().optJSONObject("args").optString("datasource_uid");
        }
        // With the default format this is today's date as four-digit year, two-digit month and
        // day, joined by dashes.
        selectedDate = format(Calendar.getInstance());

        CalendarView calendar = new CalendarView(getContext());
        calendar.setTag("#");
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                // CalendarView months are zero-based like Calendar's, so month passes straight
                // through; the time is set to midnight, so a pattern with hours shows 00:00:00.
                day.set(year, month, dayOfMonth, 0, 0, 0);
                select(format(day));
            }
        });
        styleComponent(calendar);
        return calendar;
    }

    private String format(Calendar day) {
        try {
            // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, and the
            // default pattern is used instead; Locale.US keeps digits and month names independent
            // of the device locale.
            return new SimpleDateFormat(format, Locale.US).format(day.getTime());
        } catch (IllegalArgumentException e) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // Registration happens only once all components are ready; without a data source the
        // calendar still fires dates and fills the context.
        if (datasourceUid.length() > 0)
            getDispatcher().registerComponent(onUidRequested(), onNameRequested(), datasourceUid, this);
        // The initial select sends today to the context, the signal and the data source.
        select(selectedDate);
    }

    private void select(String date) {
        selectedDate = date;
        // The context write is skipped when there is no container or context manager; the signal
        // and reload still happen.
        if (getMiaBaseContainer() != null && getMiaBaseContainer().getContextManager() != null)
            getMiaBaseContainer().getContextManager().add("date", date);
        fireSignal("onDate", date);
        if (datasourceUid.length() > 0)
            getDispatcher().dispatchMessage(datasourceUid, new MessageModel(null, Boolean.toString(false), "dataRequested"));
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        // Answers with the date alone; JSONObject.put with a null value removes the key, so a null
        // date gives an empty object.
        if (message instanceof MessageModel && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("getFilters")) {
            JSONObject filters = new JSONObject();
            try {
                filters.put("date", selectedDate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return filters;
        }
        return null;
    }
}
