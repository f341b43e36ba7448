/*
 * Lets the user pick a time on a 24-hour picker and returns it as a zero-padded "HH:mm" string.
 * newInstance stores the title resource and the starting time in the arguments and keeps the
 * listener in a field. onCreateDialog parses the starting time into the picker, and the OK button
 * passes the picker's value to onTimeSet.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.R;
import allen.town.focus.reader.util.BundleBuilder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class DarkTimePickDialog extends AppCompatDialogFragment {

  private TimeListener listener;

  /**
   * Values below 10 get a leading zero. For example, 7 and 5 give "07:05", while 13 and 30 give
   * "13:30". Because hours run from 0 to 23, the result always has two digits on each side.
   */
  private void onTimeSet(TimePicker timePicker, DialogInterface dialogInterface, int buttonId) {
    int hour = timePicker.getCurrentHour();
    int minute = timePicker.getCurrentMinute();
    String hourString = hour + "";
    String minuteString = minute + "";
    if (hour < 10) {
      hourString = "0" + hour;
    }
    if (minute < 10) {
      minuteString = "0" + minute;
    }
    if (listener != null) {
      listener.onTimeSelected(hourString + ":" + minuteString);
    }
    dismiss();
  }

  public static DarkTimePickDialog newInstance(@StringRes int title, String time, TimeListener listener) {
    DarkTimePickDialog timePickerDialog = new DarkTimePickDialog();
    // The listener is held only in this field, so it is not restored if the fragment is recreated.
    timePickerDialog.listener = listener;

    Bundle args = BundleBuilder.create()
            .addInt("arg_title", title)
            .addString("arg_time", time)
            .getBundle();
    timePickerDialog.setArguments(args);

    return timePickerDialog;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.time_pick_dialog, null);
    TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
    timePicker.setIs24HourView(Boolean.TRUE);
    // arg_time must contain a colon with an integer on each side, such as "22:00". Anything else
    // throws during the split or the parse.
    String time = getArguments().getString("arg_time");
    String hour = time.split(":")[0];
    String min = time.split(":")[1];
    timePicker.setCurrentHour(Integer.parseInt(hour));
    timePicker.setCurrentMinute(Integer.parseInt(min));
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(getArguments().getInt("arg_title"))
            .setView(view)
            .setNegativeButton(R.string.cancel, (dialogInterface, buttonId) -> dialogInterface.dismiss())
            .setPositiveButton(R.string.ok, (dialogInterface, buttonId) -> {
              DarkTimePickDialog.this.onTimeSet(timePicker, dialogInterface, buttonId);
            })
            .create();
    ButtonColorHelper.applyButtonColors(alertDialog);
    return alertDialog;
  }

  public interface TimeListener {

    void onTimeSelected(String time);
  }
}
