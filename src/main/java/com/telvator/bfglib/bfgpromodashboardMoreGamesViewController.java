package com.telvator.bfglib;

import android.view.View;

import java.util.Hashtable;

/**
 * The More Games screen: the dashboard with the promo from promo.php in place of the main title.
 * A tap on the promo closes the screen like the close button and opens the promo's "url".
 */
public class bfgpromodashboardMoreGamesViewController extends bfgpromodashboardViewController
{
	@Override
	protected void onInitDashboard(){
		// Shown over the game with its close button.
		bfgManager.sharedInstance().setWindowed(true);
		mMainTitle = new bfgpromodashboardMoreGamesView(this);
	}

	@Override
	public void onStart(){
		super.onStart();
		// back leaves the game running
		onlyDismissDashboard = true;
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Runs after the usual back handling, so the screen is dismissed before the manager drops
		// More Games.
		bfgManager.sharedInstance().removeMoreGames();
	}

	@Override
	public void onClick(View v){
		if (v.getId() == bfgpromodashboardMoreGamesView.PROMOBUTTON_ID){
			Hashtable<String, Object> promo = bfgUtils.readFromPrefs(this, "promoJSON", null);
			// Closes through the close button's path first, then opens the promo's url. A stored
			// promo without a url only closes.
			super.onClick(findViewById(CLOSEBUTTON_ID));
			if (promo != null && promo.get("url") != null)
				bfgManager.sharedInstance().navigateToURL((String)promo.get("url"), false);
		}
		else super.onClick(v);
	}
}
