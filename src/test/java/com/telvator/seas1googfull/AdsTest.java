/*
 * Robolectric tests of the ad rotation: mgrAds putting an ad view on screen and taking it off, the
 * weighted choice of bfgadPackage with its date and type filters, creating and tapping bfgadsView
 * along with its type filter, and each animation class reaching its callback. Ad packages are
 * built from JSON assembled by ad and adPackage. Tap notifications and finished animations are
 * collected in received through record and done, which the notification center and the animations
 * call back by name.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.animationAlpha;
import com.telvator.bfglib.animationNone;
import com.telvator.bfglib.animationSlide;
import com.telvator.bfglib.bfgAdsController;
import com.telvator.bfglib.bfgad;
import com.telvator.bfglib.bfgadPackage;
import com.telvator.bfglib.bfgadsAnimation;
import com.telvator.bfglib.bfgadsView;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.HashSet;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    private final GameHost host = new GameHost();
    /**
     * Holds notification objects from record and animations from done, in the order they arrive.
     */
    public final List<Object> received = new ArrayList<Object>();

    /**
     * Registered by name in the tap test, so the name and signature must stay in step with that
     * string.
     */
    public void record(NSNotification n)
    {
        received.add(n.getObject());
    }

    /**
     * Passed by name to startAnimation as the callback for a finished animation.
     */
    public void done(bfgadsAnimation animation)
    {
        received.add(animation);
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    @Test
    public void mgrAdsBringsAnAdOnAtTheBottomAndTakesItOff() throws Exception
    {
        MainActivity main = host.launch();
        // Android draws the resumed activity; view animations run only in a drawn window.
        main.mgrAds(1);
        // Polls until a bfgadsView appears anywhere under the decor view.
        host.waitFor("an ad on screen", () -> GameHost.find(main.getWindow().getDecorView(), bfgadsView.class) != null);
        bfgadsView ad = GameHost.find(main.getWindow().getDecorView(), bfgadsView.class);
        host.pass(100);
        assertTrue(ad.isShown());
        // 50 pixels high, with its bottom on the parent's bottom edge: the ad sits at the bottom
        // of the screen.
        assertEquals(50, ad.getHeight());
        assertEquals(((View)ad.getParent()).getHeight(), ad.getBottom());
        // The ad is detached again without any further call from the test.
        host.waitFor("the ad taken off", () -> ad.getParent() == null);
    }

    @Test
    public void weightedChoiceNeverRepeatsTheLastAdWhenAnotherExists() throws Exception
    {
        host.launch();
        // Weights 5 and 1: although "a" is five times as likely, each choice must differ from the
        // one before, so the twenty draws alternate between a and b.
        bfgadPackage ads = adPackage(ad("a", "bfg", 5, "") + "," + ad("b", "bfg", 1, ""));
        String last = null;
        for (int i = 0; i < 20; i++)
        {
            String chosen = ads.chooseAd().getbundleIdentifier();
            assertNotEquals(last, chosen);
            last = chosen;
        }
        // With a single ad there is no other to switch to, so the same instance comes back each
        // time.
        ads = adPackage(ad("a", "bfg", 2, ""));
        assertSame(ads.chooseAd(), ads.chooseAd());
    }

    @Test
    public void adsOutsideTheirDatesOrOfTypeAppleAreLeftOut() throws Exception
    {
        host.launch();
        // Only "now" is within its dates and of an allowed type: "apple" is left out by its type,
        // "ended" and "later" by their dates.
        bfgadPackage ads = adPackage(ad("ended", "bfg", 1, ",\"end_datetime\":\"2000-01-01 00:00:00\"")
                + "," + ad("later", "bfg", 1, ",\"start_datetime\":\"2999-01-01 00:00:00\"")
                + "," + ad("apple", "apple", 1, "")
                + "," + ad("now", "bfg", 1, ",\"start_datetime\":\"2000-01-01 00:00:00\",\"end_datetime\":\"2999-01-01 00:00:00\""));
        // Ten draws, and every one must be "now", since it is the only ad left.
        for (int i = 0; i < 10; i++)
        {
            assertEquals("now", ads.chooseAd().getbundleIdentifier());
        }
    }

    @Test
    public void onlyAllowedTypesGetAViewLoadedWithTheImageThatPostsItsAction() throws Exception
    {
        MainActivity main = host.launch();
        // record receives the object of each tap notification.
        NSNotificationCenter.defaultCenter().addObserver(this, "record", "BFGADS_NOTIFICATION_TAPACTION", null);
        bfgAdsController controller = new bfgAdsController();
        // Loads the ad package the game ships, which holds the ads "bonus" and "shop" used below.
        controller.initWithActivity(main, 0, 2);
        bfgad bonus = controller.getadPackage().getads().get("bonus");
        bfgadsView view = bfgadsView.createFromAd(bonus, controller, 0);
        assertTrue(view.isLoaded());
        view.performClick();
        // The tap posted a single notification, and its object is the ad's identifier.
        assertEquals(List.of("bonus"), received);

        bfgad shop = controller.getadPackage().getads().get("shop");
        // An image that cannot be found still gives a view, but the view is not loaded.
        shop.setimageFileName("missing.png");
        assertFalse(bfgadsView.createFromAd(shop, controller, 0).isLoaded());
        // With "allowed_ad_types" listing only "other", the bonus ad's type is not allowed and no
        // view is created.
        bfgSettings.set("allowed_ad_types", new Vector<String>(List.of("other")));
        assertNull(bfgadsView.createFromAd(bonus, controller, 0));
    }

    @Test
    public void eachAnimationReachesItsCallbackUnlessStopped() throws Exception
    {
        MainActivity main = host.launch();
        bfgAdsController controller = new bfgAdsController();
        controller.initWithActivity(main, 0, 2);
        bfgad ad = controller.getadPackage().getads().get("shop");
        // views[0] gets 1 as the last argument of startAnimation and still lasts 2000 ms, so its
        // duration follows this 2-second transition time.
        ad.settransitionTime(2);
        LinearLayout box = new LinearLayout(main);
        box.setOrientation(LinearLayout.VERTICAL);
        // A vertical box filling the content view holds the five views so each of them gets laid
        // out.
        main.addContentView(box, new ViewGroup.LayoutParams(-1, -1));
        // Five cases: slide on, slide off, fade off, no animation on, and a fade on that is
        // destroyed before it runs.
        bfgadsAnimation[] animations = {new animationSlide(), new animationSlide(), new animationAlpha(), new animationNone(), new animationAlpha()};
        String[] modes = {"on", "off", "off", "on", "on"};
        bfgadsView[] views = new bfgadsView[5];
        for (int i = 0; i < 5; i++)
        {
            views[i] = bfgadsView.createFromAd(ad, controller, 0);
            box.addView(views[i]);
            animations[i].initWithView(views[i], ad);
            // Each animation calls done on this test when it finishes.
            animations[i].startAnimation(this, "done", modes[i], i == 0 ? 1 : 2);
        }
        // Destroyed before the looper runs: it must never report back, and its view ends up with
        // no animation.
        animations[4].destroy();
        // Runs the looper so the other four finish and call back.
        host.idle();
        // Compared as sets, because the order of the callbacks is not fixed.
        assertEquals(Set.of(animations[0], animations[1], animations[2], animations[3]), new HashSet<Object>(received));
        assertEquals(2000, views[0].getAnimation().getDuration());
        // Half way: the slide on from the top is above its place, the slide off to the bottom below.
        assertTrue(halfWayY(views[0]) < -10);
        assertTrue(halfWayY(views[1]) > 10);
        // A slide off leaves its view invisible.
        assertEquals(View.INVISIBLE, views[1].getVisibility());
        assertNull(views[4].getAnimation());
    }

    /** Robolectric steps an animation before layout sizes its view: size it as a device's drawing does. */
    private static float halfWayY(View view)
    {
        Animation a = view.getAnimation();
        // The view's size gives the animation the distance its offsets are computed from. The
        // transformation is taken 1000 ms after the start, half of the 2000 ms duration, and its Y
        // translation is read from the matrix.
        a.initialize(view.getWidth(), view.getHeight(), 0, 0);
        Transformation t = new Transformation();
        a.getTransformation(a.getStartTime() + 1000, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    private static String ad(String name, String type, int weight, String more)
    {
        // Builds one ad entry keyed and identified by name, with the English image ad_shop_en.png.
        // Any extra fields go in more, which must begin with a comma.
        return "\"" + name + "\":{\"identifier\":\"" + name + "\",\"type\":\"" + type + "\",\"weight\":" + weight
                + more + ",\"images\":{\"en\":\"ad_shop_en.png\"}}";
    }

    private static bfgadPackage adPackage(String ads)
    {
        bfgadPackage result = new bfgadPackage();
        // Starts from an empty ad table before loadRules runs.
        result.setads(new Hashtable<String, bfgad>());
        result.loadRules(bfgSettings.readFromJSON("{\"ads\":{" + ads + "}}", null));
        // Built after loadRules, so the weight list covers the ads just loaded.
        result.createWeightList();
        return result;
    }

}
