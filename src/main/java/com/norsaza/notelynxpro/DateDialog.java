/*
 * Shows a list of date formats, with the entry at currentDateIndex drawn in green, plus a checkbox
 * for adding the time. Tapping a row passes the row's position and the checkbox state to
 * DateAction.listAction. Pressing OK passes only the checkbox state to buttonAction. Either
 * choice, and Cancel, then dismisses the dialog. The checkbox state is copied into withTime, so
 * each row the adapter draws sets the box back to the user's last choice.
 */
package com.norsaza.notelynxpro;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class DateDialog extends AlertDialog {
	private DateAction dateAction;
	private ArrayAdapter<String> adapter;
	ListView listView;
	private String[] listItems;
	private Context context;
	private boolean night;
	/**
	 * Position in listItems to highlight; a value outside the list highlights no row.
	 */
	int currentDateIndex;
    /**
     * Starts as the caller's initial choice, then follows each tap on the checkbox through the
     * listener set in onCreate.
     */
    boolean withTime;

    /**
     * Both callbacks run just before the dialog dismisses itself; withTime is the checkbox state
     * at the moment of the tap.
     */
    public interface DateAction {
        public void listAction(int position, boolean withTime);
        public void buttonAction(boolean withTime);
    }

	public DateDialog(Context context, DateAction dateAction, String[] listItems,
                      boolean night, int currentDateIndex, boolean withTime) {
		super(context);
		this.context = context;
		this.listItems = listItems;
		this.night = false;
		this.dateAction = dateAction;
		this.currentDateIndex = currentDateIndex;
        this.withTime = withTime;
		// This must come before setContentView in onCreate, because Android rejects window feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date);
		adapter = new ArrayAdapter<String>(this.context, R.layout.list_name, listItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = null;
				// Reuses the recycled row when the ListView supplies one, and inflates a new row
				// only when it does not.
				if(convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.list_name, parent, false);
				} else {
					row = convertView;
				}
				TextView tv = (TextView) row.findViewById(R.id.tvDateText);
				tv.setText(listItems[position]);
				int fg = Color.BLACK;
                // The current-format highlight wins over the night text colour; any other row is
                // drawn in black otherwise.
                if (position == currentDateIndex) {
                    fg = Color.rgb(0, 127, 0);
                } else if (night) {
                    fg = Color.WHITE;
                }
				tv.setTextColor(fg);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				tv.setPadding(12, 0, 12, 0);
                // The checkbox is set again on each row render, to withTime, which follows the
                // user's taps on it.
                CheckBox cbTime = (CheckBox) findViewById(R.id.cbTime);
                cbTime.setChecked(withTime);
				return row;
			}
		};

		try {
			listView = (ListView) findViewById(R.id.dateListView);
			listView.setAdapter(adapter);
			listView.setBackgroundColor(night ? Color.rgb(31, 31, 31) : Color.WHITE);
			listView.setOnItemClickListener(mMessageClickedHandler);
			((CheckBox) findViewById(R.id.cbTime)).setOnCheckedChangeListener((cb, checked) -> withTime = checked);
			
			TextView tv = (TextView) findViewById(R.id.dateTitle);			
			tv.setText("Date Format");
			
			Button btn = (Button)findViewById(R.id.btnDateCancel);
			btn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					DateDialog.this.dismiss();
				}
			});
			
			btn = (Button)findViewById(R.id.btnDateOK);
			btn.setText("OK");
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
                    // Reads the box itself at click time, which after any tap holds the same value
                    // that the listener copied into withTime.
                    CheckBox cbTime = (CheckBox) findViewById(R.id.cbTime);
					dateAction.buttonAction(cbTime.isChecked());
					DateDialog.this.dismiss();
				}
			});
		} catch (Exception e) { }
	}
	
	/**
	 * Like OK, a row tap dismisses the dialog after reporting, so the callback should not expect
	 * the dialog to stay open.
	 */
	private OnItemClickListener mMessageClickedHandler = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            CheckBox cbTime = (CheckBox) findViewById(R.id.cbTime);
            dateAction.listAction(position, cbTime.isChecked());
			DateDialog.this.dismiss();
        }
    };
}
