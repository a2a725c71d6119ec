/*
 * Shows a list of menu rows in a dialog without a window title. Tapping a row passes its position
 * to the ReadyListener and then dismisses the dialog. Rows use the title and "_sprtr_" body
 * layout, and the night flag picks dark or light colors for the rows and the list background.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class Popup_menu extends AlertDialog
{
	private Context context;
	private ArrayAdapter<String> adapter;
	private ReadyListener readyListener;
	private String[] menuItems;
	private boolean night;
	private String popupTitle;
	/**
	 * Marks where a row's title ends and its body preview begins.
	 */
	public static final String SEPARATOR = "_sprtr_";

	private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView parent, View v, int position, long id)
		{
			// The listener is called before dismiss, so it runs while the dialog is still open.
			readyListener.ready(position);
			Popup_menu.this.dismiss();
		}
	};

	public Popup_menu (Context context, String[] menuItems, ReadyListener readyListener,
					   boolean night, String popupTitle, boolean wideDisplay)
	{
		super(context);

		this.context = context;
		this.menuItems = menuItems;
		this.readyListener = readyListener;
		this.night = night;
		this.popupTitle = popupTitle;

		// Must come before setContentView, which runs later in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_menu);

        adapter = new ArrayAdapter<String>(context, R.layout.popup_row, menuItems)
        {
            public View getView(int position, View convertView, ViewGroup parent)
            {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.popup_row, parent, false);

                TextView titleView = (TextView) convertView.findViewById(R.id.tvText);
                TextView bodyView  = (TextView) convertView.findViewById(R.id.tvBody);

                // The trailing spaces keep a non-empty part after the separator, so parts[1]
                // exists even when an item ends with "_sprtr_". An item without a separator keeps
                // these spaces after its title.
                String title = menuItems[position] + "                                              ";
                bodyView.setMaxLines(MainActivity.maxLinesList);
                // Cleared on every call because a row may be recycled from an earlier item.
                bodyView.setText("");

                if (title.contains(SEPARATOR))
                {
                    String parts[] = title.split(SEPARATOR);
                    title = parts[0]; // real title
                    // Allows 200 characters per allowed line, so maxLinesList 2 shows at most 400
                    // characters.
                    int showLen = MainActivity.maxLinesList * 200;
                    String body = parts[1];
                    int bodyLen = body.length();

                    // A body made only of padding spaces still passes bodyLen > 0 and is shown as
                    // blank text.
                    if (MainActivity.maxLinesList > 0 && bodyLen > 0)
		            {
						if (bodyLen > showLen) body = body.substring(0,showLen);
						bodyView.setText(body);

						int shade = night? 190: 80;

						bodyView.setTextColor(Color.rgb(shade,shade,shade));
						bodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
						bodyView.setPadding(12, 0, 12, 0);
		            }
                }

                titleView.setText(title);
                titleView.setTextColor(night ? Color.WHITE : Color.BLACK);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                titleView.setPadding(12,0,12,0);

                return convertView;
            }
        };

        ListView lv = (ListView) findViewById(R.id.PopupListView);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(mMessageClickedHandler);

        lv.setBackgroundColor(night? Color.rgb(31,31,31) : Color.WHITE);

        TextView title = (TextView) findViewById(R.id.popupTitle);
        title.setText(popupTitle);
    }

	public interface ReadyListener
	{
		void ready(int position);
	}
}
