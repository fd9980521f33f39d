/*
 * Shows a floating animated icon that opens the Appnext bubble when tapped. initLeft or initRight
 * picks a side, attaches the view to the activity's content view if it has no parent, and then
 * calls init, which builds the icon, loads its frames and pins the view to that side. The frames
 * come from classpath images named by the side prefix plus a digit from 1 to 9. setAppext must be
 * called before taps do anything; it also registers this view as the HCallback, so Appnext can
 * switch the icon's visibility through hide and show.
 */
package com.appnext.appnextsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

public class AppnextMoreGames extends FrameLayout implements HCallback{
    /**
     * initLeft and initRight cast this to Activity, so they need an Activity context.
     */
    private Context context;
    private String placementID = "";
    private Appnext appnext;
    
    public AppnextMoreGames(Context context) {  
        super(context);  
   	 this.context = context;
    }
    
    public AppnextMoreGames(Context context, AttributeSet attrs) {
        super(context, attrs);
   	 this.context = context;

    }
    
    public AppnextMoreGames(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
   	 this.context = context;
    }
 
    
    /**
     * Set to "l" or "r" by initLeft or initRight before init runs; init builds image names from it
     * and calls equals on it, and any value other than "r" is laid out as left.
     */
    private String mGravity;
    /**
     * Needs this view to already have layout params, which initLeft and initRight ensure by
     * attaching it first.
     */
    private void init(){
    	setBackgroundColor(Color.TRANSPARENT);
    	icon = new ImageView(this.context);
    	icon.setScaleType( ImageView.ScaleType.FIT_START);
    	removeView(icon);
    	addView(icon);
    	
    	int height = convertDpToPixel(80);
    	int width = convertDpToPixel(80);

    	// addView gave the icon default layout params, so they are non-null here.
    	icon.getLayoutParams().height = height;
    	icon.getLayoutParams().width = width;
    	
    	// Screens whose diagonal is over 8 inches get a 100dp icon instead of 80dp.
    	if(getScreenSize()>8){

    	icon.getLayoutParams().height = convertDpToPixel(100);
    	icon.getLayoutParams().width = convertDpToPixel(100);
    	}
    	
    	animation = new  AnimationDrawable();    	
    	int time=50;

    	  Drawable img2 = getImageDrawable(mGravity+"2.png");
    	  Drawable img3 = getImageDrawable(mGravity+"3.png");
    	  Drawable img4 = getImageDrawable(mGravity+"4.png");
    	  Drawable img5 = getImageDrawable(mGravity+"5.png");
    	  Drawable img6 = getImageDrawable(mGravity+"6.png");
    	  Drawable img7 = getImageDrawable(mGravity+"7.png");
    	  Drawable img8 = getImageDrawable(mGravity+"8.png");
    	  Drawable img9 = getImageDrawable(mGravity+"9.png");

    	  // The first frame is held 3000 ms (50 × 60), then frames 2 to 9 play forward and 9 back
    	  // to 2 at 50 ms each, 17 frames in all, looping back to the first.
    	  animation.addFrame(getImageDrawable(mGravity+"1.png"), time*60);
    	  animation.addFrame(img2, time);  
    	  animation.addFrame(img3, time);
    	  animation.addFrame(img4, time);
    	  animation.addFrame(img5, time);
    	  animation.addFrame(img6, time);
    	  animation.addFrame(img7, time);
    	  animation.addFrame(img8, time);
    	  animation.addFrame(img9, time);  
    	  animation.addFrame(img9, time);  
    	  animation.addFrame(img8, time);  
    	  animation.addFrame(img7, time);  
    	  animation.addFrame(img6, time);  
    	  animation.addFrame(img5, time);  
    	  animation.addFrame(img4, time);  
    	  animation.addFrame(img3, time);  
    	  animation.addFrame(img2, time);  

    	 icon.setImageDrawable(animation);

    	 animation.setOneShot(false);
    	 animation.start();
	
	      icon.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	          	// Taps do nothing until setAppext has supplied an Appnext.
	          	if(appnext!=null){
	                      appnext.setAppID(placementID);
	                      appnext.showBubble();
	          	}
	          }
	      });
	      if(mGravity.equals("r")){
              // The exact class must match, so a subclass of these params or any other parent
              // layout gets no side alignment.
              if(getLayoutParams().getClass() == FrameLayout.LayoutParams.class){  
         		 ((FrameLayout.LayoutParams)getLayoutParams()).gravity=Gravity.RIGHT;
              }  
              if(getLayoutParams().getClass() == RelativeLayout.LayoutParams.class){  
           		  ((RelativeLayout.LayoutParams)getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);  
           	  }

	      }else{
              if(getLayoutParams().getClass() == FrameLayout.LayoutParams.class){  
         		 ((FrameLayout.LayoutParams)getLayoutParams()).gravity=Gravity.LEFT;
              }  
              if(getLayoutParams().getClass() == RelativeLayout.LayoutParams.class){  
           		  ((RelativeLayout.LayoutParams)getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);  
           	  
              }
	      }
    }
    
    public void initLeft(){
    	mGravity = "l";
	      // The view adds itself to the activity's content view only when it has no parent yet.
	      if(getParent()==null)
	      ((ViewGroup)((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content)).addView(this); 

	      // WRAP_CONTENT lets the frame size itself to the icon.
	      getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	      getLayoutParams().width = LayoutParams.WRAP_CONTENT;
	      init();
    }
    
    public void initRight(){
    	mGravity = "r";
	      if(getParent()==null)
	      ((ViewGroup)((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content)).addView(this); 

	      getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	      getLayoutParams().width = LayoutParams.WRAP_CONTENT;

		      init();
    }

    /**
     * Uses the given placement ID; the other overload takes it from appnext.getAppID().
     */
    public void setAppext(Appnext appnext,String placementID){
    	this.placementID = placementID;
    	this.appnext = appnext;
    	this.appnext.setHCallback(this);
    	
    }
    
    public void setAppext(Appnext appnext){
    	this.placementID = appnext.getAppID();
    	this.appnext = appnext;
    	this.appnext.setHCallback(this);
    	
    }
    
    private  ImageView icon;
    AnimationDrawable animation;

    private Drawable getImageDrawable(String img){
        // Reads from the library's classpath rather than Android resources; any error on close is
        // ignored.
        InputStream stream = getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/"+img);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), stream);
        try {
            stream.close();
        } catch (Exception e) {
        }
        return  drawable.getCurrent();
    }
    
    private  int convertDpToPixel(float dp){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the dp scale; at 480 dpi, 80dp gives 80 × 3 = 240 px, truncated to
        // int.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

	/**
	 * Called by Appnext through HCallback; it makes the icon VISIBLE.
	 */
	@Override
	public void hide() {
		icon.setVisibility(View.VISIBLE);		
	}

	/**
	 * Called by Appnext through HCallback; it makes the icon INVISIBLE.
	 */
	@Override
	public void show() {
		icon.setVisibility(View.INVISIBLE);		
	}
	
	  private double getScreenSize(){
		  final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		  
		  Display display =wm.getDefaultDisplay();
		  int width = display.getWidth();  // deprecated
		  int height = display.getHeight();  // deprecated
		  DisplayMetrics dm = new DisplayMetrics();
		  wm.getDefaultDisplay().getMetrics(dm);
		   
		  // Pixels divided by dpi give inches, and the diagonal follows Pythagoras: 1080 × 1920 at
		  // 480 dpi gives 2.25 and 4.0 inches, so sqrt(5.0625 + 16) ≈ 4.59.
		  double x = Math.pow(width/dm.xdpi,2);
		  double y = Math.pow(height/dm.ydpi,2);
		  double screenInches = Math.sqrt(x+y);
		   
		  return screenInches;  
	  }
}
