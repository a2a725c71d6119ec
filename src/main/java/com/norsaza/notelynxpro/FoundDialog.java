/*
 * Shows a title and a tappable list of strings, and passes the user's choice to a FoundAction
 * callback. The constructor only stores its inputs. onCreate inflates the layout and builds an
 * adapter that renders each item. A list tap calls listAction with the row position. The second
 * button calls buttonAction with the stored ID list, which the dialog itself never reads. A tap on
 * a row or on either button closes the dialog.
 */
package com.norsaza.notelynxpro;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FoundDialog extends AlertDialog
{
	private Context context;
	private ArrayList<Long> alFoundID;
	private FoundAction foundAction;			//Custom action to be performed on item in foundlist
	private String[] listItems;
	private boolean night;
	private String title;
	private boolean isHyperlink;				//Is this a Find & Replace dialog (false), or hyperlinked search word dialog (true)
	private ArrayAdapter<String> adapter;
	ListView listView;
	
	public FoundDialog(Context c, FoundAction foundAction, ArrayList<Long> alFoundID, String[] listItems, String title, boolean isNightModeEnabled, boolean isHyperlink)
	{
		super(c);
		context = c;
		this.alFoundID = alFoundID;
		this.listItems = listItems;
		night = isNightModeEnabled;
		this.title = title;
		this.isHyperlink = isHyperlink;
		this.foundAction = foundAction;
		// This must run here, before onCreate sets the content view, because Android rejects
		// window features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  		//no window title
	}

	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.found);
	    
	    adapter = new ArrayAdapter<String>(context, R.layout.popup_row, listItems)
	    {
			@Override
			public View getView(int pos, View view, ViewGroup parent)
			{
				// Rows are recycled, so the layout is inflated only when the list supplies no old
				// view to reuse.
				if(view==null) view = getLayoutInflater().inflate(R.layout.popup_row, parent, false);
				TextView tvText = (TextView)view.findViewById(R.id.tvText);
				TextView tvBody = (TextView)view.findViewById(R.id.tvBody);
				String title = listItems[pos];
				tvBody.setMaxLines(MainActivity.maxLinesList);
				// This clears any body text left by a recycled row. Items without the separator,
				// or with maxLinesList at 0, then show an empty body.
				tvBody.setText("");
				if(title.contains("_sprtr_"))
				{
					// Text before the first "_sprtr_" marker is the row title, and the second
					// piece is the body.
					String[]strArr = title.split("_sprtr_");
					title = strArr[0];
					if(MainActivity.maxLinesList > 0)
					{
						String noteBody = strArr[1];
						// With maxLinesList = 3, the limit is 600, so a 900-char body is cut to
						// its first 600 chars before HTML parsing.
						int maxLen = MainActivity.maxLinesList*200;			//~200 chars per line
						if(noteBody.length() > maxLen) tvBody.setText(Html.fromHtml(noteBody.substring(0, maxLen)));
						else tvBody.setText(Html.fromHtml(noteBody));
						// The body uses a mid-grey: 190 on the dark background and 80 on the light
						// one.
						int gr = (night ? 190 : 80); tvBody.setTextColor(Color.rgb(gr, gr, gr));
						tvBody.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
						tvBody.setPadding(12, 0, 12, 0);
					}
				}
				tvText.setText(Html.fromHtml(title));
				tvText.setTextColor((night ? Color.WHITE : Color.BLACK));
				tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				tvText.setPadding(12, 0, 12, 0);
				return view;
			}
	    };

		try
		{		
		    listView = (ListView) findViewById(R.id.searchListView);
		    listView.setAdapter(adapter);
		    listView.setBackgroundColor(night ? Color.rgb(31, 31, 31) : Color.WHITE);
		    listView.setOnItemClickListener(mMessageClickedHandler);
		    
			((TextView)findViewById(R.id.searchTitle)).setText(title);
			Button btnCancel = (Button)findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
		         public void onClick(View view)
		         {
		        	 dismiss();
		         }
		    });

			Button btnCopyAll = (Button)findViewById(R.id.btnCopyAll);
			// Only the label depends on isHyperlink; the click always runs the same buttonAction
			// callback.
			btnCopyAll.setText(isHyperlink ? "New Note" : "Copy to Clipboard");
			btnCopyAll.setOnClickListener(new View.OnClickListener()
			{
			 public void onClick(View view)
				{
					foundAction.buttonAction(alFoundID);
					dismiss();
				}
			});		    
		}
	    catch(Exception e){}		
	}

	public interface FoundAction
	{
		//Action to perform when button in dialog clicked
		public abstract void buttonAction(ArrayList<Long> alFoundID);
		public abstract void listAction(int position);
	}
	

	private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener()
	{
	    public void onItemClick(AdapterView<?> parent, View v, int position, long ID)
	    {
			// The position indexes listItems, the array shown in the list.
			foundAction.listAction(position);
			dismiss();
	    }
	};  
}
