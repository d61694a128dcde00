/*
 * Gives the game side plain methods for reaching the platform. Most forward to
 * MainActivity.sharedInstance(), which posts them to its UI-thread handlers; the rest call the bfg
 * library directly or return fixed answers. The reporting methods turn game mode, type, chapter
 * and level numbers into readable strings for bfgReporting or bfgGameReporting. Leaderboard calls
 * map mode names to board ids whose suffix depends on URSEConf.Build. Forwarding calls need
 * MainActivity's onCreate to have set the shared instance first.
 */
package com.telvator.seas1googfull;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReporting;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NativeBridge {
	
	//
	// 	FIELDS
	//
	private Activity mActivity;
	
	//
	// 	HELPERS
	//
	public static String getNameDevice() {
		return(Build.MODEL);
	}
	
	/**
	 * Ids 1 to 13 each map to a fixed name, so chapter 3 gives 04_March; any other id gives "xz".
	 */
	private String getChapterName (int chapter_id) {
		String chapter_name;
		switch (chapter_id) {
		case 1:
			chapter_name = "02_January";
			break;
		case 2:
			chapter_name = "03_February";
			break;
		case 3:
			chapter_name = "04_March";
			break;
		case 4:
			chapter_name = "05_April";
			break;
		case 5:
			chapter_name = "06_May";
			break;
		case 6:
			chapter_name = "07_June";
			break;
		case 7:
			chapter_name = "08_Jule";
			break;
		case 8:
			chapter_name = "09_August";
			break;
		case 9:
			chapter_name = "10_September";
			break;
		case 10:
			chapter_name = "11_October";
			break;
		case 11:
			chapter_name = "12_November";
			break;
		case 12:
			chapter_name = "01_Snow Queen";
			break;
		case 13:
			chapter_name = "01_Witch Crow";
			break;
		default:
			chapter_name = "xz";
			break;
		}
		return chapter_name;
	}
	
	/**
	 * Used only by FA_SkipMiniGame; values outside 0 to 3 give an empty string.
	 */
	private String getGameTypeName (int game_type) {
		String game_type_name;
		switch (game_type) {
		case 0:
			game_type_name = "Match3";
			break;
		case 1:
			game_type_name = "Hidden Object";
			break;
		case 2:
			game_type_name = "Spotting the Differences";
			break;
		case 3:
			game_type_name = "Puzzle";
			break;
			
		default:
			game_type_name = "";
			break;
		}
		return game_type_name;
	}

	public String getNameStore() {
		return(URSEConf.Target.toString());
	}
	//
	//	CONSTRUCTOR
	//
    public NativeBridge(Activity currentActivity) {
        mActivity = currentActivity;
    }
    
    //
    //	INTERFACE
    //


    public void ShowDashboard(){
    };
    
    /**
     * Sends 1 to mgrIndicator, which builds and shows the overlay; HideIndicatorView sends 0 to
     * hide it.
     */
    public void ShowIndicatorView(){
    	MainActivity.sharedInstance().mgrIndicator(1);
    };
    
    
    public void HideIndicatorView(){
    	MainActivity.sharedInstance().mgrIndicator(0);
    };
    
    
    /**
     * true selects the main-menu rating flow; bRateIt passes false, giving the immediate prompt
     * and marking app_rated.
     */
    public void bRateItNow(){
    	MainActivity.sharedInstance().Rate(true);
    };
    
    public void bRateIt(){
    	MainActivity.sharedInstance().Rate(false);
    };
    
    
    public void bBuyNow(){
    	MainActivity.sharedInstance().BeginPurchase();
    };
    
    public void bAlreadyPaid(){
    	MainActivity.sharedInstance().RestorePurchase();
    }
    

    public void biSplash(){
    	bfgSplash.displayNewsletter(mActivity);
    };
    
    public void bMoreGames(){
    	bfgManager.sharedInstance().showMoreGames();
    };
    
    public void bTellaFriend(){
    	bfgSplash.displayTellFriend(mActivity);
    }
    
    public void bSendFeedback(){
    	
    	
    }
    
    public void ShowAds(){
        // The ads message goes out only in freemium builds, but the flag below is set in every
        // build, so Back goes to Unity even when no ads were started.
        if (URSEConf.Build == URSEConf.BUILDS.freemium)  {
        	MainActivity.sharedInstance().mgrAds(1);
        }
        MainActivity.bfgAdsIsActive = true;
    };
    

    public void HideAds(){
        // The hide message and the flag reset happen in every build.
        MainActivity.sharedInstance().mgrAds(0);
        MainActivity.bfgAdsIsActive = false;
    };
    
    
    public void GC_Initialise(){}
    
    public void GC_ResetAchievements(){
    	MainActivity.sharedInstance().ResetAchievements();
    }
    
    public void GC_ShowAchievements(){
    	MainActivity.sharedInstance().ShowAchievements();
    }
    
    
    public void FA_StartGame(){}
    
    public void FA_EndGame(){}
    
    
    public void OpenURL(String link_type){		
    	MainActivity.sharedInstance().shownet(link_type);
    };
    
    
    public void GC_ShowLeaderboard(String lb_id){
        // Each build type maps its names to its own boards: "Arcade" gives arcade_HD in freemium
        // and arcade_HD_Full otherwise. A null or unknown name falls back to that build's quest
        // board.
        if (URSEConf.Build == URSEConf.BUILDS.freemium)  {
			if(lb_id==null){lb_id="quest_HD";}
                
			if(lb_id.equalsIgnoreCase("Adventure")){
				lb_id = "quest_HD";
			}else
			{
				if(lb_id.equalsIgnoreCase("Arcade")){
					lb_id = "arcade_HD";
				}else
				{
					if(lb_id.equalsIgnoreCase("TrophyWay")){
						lb_id = "trophyWay_HD";
					}else{
						lb_id = "quest_HD";
					}
				}
			}
        }else
        {
			if(lb_id==null){lb_id="quest_HD";}
                
           if(lb_id.equalsIgnoreCase("Adventure")){
				lb_id = "quest_HD_Full";
			}else
			{
				if(lb_id.equalsIgnoreCase("Arcade")){
					lb_id = "arcade_HD_Full";
				}else
				{
					if(lb_id.equalsIgnoreCase("TrophyWay")){
						lb_id = "trophyWay_HD_Full";
					}else{
						lb_id = "quest_HD_Full";
					}
				}
			}
        }
           
      
    	
    	MainActivity.sharedInstance().ShowLeaderboard(lb_id);
    }
    
    public void setWallpaper(String wallpaper){
    	
    }
    
    public boolean AppAlreadySubscription(){
    	// Reports whether the newsletter sign-up has been sent.
    	return (bfgSplash.getNewsletterSent());
    }
    
    public boolean bfgModulesIsActive(){
    	return(false);
    }
    
    public boolean isDemoBuild(){
        return false;
    }
    
	public boolean AppAlreadyPurchased() {
		return true;
	}
    
    
    public boolean AppAlreadyRated() {
        // Missing flags read as false, so the result is true once the player has either rated this
        // version or declined.
        boolean ratedCurrentVersion = bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false);
        boolean declinedToRate = bfgSettings.getBoolean("kbfgRatingDeclinedToRate", false);
        if(ratedCurrentVersion == false && declinedToRate == false){
        	return false;	
        }else{
        	return true;
        }
    }
    
    
    
    
    public void GC_SendAchievements(String ac_id, int progress){
    	MainActivity.sharedInstance().SendAchievement(ac_id,progress);
    }
    
    /**
     * Maps the ids to the boards GC_ShowLeaderboard shows; non-freemium builds use the _Full suffix. A null
     * lb_id throws here.
     */
    public void GC_SendLeaderboard(String lb_id, int score) {
    	Log.i("LeaderBoard","GC_Leaderboard_Send");
		String key;
		if(URSEConf.Build == URSEConf.BUILDS.freemium){	
			if(lb_id.equalsIgnoreCase("Adventure")){
				key = "quest_HD";
			}else
			{
				if(lb_id.equalsIgnoreCase("Arcade")){
					key = "arcade_HD";
				}else
				{
					if(lb_id.equalsIgnoreCase("TrophyWay")){
						key = "trophyWay_HD";
					}else{
						key = "quest_HD";
					}
				}
			}
		
		}else{
			if(lb_id.equalsIgnoreCase("Adventure")){
				key = "quest_HD_Full";
			}else
			{
				if(lb_id.equalsIgnoreCase("Arcade")){
					key = "arcade_HD_Full";
				}else
				{
					if(lb_id.equalsIgnoreCase("TrophyWay")){
						key = "trophyWay_HD_Full";
					}else{
						key = "quest_HD_Full";
					}
				}
			}
		}    
    	MainActivity.sharedInstance().SendLeaderboard(key, score);    	
    }
    
    /**
     * Reads versionName from the package manager; any exception is printed and the empty string
     * returned, and a null versionName comes back as the text "null".
     */
    public String GetBuildVersion() {
        String curVersion = "";
        int curVerCode = 0;
        Context context = bfgManager.getBaseContext();
        try {
            curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            curVerCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception err) {
            System.out.println("Err ++> " + err.getMessage());		
        }
        
        return("" + curVersion	);
    }
   
    public void FA_StartLevel(String game_mode, int game_type, int chapter_id, int level_id) {
    	Log.i("Flurry", String.format("FA_StartLevel mode:%s episod:%d level:%d",game_mode,chapter_id,level_id));
    	// Adventure is reported as Story, and chapters 1 to 5 map to seasons while others leave
    	// the season empty.
    	if(game_mode.equalsIgnoreCase("Adventure")) 
    	{
    		game_mode = "Story";
		}
		String game_season = "";
		switch (chapter_id) {
		case 1:
			game_season = "1_SPRING";
			break;
		case 2:
			game_season = "2_SUMMER";
			break;
		case 3:
			game_season = "3_AUTUMN";
			break;
		case 4:
			game_season = "4_WINTER";
			break;
		case 5:
			game_season = "5_SnowQueen";
			break;
		default:
			break;
		}
		// Zero-pads to three digits, so level 7 becomes "Level = 007"; logLevelStart receives only
		// this text.
		String str_game_level = String.format("Level = %03d", level_id);
		Map<String, String> params = new HashMap<String, String>();	
		params.put("game_mode", game_mode);
		params.put("season", game_season);
		params.put("level", str_game_level);
		
		bfgGameReporting.sharedInstance().logLevelStart(str_game_level);
    }

    
    public void FA_EndLevel(String game_mode, int game_type, int chapter_id, int level_id) {
		String str_game_level = String.format("Level = %03d", level_id);
		bfgGameReporting.sharedInstance().logLevelFinished(str_game_level);
    }

    
    /**
     * For game_type 1, chapter 2 and level 12 the minigame_skipped event carries Hidden Object,
     * 03_February and "Level = 012", with Adventure renamed Story.
     */
    public void FA_SkipMiniGame(String game_mode, int game_type, int chapter_id, int level_id) {
    	String event_name = "minigame_skipped";
    	String chapter_name = getChapterName(chapter_id);
    	String game_type_name = getGameTypeName(game_type);
    	String str_game_level = String.format("Level = %03d", level_id);
    	if(game_mode.equalsIgnoreCase("Adventure")) {
    		game_mode = "Story";
		}
        
		Map<String, String> params = new HashMap<String, String>();
		params.put("game_mode", game_mode);
		params.put("game_type", game_type_name);
		params.put("chapter", chapter_name);
		params.put("level", str_game_level);
		
		bfgReporting.sharedInstance().logEvent(event_name, params);
    	
    }
    
    
    /**
     * Sends the event with a single parameter pair.
     */
    public void FA_ReportingEvent(String event_name, String param_name, String param_value) {
    	Map<String, String> params = new HashMap<String, String>();	
		params.put(param_name, param_value);
		
		bfgReporting.sharedInstance().logEvent(event_name, params);
    }

    public void FA_logMainMenuShown() {
    	bfgGameReporting.sharedInstance().logMainMenuShown();
    }
    
    public void FA_logRateMainMenuCanceled() {
    	bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
    }

    public void FA_logOptionsShown() {
    	bfgGameReporting.sharedInstance().logOptionsShown();
    }

    public void FA_logPurchaseMainMenuShown() {
    	bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
    }
    
    
    public void FA_logPurchasePayWallShown() {
    	// A fresh random UUID is generated on each call, giving every paywall showing its own id.
    	UUID idPayWall = UUID.randomUUID();
    	bfgGameReporting.sharedInstance().logPurchasePayWallShown(idPayWall.toString());
    }
    
    public void FA_logGameCompleted() {
    	bfgGameReporting.sharedInstance().logGameCompleted();
    }
    

}
