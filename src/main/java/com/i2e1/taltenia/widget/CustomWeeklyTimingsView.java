/*
 * Edits a week of opening hours as eight parallel rows, where index 0 is a "Daily" master row and
 * 1 to 7 are Monday to Sunday. Each row has an open checkbox, an opening-time label and a
 * closing-time label, all found by id in an inflated layout. The arrays dayOpen, openTimes and
 * closeTimes hold the state and the views mirror it. The three listener fields keep state and
 * views in step when the user checks a box or picks a time in a TimePickerDialog. loadTimings
 * fills rows 1 to 7 from JSON and turns on change notifications, and getTimings writes the same
 * rows back out, so the Daily row is never in the JSON.
 */
package com.i2e1.taltenia.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TimePicker;

import java.lang.reflect.Array;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

public class CustomWeeklyTimingsView extends FrameLayout
{
  private View                    contentView;

  private TableLayout             timingTable;
  /**
   * Row views use the same indexing as every per-row array here (0 is Daily, 1 to 7 are Monday to
   * Sunday), and initViews fills them from the matching id arrays below.
   */
  private CustomFontCheckBox[]    dayCheckBoxes   = new CustomFontCheckBox[8];
  private CustomFontTextView[]    openTimeViews   = new CustomFontTextView[8];
  private CustomFontTextView[]    closeTimeViews  = new CustomFontTextView[8];

  /**
   * Layout ids in row order. The listeners find which row fired by searching these arrays for the
   * view's id, so the order has to match the other per-row arrays.
   */
  private int[]                   checkBoxIds     = { R.id.selectDaily, R.id.selectMonday, R.id.selectTuesday, R.id.selectWednesday, R.id.selectThursday, R.id.selectFriday, R.id.selectSaturday, R.id.selectSunday };
  private int[]                   openTextIds     = { R.id.openTimeDaily, R.id.openTimeMonday, R.id.openTimeTuesday, R.id.openTimeWednesday, R.id.openTimeThursday, R.id.openTimeFriday, R.id.openTimeSaturday, R.id.openTimeSunday };
  private int[]                   closeTextIds    = { R.id.closeTimeDaily, R.id.closeTimeMonday, R.id.closeTimeTuesday, R.id.closeTimeWednesday, R.id.closeTimeThursday, R.id.closeTimeFriday, R.id.closeTimeSaturday, R.id.closeTimeSunday };

  /**
   * Written as the "day" value of each JSON entry by getTimings, which never writes index 0.
   */
  private String[]                dayNames        = { "Daily", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
  /**
   * Placeholders only: initViews overwrites all eight with the formatted toast texts shown after a
   * time is picked.
   */
  private String[]                dayLabels       = { "Daily", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };

  /**
   * Open state per row; initViews sets every row to true.
   */
  private boolean[]               dayOpen         = new boolean[8];

  /**
   * Each entry is {hour, minute} in 24-hour form, as TimePickerDialog delivers it and as
   * loadTimings parses it; initViews sets 10:00 opening and 20:00 closing for every row.
   */
  private int[][]                 openTimes       = new int[8][2];
  private int[][]                 closeTimes      = new int[8][2];

  /**
   * Receives onTimingChanged from all three listeners, but only once notifyEnabled is true.
   */
  private OnTimingChangeListener  changeListener;

  /**
   * Stays false until the first loadTimings finishes, so the setChecked calls made while loading
   * don't notify changeListener.
   */
  private boolean                 notifyEnabled   = false;

  public CustomWeeklyTimingsView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initViews(context);
  }

  /**
   * Builds the zero-padded "HH:mm" text used in the JSON; nf pads any value below 10 with one
   * leading zero, so hour 9 and minute 5 give "09:05".
   */
  private String formatTime(final int hour, final int min)
  {
    final StringBuilder _time = new StringBuilder();
    _time.append(this.nf(hour)).append(":");
    _time.append(this.nf(min));
    return _time.toString();
  }

  private String nf(final int val)
  {
    return val < 10 ? "0" + val : "" + val;
  }

  /**
   * Emits seven objects for rows 1 to 7 in Monday-to-Sunday order, each with day, isOpen,
   * openingHour and closingHour. The Daily row shows up only through the weekday values it has
   * already copied in. On a JSONException the stack trace is printed and the array built so far is
   * returned.
   */
  public JSONArray getTimings()
  {
    final JSONArray timings = new JSONArray();
    try
    {
      for (int i = 0; i < 7; i++)
      {
        final JSONObject _timing = new JSONObject();
        _timing.put("day", this.dayNames[i + 1]);
        _timing.put("isOpen", this.dayOpen[i + 1]);
        _timing.put("openingHour", this.formatTime(this.openTimes[i + 1][0], this.openTimes[i + 1][1]));
        _timing.put("closingHour", this.formatTime(this.closeTimes[i + 1][0], this.closeTimes[i + 1][1]));
        timings.put(i, _timing);
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return timings;
  }

  /**
   * Inflates the layout once (contentView guards it), wires every row's views to the shared
   * listeners, and resets all rows to open from 10:00 to 20:00. The listener fields are
   * initialised before the constructor body calls this, so they are non-null when attached.
   * Calling it again keeps the existing views but resets the state arrays without updating the
   * labels or checkboxes.
   */
  public void initViews(Context context)
  {
    if (this.contentView == null)
      this.addView(this.contentView = FrameLayout.inflate(this.getContext(), R.layout.view_weekly_timings, null));

    this.timingTable = (TableLayout) this.findViewById(R.id.timingsTable);
    for (int i = 0; i < 8; i++)
    {
      this.dayCheckBoxes[i] = (CustomFontCheckBox) this.findViewById(this.checkBoxIds[i]);
      this.dayCheckBoxes[i].setOnCheckedChangeListener(this.dayCheckedListener);
      this.openTimeViews[i] = (CustomFontTextView) this.findViewById(this.openTextIds[i]);
      this.openTimeViews[i].setOnClickListener(this.openTimeClickListener);
      this.closeTimeViews[i] = (CustomFontTextView) this.findViewById(this.closeTextIds[i]);
      this.closeTimeViews[i].setOnClickListener(this.closeTimeClickListener);
    }

    this.dayOpen[0] = true;
    for (int i = 1; i < 8; i++)
    {
      this.dayOpen[i] = true;
    }

    for (int i = 0; i < 8; i++)
    {
      this.openTimes[i][0] = 10;
      this.openTimes[i][1] = 0;
      this.closeTimes[i][0] = 20;
      this.closeTimes[i][1] = 0;
    }

    // The resource string is formatted once per row: the Daily label gets an empty argument, and
    // each weekday gets a "for <day>" phrase.
    final String format = context.getString(R.string.selected_time_of_day);
    this.dayLabels[0] = String.format(format, "");
    this.dayLabels[1] = String.format(format, "for Monday");
    this.dayLabels[2] = String.format(format, "for Tuesday");
    this.dayLabels[3] = String.format(format, "for Wednesday");
    this.dayLabels[4] = String.format(format, "for Thursday");
    this.dayLabels[5] = String.format(format, "for Friday");
    this.dayLabels[6] = String.format(format, "for Saturday");
    this.dayLabels[7] = String.format(format, "for Sunday");

    this.setVisibility(View.VISIBLE);
  }

  /**
   * JSON entry i goes into row i + 1, so the array is read Monday first. An array with zero or one
   * entries loads nothing but still enables notifications. A missing isOpen means closed, and
   * missing hours default to 10:00 and 20:00. Hour strings must be in H:M form, because they are
   * split on ':' and both pieces are parsed as integers.
   */
  public void loadTimings(final JSONArray timings, final OnTimingChangeListener dayTimingChangeListener)
  {
    this.changeListener = dayTimingChangeListener;
    if (timings != null && timings.length() > 1)
      for (int i = 0; i < timings.length(); i++)
      {
        JSONObject _timing;
        try
        {
          _timing = timings.getJSONObject(i);
          this.dayOpen[i + 1] = _timing.optBoolean("isOpen", false);

          final String[] _openTime = _timing.optString("openingHour", "10:00").split(":");
          this.openTimes[i + 1][0] = Integer.valueOf(_openTime[0]);
          this.openTimes[i + 1][1] = Integer.valueOf(_openTime[1]);

          final String[] _closeTime = _timing.optString("closingHour", "20:00").split(":");
          this.closeTimes[i + 1][0] = Integer.valueOf(_closeTime[0]);
          this.closeTimes[i + 1][1] = Integer.valueOf(_closeTime[1]);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }

        try
        {
          // AppUtils.formatTime12h is given an unpadded "H:M" string, so 9:05 is passed as "9:5".
          this.openTimeViews[i + 1].setText(AppUtils.formatTime12h(this.openTimes[i + 1][0] + ":" + this.openTimes[i + 1][1]));
          this.closeTimeViews[i + 1].setText(AppUtils.formatTime12h(this.closeTimes[i + 1][0] + ":" + this.closeTimes[i + 1][1]));
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
        // setChecked fires dayCheckedListener only when the state actually changes; that updates
        // dayOpen and, for a closed day, unchecks Daily.
        this.dayCheckBoxes[i + 1].setChecked(this.dayOpen[i + 1]);
      }
    this.notifyEnabled = true;
  }

  /**
   * Shared by every row's checkbox. Checking Daily copies its times into rows 1 to 7, opens and
   * checks them all, and hides the table. Unchecking Daily shows the table and leaves the weekdays
   * alone. Unchecking a weekday unchecks Daily, which re-enters this listener for row 0. Because
   * of these nested setChecked calls, one tap can raise onTimingChanged several times.
   */
  CompoundButton.OnCheckedChangeListener dayCheckedListener = new CompoundButton.OnCheckedChangeListener()
                                                                    {
                                                                      @Override
                                                                      public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
                                                                      {
                                                                        // The change is reported before dayOpen is updated,
                                                                        // so the callback still sees the old state.
                                                                        if (changeListener != null && notifyEnabled)
                                                                          changeListener.onTimingChanged();

                                                                        final int _boxId = buttonView.getId();
                                                                        int _selected = -1;
                                                                        for (int i = 0; i < 8; i++)
                                                                        {
                                                                          if (_boxId == checkBoxIds[i])
                                                                          {
                                                                            _selected = i;
                                                                            break;
                                                                          }
                                                                        }
                                                                        dayOpen[_selected] = isChecked;
                                                                        Logger.log("fatal", "Selected box => " + _selected + " : " + isChecked);

                                                                        if (_selected == 0)
                                                                        {
                                                                          if (isChecked)
                                                                          {
                                                                            for (int i = 1; i < 8; i++)
                                                                            {
                                                                              openTimes[i][0] = openTimes[0][0];
                                                                              openTimes[i][1] = openTimes[0][1];
                                                                              closeTimes[i][0] = closeTimes[0][0];
                                                                              closeTimes[i][1] = closeTimes[0][1];
                                                                              try
                                                                              {
                                                                                openTimeViews[i].setText(AppUtils.formatTime12h(openTimes[i][0] + ":" + openTimes[i][1]));
                                                                                closeTimeViews[i].setText(AppUtils.formatTime12h(closeTimes[i][0] + ":" + closeTimes[i][1]));
                                                                              }
                                                                              catch (ParseException e)
                                                                              {
                                                                                e.printStackTrace();
                                                                              }

                                                                              // Weekday boxes that were unchecked fire this
                                                                              // listener again as a weekday check; that only sets
                                                                              // their dayOpen entry.
                                                                              dayOpen[i] = true;
                                                                              dayCheckBoxes[i].setChecked(true);
                                                                            }

                                                                            if (timingTable.getVisibility() == View.VISIBLE)
                                                                              timingTable.setVisibility(View.GONE);
                                                                          }
                                                                          else if (timingTable.getVisibility() == View.GONE)
                                                                            timingTable.setVisibility(View.VISIBLE);
                                                                        }

                                                                        // A closed weekday means not every day is open, so
                                                                        // Daily is cleared; checking a weekday leaves Daily
                                                                        // unchanged.
                                                                        if (_selected != 0 && !isChecked)
                                                                        {
                                                                          dayOpen[0] = false;
                                                                          dayCheckBoxes[0].setChecked(false);
                                                                        }
                                                                      }
                                                                    };

  /**
   * Opens a 12-hour TimePickerDialog preset to the row's current opening time. The confirmed time
   * is stored in openTimes, shown on the label, and announced with that row's dayLabels toast.
   */
  OnClickListener     openTimeClickListener   = new OnClickListener()
                                              {
                                                private void setOpeningTime(final int selectedDay, final TimePicker view, final int h, final int m)
                                                {
                                                  Logger.log("fatal", "Selected time from => " + h + " : " + m);
                                                  try
                                                  {
                                                    openTimes[selectedDay][0] = h;
                                                    openTimes[selectedDay][1] = m;
                                                    openTimeViews[selectedDay].setText(AppUtils.formatTime12h(h + ":" + m));
                                                    AppUtils.showToast(getContext(), dayLabels[selectedDay]);
                                                  }
                                                  catch (ParseException e)
                                                  {
                                                    e.printStackTrace();
                                                  }

                                                  // A time picked on the Daily row while Daily is
                                                  // checked is copied to all seven weekdays, without
                                                  // further toasts; with Daily unchecked only row 0
                                                  // changes.
                                                  if (selectedDay == 0 && dayOpen[selectedDay]) for (int j = 1; j < 8; j++)
                                                  {
                                                    try
                                                    {
                                                      openTimes[j][0] = h;
                                                      openTimes[j][1] = m;
                                                      openTimeViews[j].setText(AppUtils.formatTime12h(h + ":" + m));
                                                    }
                                                    catch (ParseException e)
                                                    {
                                                      e.printStackTrace();
                                                    }
                                                  }
                                                }

                                                @Override
                                                public void onClick(View v)
                                                {
                                                  // Reported on the tap, before the dialog opens, so
                                                  // it fires even if the picker is then cancelled.
                                                  if (changeListener != null && notifyEnabled)
                                                    changeListener.onTimingChanged();

                                                  final int _textId = v.getId();
                                                  int _selected = -1;
                                                  for (int i = 0; i < 8; i++)
                                                  {
                                                    if (_textId == openTextIds[i])
                                                    {
                                                      _selected = i;
                                                      break;
                                                    }
                                                  }

                                                  // Copied into a final local for the lambda, which
                                                  // runs later when the user confirms a time.
                                                  final int _day = _selected;
                                                  new TimePickerDialog(v.getContext(), R.style.dialog_bg, (view, h, m) -> {
                                                    setOpeningTime(_day, view, h, m);
                                                  }, openTimes[_selected][0], openTimes[_selected][1], false).show();
                                                }
                                              };

  /**
   * Same flow as openTimeClickListener, but for closing times, using closeTextIds and closeTimes.
   */
  OnClickListener     closeTimeClickListener  = new OnClickListener()
                                              {
                                                private void setClosingTime(final int selectedDay, final TimePicker view, final int h, final int m)
                                                {
                                                  Logger.log("fatal", "Selected time to => " + h + " : " + m);
                                                  try
                                                  {
                                                    closeTimes[selectedDay][0] = h;
                                                    closeTimes[selectedDay][1] = m;
                                                    closeTimeViews[selectedDay].setText(AppUtils.formatTime12h(h + ":" + m));
                                                    AppUtils.showToast(getContext(), dayLabels[selectedDay]);
                                                  }
                                                  catch (ParseException e)
                                                  {
                                                    e.printStackTrace();
                                                  }

                                                  // Daily propagation works as for opening times: it
                                                  // happens only from row 0 and only while Daily is
                                                  // checked.
                                                  if (selectedDay == 0 && dayOpen[selectedDay]) for (int j = 1; j < 8; j++)
                                                  {
                                                    try
                                                    {
                                                      closeTimes[j][0] = h;
                                                      closeTimes[j][1] = m;
                                                      closeTimeViews[j].setText(AppUtils.formatTime12h(h + ":" + m));
                                                    }
                                                    catch (ParseException e)
                                                    {
                                                      e.printStackTrace();
                                                    }
                                                  }
                                                }

                                                @Override
                                                public void onClick(View v)
                                                {
                                                  if (changeListener != null && notifyEnabled)
                                                    changeListener.onTimingChanged();

                                                  final int _textId = v.getId();
                                                  int _selected = -1;
                                                  for (int i = 0; i < 8; i++)
                                                  {
                                                    if (_textId == closeTextIds[i])
                                                    {
                                                      _selected = i;
                                                      break;
                                                    }
                                                  }

                                                  final int _day = _selected;
                                                  new TimePickerDialog(v.getContext(), R.style.dialog_bg, (view, h, m) -> {
                                                    setClosingTime(_day, view, h, m);
                                                  }, closeTimes[_selected][0], closeTimes[_selected][1], false).show();
                                                }
                                              };

  /**
   * Signals any user edit without carrying data; callers read getTimings to get the new state.
   */
  public interface OnTimingChangeListener
  {
    public void onTimingChanged();
  }
}
