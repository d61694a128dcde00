/*
 * A loading panel: setup() puts a "connecting" message centered at the top and a cancel button
 * centered under it. Both texts come from bfgStrings keys. The button starts disabled until
 * enableCancelButton turns it on, and setup() must run first because it creates the button.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class bfgpromodashboardLoadingView extends RelativeLayout {
	// CONSTANTS -----
	private static final int MESSAGETEXT_ID = 0x2711;
	/**
	 * The button is placed with a BELOW rule that refers to the message's ID.
	 */
	private static final int CANCELBUTTON_ID = 0x2712;	
	
	// Fields -----
	private TextView messagetext;
	private Button cancelbutton;
	
	
	// Methods: Lifecycle -----
	public bfgpromodashboardLoadingView(Context _context) {
		super(_context);
	}

	// Adds the "connecting" message and a disabled cancel button below it
	public void setup() {
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			{
				messagetext = new TextView(getContext());
				
				// align to center of parent
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				// position at the top
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				messagetext.setId(MESSAGETEXT_ID);
				messagetext.setText(bfgStrings.stringFromKey("bfgpromodashboard/connecting"));
				messagetext.setLayoutParams(lp);
				addView(messagetext);			
			}
		}
		
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			{
				cancelbutton = new Button(getContext());
				
				// align to center of parent
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				lp.addRule(RelativeLayout.BELOW, MESSAGETEXT_ID);
				
				cancelbutton.setId(CANCELBUTTON_ID);
				cancelbutton.setText(bfgStrings.stringFromKey("bfgpromodashboard/cancel"));
				// The button stays unusable until a caller passes true to enableCancelButton.
				cancelbutton.setEnabled(false);
				cancelbutton.setLayoutParams(lp);
				addView(cancelbutton);
			}
		}
	}

	public void enableCancelButton(boolean bEnable) {
		cancelbutton.setEnabled(bEnable);
	}
}
