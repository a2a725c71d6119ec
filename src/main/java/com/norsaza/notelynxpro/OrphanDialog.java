/*
 * Shows a list of note entries with two actions, Recover and Purge, whose Runnables come from the
 * caller. Each entry is a title, optionally followed by "_sprtr_" and a body preview. onCreate
 * builds an adapter that splits these per row and colors the rows from the night field. Either
 * button runs its Runnable first and then cancels the dialog.
 */
package com.norsaza.notelynxpro;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class OrphanDialog extends AlertDialog
{
	private Context context;
	private ArrayAdapter<String> adapter;
	private String[] listItems;
	private boolean night;
	private String popupTitle;
	private boolean wideDisplay;
	private Runnable recover;
	private Runnable purge;

	public OrphanDialog (Context context, String[] listItems,
						 boolean night, String popupTitle, boolean wideDisplay,
						 Runnable recover, Runnable purge)
	{
		super(context);

		this.context = context;
		this.listItems = listItems;
		this.night = false;
		this.popupTitle = popupTitle;
        this.wideDisplay = wideDisplay;
        this.recover = recover;
        this.purge = purge;

        // The title bar must be removed before content is set, and content is set later in
        // onCreate, so it is requested here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orphan_dialog);

        adapter = new ArrayAdapter<String>(context, R.layout.popup_row,listItems)
        {
            public View getView(int position, View convertView, ViewGroup parent)
            {
				// A row is inflated only when no recycled view is given. A recycled row gets its
				// body reset to empty below, so an earlier preview does not linger.
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.popup_row, parent, false);

                TextView titleView = (TextView) convertView.findViewById(R.id.tvText);
                TextView bodyView  = (TextView) convertView.findViewById(R.id.tvBody);

                String title = null;

                try
                {
					title = listItems[position];
                    bodyView.setMaxLines(MainActivity.maxLinesList);
                    bodyView.setText("");

                    if (title.contains("_sprtr_"))
                    {
                        String parts[] = title.split("_sprtr_");
                        title = parts[0]; // real title
                        if (MainActivity.maxLinesList > 0)
                        {
                            // If the item ends with the separator, split drops the empty tail and
                            // this throws. The catch below still leaves the title taken from
                            // parts[0] for the row.
                            String body = parts[1];
                            int bodyLen = body.length();
                            // The preview is cut to 200 characters per allowed line, so with
                            // maxLinesList 3 a 1000-character body shows its first 600.
                            int showLen = MainActivity.maxLinesList * 200;
                            if (bodyLen > showLen) body = body.substring(0,showLen);
                            bodyView.setText(body);

                            // Sets the grey level of the preview: light grey on the dark
                            // background, dark grey on white.
                            int shade = night? 190: 80;

                            bodyView.setTextColor(Color.rgb(shade,shade,shade));
                            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                            bodyView.setPadding(12, 0, 12, 0);
                        }
                    }
                }
                catch (Exception e) { e.printStackTrace(); }

                titleView.setText(title);
                titleView.setTextColor(night? Color.WHITE : Color.BLACK);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                titleView.setPadding(12,0,12,0);

                return convertView;
            }
        };

        ListView lv = (ListView) findViewById(R.id.orphanListView);
        lv.setAdapter(adapter);
        lv.setBackgroundColor(night? Color.rgb(31,31,31) : Color.WHITE);

        TextView title = (TextView) findViewById(R.id.orphanTitle);
        title.setText(popupTitle);

        Button button;
        button = (Button) findViewById(R.id.btnRecover);

        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The callback runs while the dialog is still showing. cancel then notifies any
                // cancel listener before dismissing.
                recover.run();
                OrphanDialog.this.cancel();
            }
        });

        button = (Button) findViewById(R.id.btnPurge);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                purge.run();
                OrphanDialog.this.cancel();
            }
        });
    }

	public interface ReadyListener
	{
		void ready(int position);
	}
}
