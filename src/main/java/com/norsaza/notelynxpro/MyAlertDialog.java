/*
 * Builds and at once shows an alert with the given title, message and one OK button.
 */
package com.norsaza.notelynxpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyAlertDialog 
{
	Context ctx;
	AlertDialog dialog;
	String title, msg;

	public MyAlertDialog(Context ctx, String title, String msg)
	{
		this.ctx = ctx;
		this.title = title;
		this.msg = msg;

		dialog = new AlertDialog.Builder(ctx)
		.setMessage(msg)
		.setTitle(title)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{

			}
		})
		.create();

		dialog.show();
	}
}
