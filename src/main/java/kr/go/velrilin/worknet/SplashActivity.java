/*
 * Shows an intro screen with a looping frame animation on top of the Cordova web view until the
 * caller hides it. createViews builds a RelativeLayout holding the web view and then the intro
 * view, so the intro, added later, draws over the page. setIntroVisible is the switch: showing
 * makes the intro visible and starts the animation, while hiding stops the animation before
 * removing the intro from layout. inflateIntro must run before startAnimation, because it sets the
 * view the animation is read from.
 */
package kr.go.velrilin.worknet;

import android.app.Service;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.apache.cordova.CordovaActivity;

/**
 * 스플래쉬 화면을 실행하기 위한 activity
 */
public class SplashActivity extends CordovaActivity
{

	public RelativeLayout rootLayout;
	public View introView;
	public LayoutInflater inflater;

	ImageView animView;
	AnimationDrawable animation;

	@Override
    protected void createViews() {

		// Gives the web view the fixed id 100 so it can be found within the layout.
		appView.getView().setId(100);
	    appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	    rootLayout = new RelativeLayout(this);

	    RelativeLayout.LayoutParams parentLayoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

	    // Must run before introView is used below; it creates introView and animView.
	    inflateIntro();
	    rootLayout.addView(appView.getView());

	    introView.setLayoutParams(createIntroLayoutParams());
	    rootLayout.addView(introView);

	    setContentView(rootLayout, parentLayoutParams);

	    // Applied only when the preference exists; a value that fails number parsing is printed
	    // and the web view keeps its default background.
	    if (preferences.contains("BackgroundColor")) {
	        try {
	            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
	            appView.getView().setBackgroundColor(backgroundColor);
	        } catch (NumberFormatException e){
	            e.printStackTrace();
	        }
	    }

	    appView.getView().requestFocusFromTouch();
	}

	protected void inflateIntro() {
        inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the layout's own root params are not applied;
        // createIntroLayoutParams supplies full-screen params instead.
        introView = inflater.inflate(R.layout.activity_intro, null, false);
        animView = introView.findViewById(R.id.anim_view);
	}

	private RelativeLayout.LayoutParams createIntroLayoutParams()
	{
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}

	public void startAnimation() {
		// The anim_view image must hold an AnimationDrawable, otherwise this cast throws;
		// setOneShot(false) makes it loop until stopAnimation.
		animation = (AnimationDrawable) animView.getDrawable();
		animation.setCallback(animView);
        animation.setOneShot(false);
        animation.start();
	}

	public void stopAnimation() {
	    // Does nothing if startAnimation has never run, because animation is still null.
	    if (animation != null) {
	        if( animation.isRunning() ) {
	            animation.stop();
	        }
	    }
	}

    /**
     * 스플래쉬 뷰 노출 여부 설정 
     * @param show 노출 여부
     */
	public void setIntroVisible(boolean show){
	    if (show){
            introView.setVisibility(View.VISIBLE);
            startAnimation();
        }else{
            stopAnimation();
            introView.setVisibility(View.GONE);
        }
	}
}
