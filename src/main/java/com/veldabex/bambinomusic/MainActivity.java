package com.veldabex.bambinomusic;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity implements OnClickListener, OnSeekBarChangeListener{
	
	TextView title;
	
	int currTrack;
	Handler h, h_btns, seekHandler = new Handler();
	SeekBar seek_bar;
	
	MediaPlayer player;
	Button bPrv, bPause, bPlay, bFwd; 
	ViewFlipper image;
    Runnable hideBtns, changeAnimation;
    BitmapFactory.Options options;
    ImageView firstImage;
    Animation slideImageAnim;
	LinearLayout buttonsLayout;
	
	AudioManager audioManager;
	ActionBar actionBar;
	
	Menu menu;
	
	public static Context mContext;
	
	String[] pix, trackTitle;
	AssetManager assetManager;
	
	final String LOG_TAG = "myLogs";
	
	AFListener afListenerMusic;
	Resources res;
	int[] allMusic;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	
	{
		super.onCreate(savedInstanceState);
		//NO TITLE
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);
		
		getInit();
		
	} 
	
	public void getInit()
	{
		// get resources for getting integers from XML
	    res = getResources();
		
		// get list of all raw resources
		allMusic = new int[] { R.raw.mp1f1, R.raw.mp1f2, R.raw.mp1f3, R.raw.mp1f4, R.raw.mp1f5,
								R.raw.mp1f6, R.raw.mp1f7, R.raw.mp1f8, R.raw.mp1f9, R.raw.mp1f10,
								R.raw.mp1f11, R.raw.mp1f12, R.raw.mp1f13, R.raw.mp1f14, R.raw.mp1f15, 
								R.raw.mp1f16, R.raw.mp1f17, R.raw.mp1f18, R.raw.mp1f19, R.raw.mp1f20, 
								R.raw.mp1f21, R.raw.mp1f22, R.raw.mp1f23 };
		
		//list of all music titles
		trackTitle = new String[] { "Песенка кота Леопольда", "Антошка", "Белые снежинки", "Большой секрет для маленькой компании",
									"Песенка Буратино", "В каждом маленьком ребенке...", "Бяки-буки", "Голубой вагон",
									"Два веселых гуся", "Песенка про дружбу", "От улыбки", "Песенка про Ёлочку", "Колыбельная Медведицы",
									"Облака — белогривые лошадки", "От улыбки", "Песенка Винни-Пуха", "Песенка про Лето",
									"Песенка Мамонтенка" , "Танец маленьких утят", "Тра-та-та", "Утро начинается", "Учат в школе", "Чунга-чанга" };
	
	
    	// начинаем работу с Audio Manager'ом
	    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    // Request audio focus for music; the listener acts on the current player field
	    afListenerMusic = new AFListener(player, "Bambino!Music");
	    audioManager.requestAudioFocus(afListenerMusic, AudioManager.STREAM_MUSIC,
	    AudioManager.AUDIOFOCUS_GAIN);
		
		currTrack = 0; 
		mContext = this;
		
		seek_bar = findViewById(R.id.sb);
		 
		bPrv = findViewById(R.id.bPrv);
		bPause = findViewById(R.id.bPause);
		bPlay = findViewById(R.id.bPlay);
		bFwd = findViewById(R.id.bFwd);
		
		title = findViewById(R.id.clipTitle);
		
		buttonsLayout = findViewById(R.id.buttonsLayout);
		
		bPlay.setOnClickListener(this);
		bPause.setOnClickListener(this);
		bPrv.setOnClickListener(this);
		bFwd.setOnClickListener(this);
	     
	    image = findViewById(R.id.flipper);
	    image.setOnClickListener(this);
	    
	    firstImage = findViewById(R.id.firstImage);
	     
	    options = new BitmapFactory.Options();
	    //set image options here
	    options.outHeight = image.getHeight() * 2;
	    options.outWidth = image.getWidth() * 2;
	    options.inScaled = false;
	    options.inPurgeable = true;
	    
	    assetManager = getAssets();
	     
	    try {
	       // pix stays null if listing fails; startShow then throws on pix.length.
	       pix = assetManager.list("imgs");
	      } catch (IOException e) {
	        Log.e("Error", e.getMessage());
	      }
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	  
	@Override
	public void onClick(View v) 
	{
		// click on layout re-shows hidden buttons!
		if(buttonsLayout.getVisibility() == View.GONE)
		{
			buttonsLayout.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			
	        // clicking on MainView will show buttons and hide them again
			// after 3 seconds so user can turn off or wake up music anytime!
			hideBtns = new Runnable() {
	        	@Override
	        	public void run() {
	        		buttonsLayout.setVisibility(View.GONE);
	        		title.setVisibility(View.GONE);
	        }     
		};
	         
	            h_btns = new Handler();
	            // A new handler is created on each reveal; only the latest h_btns is available to
	            // removeCallbacks later.
	            h_btns.postDelayed(hideBtns, 3000);
			
		}
		
		switch (v.getId()) {
    	case R.id.bPrv:
    		//stops and release current player
    		if(player != null)
    		{
    			// The old player is released before playerInit overwrites the reference, so it is
    			// not leaked.
    			player.reset();
    			player.release(); 
    		}
    		
    		currTrack--;
    		
    		if(currTrack < 0)
    		{
    			// Wraps to the last track. musCount must not exceed the 23 entries in allMusic and
    			// trackTitle.
    			currTrack = res.getInteger(R.integer.musCount) - 1;
    		}
    		
    		playerInit();
    		
    		// check if buttons are shown and want to click prv
    		//also restarts hiding buttons task once again
    		if(h_btns != null) 
	        {   
	        	// startShow has already hidden the buttons, so the pending hide task is dropped.
	        	h_btns.removeCallbacks(hideBtns);
	        }
    		break;

    	case R.id.bPause:
    		if(player != null)
    		{
    			player.pause();
    		}
    		break;
    		
    	case R.id.bPlay:
    		if(player != null) 
    		{
    			player.start();
    		}
    		else
    		{
    			// No player yet, so the first press creates one for currTrack.
    			playerInit();
    		}
    		
    		break;

    	case R.id.bFwd:
    		if(player != null) 
    		{
	    		player.reset();
	    		player.release(); 
    		}
    
    		currTrack++;
    		// Wraps to the first track after musCount - 1.
    		if(currTrack >= res.getInteger(R.integer.musCount))
    		{
    			currTrack = 0;
    		}
    		
    		playerInit();
    		
    		// check if buttons are shown
    		if(h_btns != null) 
    		{   
    			h_btns.removeCallbacks(hideBtns);
    		}
    		break;
				
		default:
    		break;
		} 
	}
	
	  @Override
	// Create Menu
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.options, menu);
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}  
	  
	  
	// menu click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.option_exit:
				// Releases the player and stops seek polling; finish inside onDestroy closes the
				// activity.
				this.onDestroy();
				break;
		}
		return true;
	}
	
	public void playerInit()
	{
		// CREATE!!!!
		player = MediaPlayer.create(MainActivity.this, allMusic[currTrack]);
		
		if(player != null)
		{
		seek_bar.setOnSeekBarChangeListener(this);
		
		afListenerMusic = new AFListener(player, "Bambino!Music");
		
		player.setOnCompletionListener(new OnCompletionListener() {
		 
			@Override
			public void onCompletion(MediaPlayer player) {
				
				currTrack++;
				if(currTrack >= res.getInteger(R.integer.musCount))
	    		{
					currTrack = 0;
	    		}
				
				// This player is the finished one passed in, not necessarily the field. It is
				// reused: reset returns it to the idle state, which setDataSource requires.
				player.reset();
				
		        //THEN Read in the newly selected file from the res directory
		        AssetFileDescriptor afd;
			try
			{
				// mContext refers to this activity, set in getInit.
				afd = mContext.getResources().openRawResourceFd(allMusic[currTrack]);
				// Set the data source
		        if (afd != null)
		        {
		        	player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		            
		            // Closing the descriptor once setDataSource has returned does not affect the
		            // player.
		            afd.close();
		            //Prepare the mp for playback
		            player.prepare();
		            //We can start the mp playing
		            player.start();
		            
		            // set up seekbar
		    		seek_bar.setMax(player.getDuration());
		    		
		    		// set track's title
		    		title.setText(trackTitle[currTrack]);
		    		
		    		// removeCallback to prevent multiple copies on resources (of fading images)
		    		h.removeCallbacks(changeAnimation);
		    		
		    		startShow();
		        } 
			}
				
			catch (IllegalArgumentException e) 
			{
		    		e.printStackTrace();
			} 
			catch (IllegalStateException e) 
			{
		    		e.printStackTrace();
			} 
			catch (NotFoundException e) 
			{
		    		e.printStackTrace();
			} 
			catch (IOException e) 
			{
		    		e.printStackTrace();
			}
		        
			}
		});
		
		player.start();
		
		seek_bar.setVisibility(View.VISIBLE);
		
		//Changing SeekBar
		seek_bar.setMax(player.getDuration());
		
		// set track's title
		title.setText(trackTitle[currTrack]);
		seekUpdation();
		
		// removeCallback to prevent multiple copies on resources (of fading images)
		if(h != null)
		{
			// Stops the previous slideshow loop while h and changeAnimation still point at it;
			// startShow then overwrites both.
			h.removeCallbacks(changeAnimation);
		}
		
		// Initiates the Shows of images for current composition
		startShow();
		
		// focus listener for the current player
		afListenerMusic = new AFListener(player, "Bambino!Music"); 
		
		// The placeholder image is hidden only once a player was created.
		firstImage.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setImagesToFlipper(int pixCount, int[] trackPix)
	{
		image.removeAllViews();
		for(int i = 0; i < pixCount; i++)
		 {
			ImageView imageView = new ImageView(MainActivity.this);
			
			try 
			{
             //Get input stream
			 InputStream pic = assetManager.open("imgs/" + pix[trackPix[i]]);
             //Decodestream to bitmap
             Bitmap bit = BitmapFactory.decodeStream(pic, null, options);
             pic.close();
             //Set it to ImageView
             imageView.setScaleType(ScaleType.CENTER_CROP);
             imageView.setImageBitmap(bit);
             image.addView(imageView);
         } catch (IOException e) {
             e.printStackTrace();
         }
		 }
	}
	
	public void startShow()
	{
		// Buttons stay disabled while the flipper is rebuilt.
		changeButtonsState(false);
		
		int trackPixCount = 0, trackPix[] = new int[4]; // 4 images per track used...
		
		// creates array of images' indices for current track
		for(int i = 0; i < pix.length; i++)
		{
			// Track index 2 matches a six-character name whose first character is 3, or a
			// seven-character name whose first two characters parse to 3. Any name the first test
			// rejects must start with two characters that parse as an integer, or parseInt throws
			// NumberFormatException. At most four names may match one track, the size of trackPix;
			// a fifth match overflows the array.
			if((Character.getNumericValue(pix[i].charAt(0)) == currTrack + 1  && pix[i].length() == 6)
					|| (Integer.parseInt(pix[i].substring(0,2)) == currTrack + 1 && pix[i].length() == 7))		
			{
				trackPix[trackPixCount] = i;
				trackPixCount++;
			}  
		}
		
		// passes all images need for shows to setImagesToFlipper method
		setImagesToFlipper(trackPixCount, trackPix);
		
		// creates handler for animation thread
		changeAnimation = new Runnable() {
			@Override
            public void run() {
                // Reposts itself before flipping, so the slideshow keeps advancing every 4000 ms
                // until removeCallbacks is called on this same handler.
                h.postDelayed(changeAnimation, 4000);
                image.showNext();
                image.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout));
            }
        };
	    
	    // Each call replaces both h and changeAnimation, so any earlier loop must be removed
	    // through the old pair before this runs.
	    h = new Handler();
	    h.post(changeAnimation);
	    
	    // when starting shows buttons turned back on!
		changeButtonsState(true);
		
		//AFTER STARTING SHOWS buttons hide immediately!
		if(buttonsLayout.getVisibility() != View.GONE)
			{
				buttonsLayout.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
			}
	}
	
	// determines button's clicks value
	private void changeButtonsState(boolean state)
	{
		bPlay.setEnabled(state);
		bPrv.setEnabled(state);
		bFwd.setEnabled(state);
		bPause.setEnabled(state);
	}
	
	// updates SeekBar
	public void seekUpdation()
	{
	if(player != null)
	{
	seek_bar.setProgress(player.getCurrentPosition());
	// Reschedules itself every 10 ms for as long as player is non-null; onDestroy removes it.
	seekHandler.postDelayed(run, 10);
	}
	}
	Runnable run = new Runnable() {
	    @Override
	    public void run() {
	    seekUpdation();
	    }
	};
	
	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if(fromUser){
    // Only user drags seek; the 10 ms polling in seekUpdation also changes progress, and seeking
    // on that would loop.
    player.seekTo(progress);
    }
    }
	@Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
	@Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
	
	//release resources!!! release();
	
	@Override
	public void onDestroy() {
	if (player != null)
	{
	player.release();
	}
	
	seekHandler.removeCallbacks(run);
	// stops the slideshow loop, if one was started
	if (h != null)
	{
	h.removeCallbacks(changeAnimation);
	}
	 
	moveTaskToBack(true);
	super.onDestroy();
	finish();
	}
	
	//  AF Listener for switching audio between music and phone ringtone and kinda that!
	protected class AFListener implements OnAudioFocusChangeListener {
		String label = "";
		MediaPlayer mp;	
			
		public AFListener(MediaPlayer mp, String label) {
			super();
			this.label = label;
			this.mp = mp;
		}
	
		@Override
		public void onAudioFocusChange(int focusChange) 
		{
			switch (focusChange) 
			{
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// The cases act on the activity's current player field, not mp. Ducking and
					// focus loss halve the volume; regaining focus restores full volume.
					player.setVolume(0.5f, 0.5f);
					break;
		
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					player.setVolume(0.5f, 0.5f);
					player.pause();
					break;
		
				case AudioManager.AUDIOFOCUS_LOSS:
					player.setVolume(0.5f, 0.5f);
					player.pause();
					break;
            
				case AudioManager.AUDIOFOCUS_GAIN:
					if (!player.isPlaying())
					{
						player.start();
					}
            	
					player.setVolume(1.0f, 1.0f);
					break;
		
				default: 
					break;
				}
		}
	}
	
}
