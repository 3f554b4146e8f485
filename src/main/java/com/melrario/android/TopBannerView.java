/*
 * Draws a full-width top banner: a background bitmap scaled to the screen width, with either a
 * logo or a back button and folder title on the left, and a nav or resume image on the right. The
 * constructor sets up the text paint and font, then calls Initialize, which sizes the view from
 * the topbar resource's aspect ratio and pre-scales every bitmap to the banner height. onDraw
 * reads the public fields bMainFolder, sFolder and resume, and updates titleW, which the touch
 * listener uses as the width of the back-tap zone. Presses are split into horizontal zones
 * measured in 1080-wide units and forwarded to MainActivity.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TopBannerView extends ImageView 
{
	public int ViewWidth;
	public int ViewHeight;
	
    private Bitmap bmBackground;		
	
	public Bitmap logo;
	public boolean bMainFolder;	
    public String sFolder;
    private Paint labelPaint;
    private MainActivity _callBack;
    
    /**
     * Starts at 100 pixels and is replaced by title width plus back button width on each draw
     * outside the main folder; it keeps the last drawn value until the next such draw.
     */
    private int titleW = 100;      
    
    public Bitmap backbutton;
    public Bitmap navbutton;
    
    public Bitmap resumebutton;
    
    public boolean resume;
    
    private Context _context;
    
    private Typeface boldFont;
    private Typeface custFont;	      
     
    
    TopBannerView(Context context,
            AttributeSet attrs)
    {
          super(context,attrs);
    }
    
    TopBannerView(Context context,
            AttributeSet attrs, int defStyle)
    {
          super(context,attrs,defStyle);
    }
    
    /**
     * _context and labelPaint must be assigned before Initialize runs, because Initialize loads
     * resources through _context and sets labelPaint's text size.
     */
    public TopBannerView(Context context, MainActivity callBack, int screenWidth, int screenHeight)
    {
    	super(context);
    	
    	_context = context;
    	
    	_callBack = callBack;    	
    	
    	labelPaint = new Paint();                 	
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setAntiAlias(true);    
        
        custFont = Typeface.createFromAsset(getContext().getAssets(), 
 	        	   "fonts/font2.ttf");  
              
      	boldFont = Typeface.create(custFont, Typeface.BOLD);
      	labelPaint.setTypeface(boldFont);	        
  
    	// Must be set before Initialize, since every view and bitmap size there is derived from
    	// ViewWidth.
    	ViewWidth = screenWidth;    	
    	
    	//default
    	bMainFolder = true;
    	resume = false;
    	
    	Initialize();
    	
      //the OnTouchListener is on this view, not the activity, so we need to process the action
		this.setOnTouchListener(new View.OnTouchListener() 
		{
		   @Override		       
		   public boolean onTouch(View view, MotionEvent event)
		   {
				  int x = (int)event.getX();      	
			
				// Only the initial press is acted on. The back check comes first, so outside the
				// main folder a tap left of titleW goes back even where it overlaps other zones.
				if(event.getAction() ==  MotionEvent.ACTION_DOWN)
				{	
					
			        //obviously, if we are on the main folder, the back button wont work
					if (!bMainFolder && x < titleW)
					{										
						_callBack.onBackPressed();													
					}
					else
				    if (x > ((ViewWidth * 858) / 1080) && x <= ((ViewWidth * 968) / 1080) && _callBack.iScreenState != 1)
					{
		            		// Any analytics failure is swallowed so the share action still runs.
		            		try                                                                                                             
		    		      	{                                                                                                           
		            			Tracker t = _callBack.getTracker(MainActivity.TrackerName.APP_TRACKER);                                                      
		            			t.send(new HitBuilders.EventBuilder()                                                                
		            			.setCategory("ui_action")                                                               
		            			.setAction("share_from_banner")                                                                
		            			.setLabel("share")                                                                         
		            			.build());                                                                               
		            		} catch (Exception e) {}                                                                                      
							
		            		_callBack.onShare();																					    
					}					
					else
					if (x > ((ViewWidth * 968) / 1080))
					{						
						// Right zone priority: a zoomed state goes back first, state 1 dismisses
						// help and tutorial, otherwise help is shown.
						if (_callBack.zoomed)					
							_callBack.onBackPressed();
						else
						if (_callBack.iScreenState == 1)		    			
		    				_callBack.dismissHelpAndTutorial();
		    			else								
								    			
	        				_callBack.showHelp(false);
					}	
					else
					if (x < (ViewWidth * 858) / 1080 && x > (ViewWidth * 748) / 1080  && _callBack.iScreenState != 1)		    			
	    			{							
	        			_callBack.showUserSettings();
	    			}						
				}
				
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still receives it.
				return false;
			}
		}); 
    	
    }    
    
    public void Initialize()
    {
    	
 		// Layout starts as a square of the display width; the width and height are then replaced
 		// below.
 		int mTile = _context.getResources().getDisplayMetrics().widthPixels;
	
    	RelativeLayout.LayoutParams  layoutParams = new RelativeLayout.LayoutParams (mTile,mTile); 
	    layoutParams.setMargins(0, 0, 0, 0);
	    setLayoutParams (layoutParams);
	    
	    ////////////////////////////////this sequence of code is a hack to correctly assign the aspect ratio of the view to the actual aspect ratio of the bitmap

  	    getLayoutParams().width = ViewWidth;
  	    
        setAdjustViewBounds(true);
       
        setScaleType(ScaleType.CENTER_CROP);
  	        
  	    BitmapFactory.Options    dimensions;   
        
        dimensions = new BitmapFactory.Options();
   	    // Decodes only the dimensions of topbar without allocating pixels, giving the aspect ratio
   	    // cheaply.
   	    dimensions.inJustDecodeBounds = true;

   	    BitmapFactory.decodeResource(getResources(), R.raw.topbar, dimensions);        		
 			
 	    int heightOfBarBackground = dimensions.outHeight; 			
 	    int widthOfBarBackground = dimensions.outWidth;
 	    double ratio = (double)heightOfBarBackground /(double) widthOfBarBackground;       
        
        // E.g. a 1080x150 topbar with ViewWidth 720 gives ratio 0.1389 and ViewHeight 100.
        ViewHeight = (int)((double)ViewWidth  * ratio); 
        
        getLayoutParams().height = ViewHeight;
            	    
	    ////////////////////////////////////////////////////////////////////////////////////////////////   	  	    
  	        
 	    BitmapFactory.Options myOptionsBack565 = new BitmapFactory.Options();         
 	    myOptionsBack565.inDither = true;                     
 	    myOptionsBack565.inScaled = true;
 	    // RGB_565 asks for 2 bytes per pixel; the same options are reused for every bitmap decoded
 	    // below.
 	    myOptionsBack565.inPreferredConfig = Bitmap.Config.RGB_565;// CHOOSE 565.                 
 	    myOptionsBack565.inPurgeable = true;    
        
        bmBackground =  BitmapFactory.decodeResource( _context.getResources(), R.raw.topbar,myOptionsBack565);
        
        // Stretched to exactly ViewWidth by ViewHeight so drawing at 0,0 fills the banner.
        bmBackground = resizeBitmap(bmBackground, ViewWidth,  ViewHeight);
        
        logo = BitmapFactory.decodeResource(_context.getResources(), R.raw.logo_bar,myOptionsBack565);
       
        ratio = (double)logo.getWidth() /(double) logo.getHeight(); 
 	   
        // Scaled to banner height keeping its aspect; a 400x200 logo with ViewHeight 100 becomes
        // 200x100.
        logo = resizeBitmap(logo, (int)((double)ViewHeight  * ratio),  ViewHeight);         
        
        backbutton = BitmapFactory.decodeResource(_context.getResources(), R.raw.back_button,myOptionsBack565);
        ratio = (double)backbutton.getWidth() /(double) backbutton.getHeight(); 
        // Back button is 45% of banner height, e.g. 45 pixels tall for ViewHeight 100, with width
        // kept in proportion.
        backbutton = resizeBitmap(backbutton, (int)((double) ViewHeight  * 0.45 * ratio),  (int)((double)ViewHeight  * 0.45)); 
        
        navbutton = BitmapFactory.decodeResource(_context.getResources(), R.raw.navbuttons,myOptionsBack565);
        ratio = (double)navbutton.getWidth() /(double) navbutton.getHeight(); 
        navbutton = resizeBitmap(navbutton, (int)((double) ViewHeight  *  ratio),  (int)((double)ViewHeight)); 
        
        resumebutton = BitmapFactory.decodeResource(_context.getResources(), R.raw.resumebutton,myOptionsBack565);
        ratio = (double)resumebutton.getWidth() /(double) resumebutton.getHeight(); 
        resumebutton = resizeBitmap(resumebutton, (int)((double) ViewHeight  *  ratio),  (int)((double)ViewHeight));         
        
        // Title text is half the banner height.
        labelPaint.setTextSize((int)((double)ViewHeight  * 0.50));    
        	
        
    }   
    
    public Bitmap resizeBitmap(Bitmap bitmap, int width, int height) 
    {
        // The true flag enables filtering when scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
    

	@Override
	 public void onDraw(Canvas canvas) 
	 {
		 super.onDraw(canvas);
		 
	    // Background is drawn first so all later images paint over it.
	    canvas.drawBitmap(bmBackground, 0, 0, null); 
	    
	    // The right image is right-aligned by offsetting its own width from ViewWidth.
	    if (resume)
	    		canvas.drawBitmap(resumebutton, ViewWidth - resumebutton.getWidth(), 0,null); 
	    else
	    	canvas.drawBitmap(navbutton, ViewWidth - navbutton.getWidth(), 0,null); 
	    
	    
		
			if (bMainFolder)
			{
				canvas.drawBitmap(logo, 0, 0, null); 
			}
			else
			{	
				Rect bounds = new Rect();
				
				// Indented by 10% of the button's width and vertically centred by subtracting half
				// its height from half the banner height.
				canvas.drawBitmap(backbutton, (int)((backbutton.getWidth()) * 0.10F) + 0, ( ViewHeight >> 1) - (backbutton.getHeight() >> 1), null);

				// String concatenation turns a null sFolder into the text "null" rather than
				// failing.
				String str = "" + sFolder;
				
				labelPaint.getTextBounds(str, 0, str.length(), bounds);
				
				// Text width plus button width becomes the back-tap zone checked by the touch
				// listener.
				titleW = bounds.width();
				
				titleW +=  backbutton.getWidth();
				
				canvas.save();
				// Clips the title so it stops 20 pixels before the right image; save and restore
				// drop the clip afterwards.
				canvas.clipRect(0, 0,  ViewWidth - navbutton.getWidth() - 20, ViewHeight);
				// centerY of the text bounds is relative to the baseline, so subtracting it from
				// half the height centres the text vertically; x starts at 1.2 times the back
				// button width.
				canvas.drawText(str,  (int)(backbutton.getWidth() * 1.2), (int)(ViewHeight  * 0.50) - bounds.centerY(), labelPaint);	
				canvas.restore();
			}
	 
	 }	 	 
 
}
