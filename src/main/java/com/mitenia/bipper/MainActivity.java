package com.mitenia.bipper;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class contains the main code
 */
public class MainActivity extends Activity implements View.OnClickListener{
	
	/*AdMob Banner View*/
	private AdView adView;
	
	/*Edit Text variables to hold values*/
	private EditText et_Rounds,et_WorkoutTime,et_RestTime;
	
	/*the text views in the page*/
	private TextView tv_RoundCounter,tv_WorkoutTimer,tv_RestTimer,tv_TotalRounds,tv_Reset,tv_TimerStatus;
	
	/*the image view in the page*/
	private ImageView iv_WorkoutNotifier,iv_RestNotifier;
	
	/*the play and pause button*/
	private ImageButton ib_PlayAndPause;
	
	/*The two might be useful constants*/
	private final int WORKOUT_TIMER = 0;
	private final int REST_TIMER = 1;
	
	/*time for handlers to tick*/
	private final int TIMER_UPDATE = 1000; /*in ms -> One Second*/
	
	/*timer object*/
	private CountDownTimer countDownTimer;
	
	/*variables to handle user input*/
	private int totalRounds = 0, currentRound;
	private long workoutTime = 0, restTime = 0, restartTime;
	
	/*boolean variables to indicate status of the timer*/
	private boolean isStarted = false, isPaused = false, isWorkoutTimerRunning = false, isRestTimerRunning = false, isDone;
	
	/*true while the whistle between two timers plays, until the next timer starts*/
	private boolean isBetweenTimers = false;
	
	/*remaining time*/
	private long remainingTime = 0;
	
	/*the string object to display time from the long value*/
	private String RemainingTime;
	
	/*Media Player*/
	private MediaPlayer mediaPlayer;
	
	/*objects for reading file*/
	private AssetFileDescriptor assetFileDescriptor;
	
	/*boolean variable to check if a file is found or not*/
	private boolean isFileFound = true;
	
	/*
	 * Used for timer tasks
	 * */
	private Timer timer = new Timer();
	
	private int count = 0;
	
	/**
	 * First function, in which things are loaded and some needed objects are
	 * created or initialized and the objects are interlinked to the xml file
	 * 
	 * note : when there is a call to a local function, where a code is not
	 * executed completely i.e. returned from a point in between. In such cases,
	 * notice the functions make it where they need to return back to the calling
	 * function.
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		/*default oncreate line to inflate the xml design file*/
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		/*Loading the AdMob Banners*/
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
		
		/*To keep the screen on while running this*/
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		/*Edit Text Objects*/
		et_Rounds = findViewById(R.id.et_TotalRounds);
		et_WorkoutTime = findViewById(R.id.et_WorkOutTime);
		et_RestTime = findViewById(R.id.et_RestTime);
		
		/*Text view objects*/
		tv_RoundCounter = findViewById(R.id.tv_CurrentRound);
		tv_WorkoutTimer = findViewById(R.id.tv_WorkoutTimer);
		tv_RestTimer = findViewById(R.id.tv_RestTimer);
		tv_TotalRounds = findViewById(R.id.tv_TotalRounds);
		tv_Reset = findViewById(R.id.tv_Reset);
		tv_TimerStatus = findViewById(R.id.tv_TimerStatus);
		
		/*Image View objects*/
		iv_WorkoutNotifier = findViewById(R.id.iv_WorkoutIndicator);
		iv_RestNotifier = findViewById(R.id.iv_RestIndicator);
		
		/*Image button objects*/
		ib_PlayAndPause = findViewById(R.id.ib_PlayAndPause);
		ib_PlayAndPause.setOnClickListener(this);
		
		/*Text View Object*/
		tv_Reset.setOnClickListener(this);
		
		initializeSound();
	}
	
	/*The Wrapper methods for AdMob*/
	@Override
	protected void onPause() {
	    // The ad view is paused before the activity pauses and resumed after it resumes, which
	    // mirrors the lifecycle order.
	    adView.pause();
	    super.onPause();
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    adView.resume();
	}
	@Override
	protected void onDestroy() {
	    adView.destroy();
	    // Cancels the running CountDownTimer and java.util.Timer so no callback reaches views
	    // after the activity is destroyed, then lets go of the player and Timer it builds anew.
	    resetTimer();
	    mediaPlayer.release();
	    timer.cancel();
	    super.onDestroy();
	}
	
	/*
	 * Function to get the audio file from the assets folder
	 */
	private void initializeSound()
	{
		/*releasing the object just in case*/
		if(mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		/*creating a new object*/
		mediaPlayer = new MediaPlayer();
		
		try
		{
			if(mediaPlayer != null)
			{
				/*setting objects to read file and ready the media player*/
				assetFileDescriptor = getResources().getAssets().openFd("whistle.mp3");
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
				assetFileDescriptor.close();
				// prepare() is synchronous, so start() can be called right away later on. If this
				// fails, the player is left unusable, and start() will throw inside playSound(),
				// where the error is caught.
				mediaPlayer.prepare();
				mediaPlayer.setVolume(1f, 1f);
			}
		}
		catch(FileNotFoundException e)
		{
			// From here on, every sound step is skipped and phases follow each other with no
			// audio.
			isFileFound = false;
			e.printStackTrace();
		}
		catch(Exception e)
		{
			/*
			 * reade this part in-order to understand how the following is implemented
			 * 
			 * when this method is called to re-initialize the sound and owing to a failed condition, when the 'try' block doesn't execute properly,
			 * the mediaplayer object will be in an invalid state and initializeSound() method doesn't change that, therefore the media player
			 * will be throwing the exception if the media player's start() method is called. So, we need to do either a try and catch for the start()
			 * method, but already there is a try catch in the place where the playSound() method is accessed. If that page wasn't implemented the
			 * way it was right now, then there would be no function executing after the exception was thrown. And the whole application would have
			 * been stuck there. So this is organized in such a way that when the exception is thrown at mediaplayer's start() method, the flow is
			 * 
			 * start() thorws exception -> catch at the playSound() -> printstacktrace -> calling initializeSound(), which doesn't do anything here
			 * 
			 *  -> since there is no further code, control returns back to the function where listener was setup and then quits starting the timer.
			 *  But since it finds that there is no bouton change from this last function, it reveals to the user that the timer might not have started.
			 * */
		}
	}
	
	/**
	 * Here the controls for the two buttons are handled using a class mechanism
	 * extended from the onclick classes
	 * 
	 * the return of this method is handled and explained in the resetTimer()
	 * */
	@Override
	public void onClick(View v)
	{
		/*To handle the two buttons and their click*/
		switch(v.getId())
		{
		/*Reset Button*/
		case R.id.tv_Reset:
				resetTimer();
			break;
		
		/*Play and Pause Button*/
		case R.id.ib_PlayAndPause:
									// This button has three states: idle (not started, not paused)
									// starts the timer, running pauses it, paused resumes it.
									if(!isStarted && !isPaused)
									{
										initiateTimer();
									}
									else if(isStarted && !isPaused)
									{
										/*pausing the timers*/
										pauseTimer();
										// pauseTimer() checks isPaused before cancelling, so the
										// flag has to be set only after that call.
										isPaused = true;
										changeButton();
									}
									else if(isPaused)
									{
										/*resuming the timers*/
										resumeTimer();
										isPaused = false;
										changeButton();
									}
			
			break;
		}
	}
	
	/**
	 * to start the required function when all the conditions are satisfied
	 **/
	private void initiateTimer()
	{
		/*first step checking if data is filled or not*/
		if(et_Rounds.getText().toString().length() > 0)
		{
			if(et_WorkoutTime.getText().toString().length() > 0)
			{
				if(et_RestTime.getText().toString().length() > 0)
				{
					try
					{
						/*converting the text to a number format for processing*/
						totalRounds = Integer.parseInt(et_Rounds.getText().toString());
						/*converting seconds to milliseconds*/
						workoutTime = Integer.parseInt(et_WorkoutTime.getText().toString()) * 1000L;
						restTime = Integer.parseInt(et_RestTime.getText().toString()) * 1000L;
					}
					catch(NumberFormatException e)
					{
						/*a number beyond what an int holds*/
						Toast.makeText(this, getString(R.string.tooLarge), Toast.LENGTH_SHORT).show();
						return;
					}
					
					/*Checking if the time is not equal to 0*/
					if(totalRounds > 0 && workoutTime > 0 && restTime > 0)
						startTimer();
					else
						Toast.makeText(this, getString(R.string.noZero), Toast.LENGTH_SHORT).show();
				}
				else
				{
					/*toast to notify the user that rest timer was not set*/
					Toast.makeText(this, getString(R.string.noRest), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				/*toast to notify the user that workout timer was not set*/
				Toast.makeText(this, getString(R.string.noWorkout), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			/*toast to notify the user that the rounds were not set*/
			Toast.makeText(this, getString(R.string.noRounds), Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * Function that starts the code to set the CountDownTimer
	 */
	private void startTimer()
	{
		isStarted = true;
		
		/*To start the sound player*/
		startMediaPlayer();
		
		/*to update the total number of rounds*/
		tv_TotalRounds.setText("/" + totalRounds);
		
		/*changing the play and pause button in the main window*/
		changeButton();
		
		/*now we decide which timer to start first*/
		/*
		 * I have written the code such that the flow always starts with a workout
		 * timer, so calling the function specifically
		 */
		startWorkoutTimer();
		
		// Input fields are locked while a session runs; resetTimer() unlocks them.
		inputState(false);
	}
	
	/*
	 * Function to set the timer that runs for workout
	 */
	private void startWorkoutTimer()
	{
		/*For simplicity, the round counts up here rather than at the end*/
		currentRound++;
		tv_RoundCounter.setText(String.valueOf(currentRound));
		
		/*to set the workout indicator to the foreground*/
		iv_WorkoutNotifier.setVisibility(View.VISIBLE);
		iv_RestNotifier.setVisibility(View.INVISIBLE);

		/*now saying that the workout timer is running*/
		isWorkoutTimerRunning = true;
		isRestTimerRunning = false;
		
		/*instantiating the timer*/
		/*
		 * adding an extra second in here, just coz, the countdowntimer seems to eat a second off of the counter and time
		 * */
		countDownTimer = new CountDownTimer(workoutTime + TIMER_UPDATE, TIMER_UPDATE)
		{
			public void onTick(long millisUntilFinished)
			{
				// count is shared by every CountDownTimer here and is only set back to 0 in
				// onFinish(), resumeTimer() and resetTimer(); a tick arriving after a reset would
				// start counting from 1 again.
				count++;
				remainingTime = millisUntilFinished;

				/*
				 * there are three cases here.
				 * case one: the time tracked seem to be ahead of the calculated time
				 * case two: the time tracked seem to be behind of the calculated time
				 * case three: the time tracked and the calculated time match
				 * 
				 * first condition works for case two
				 * second is an exception where time tracked is reaching 0
				 * else works for case three
				 * there is no case for first
				 * 
				 * latest code for this
				 * */
				if((workoutTime - (count * TIMER_UPDATE)) < millisUntilFinished)
					updateTimer((workoutTime - ((count - 1) * TIMER_UPDATE)) / 1000, WORKOUT_TIMER);
				else if(millisUntilFinished < 2000)
					updateTimer(1, WORKOUT_TIMER);
				else
					updateTimer((workoutTime - (count * TIMER_UPDATE)) /1000, WORKOUT_TIMER);
				
				/*In timers, the last tick always seem to be left out
				 * or you can say that , you might get updated upto 1 second during onFinish() after a minute 5 seconds has passed.
				 * so when millisuntilFinished has 1 sec left, the timer has two seconds of time.
				 * so manually anullWatching the timer*/
				if(millisUntilFinished < 2000)
				{
					System.out.println("finally came");
					
					/*
					 * Since the timer doesn't get cancelled immediately (due to updates not being fetched properly),
					 * i.e. the object ehere on screen still shows 1 sec left after say 1min.
					 * This cancels the timer object, seems to work when the sound is playing of the rest timer. 
					 * but when the workout sound is playing, another timer asks for reation. strange.
					 * */
					countDownTimer.cancel();
					
					// Hands onFinish() to the java.util.Timer thread one second later; MyTimerTask
					// posts it back with runOnUiThread, so the views are only touched on the main
					// thread.
					timer.schedule(new MyTimerTask(this), 1000);
				}
			}
			
			public void onFinish()
			{
				count = 0;
				
				tv_WorkoutTimer.setText(R.string.zeroTimer);
				intimateUser(true);
			}
		}.start();
		
	}
	
	/*
	 * Function to set the timer that runs for recovery
	 */
	private void startRestTimer()
	{
		/*now saying that the rest timer is running*/
		isRestTimerRunning = true;
		isWorkoutTimerRunning = false;
		
		/*to set the rest indicator to the foreground*/
		iv_WorkoutNotifier.setVisibility(View.INVISIBLE);
		iv_RestNotifier.setVisibility(View.VISIBLE);
		
		countDownTimer = new CountDownTimer(restTime + TIMER_UPDATE, TIMER_UPDATE)
		{
			public void onTick(long millisUntilFinished)
			{
				count++;
				remainingTime = millisUntilFinished;

				/*view the same code for workout timer to know about this*/
				if((restTime - (count * TIMER_UPDATE)) < millisUntilFinished)
					updateTimer((restTime - ((count - 1) * TIMER_UPDATE)) / 1000, REST_TIMER);
				else if(millisUntilFinished < 1000)
					updateTimer(1, REST_TIMER);
				else
					updateTimer((restTime - (count * TIMER_UPDATE)) /1000, REST_TIMER);
				
				/*In timers, the last tick always seem to be left out
				 * or you can say that , you might get updated upto 1 second during onFinish() after a minute 5 seconds has passed.
				 * so when millisuntilFinished has 1 sec left, the timer has two seconds of time.
				 * so manually anullWatching the timer*/
				if(millisUntilFinished < 2000)
				{
					System.out.println("finally came");
					countDownTimer.cancel();
					
					timer.schedule(new MyTimerTask(this), 1000);
				}
			}
			
			public void onFinish()
			{
				count = 0;
				
				tv_RestTimer.setText(R.string.zeroTimer);
				intimateUser(false);
			}
		}.start();
		
	}
	
	/*
	 * Functions that handles the Pause part of the window
	 */
	private void pauseTimer()
	{
		
		if(countDownTimer != null)
			if(!isPaused)
				countDownTimer.cancel();
		
		/*a whistle between two timers is paused too, so the next timer waits for the resume*/
		if(isBetweenTimers)
			mediaPlayer.pause();
		
		if(timer != null)
		{
			/*
			 * trying to cancel the timer tasks.
			 * so what cancel does is when all threads are finished with an executed task.
			 * the following timer will be terminated.
			 * we are not canceling the thread and we are not letting the thread a chance to
			 * execute the task again and again. but throwing in the towel
			 * 
			 * although a timer task may be scheduled for a repeated execution, a cancelled
			 * timer task will never run again.
			 * */
			timer.cancel();
			
			/*
			 * found out that when a thread is canceled, that thread cannot be used again
			 * so creating a new one
			 * */
			timer = new Timer();
		}
	}
	
	/*
	 * Function to resume the timers once they are paused
	 */
	private void resumeTimer()
	{
		/*the whistle goes on, and its end starts the next timer*/
		if(isPaused && isBetweenTimers)
			startMediaPlayer();
		else if(isPaused)
		{
			restartTime = remainingTime;
			
			count = 0;
			
			// Runs only for what was left when paused, with no extra second; restartTime keeps
			// that start value so the same early/late tick check as the first run still works.
			countDownTimer = new CountDownTimer(remainingTime, TIMER_UPDATE)
			{
				public void onTick(long millisUntilFinished)
				{
					count++;
					remainingTime = millisUntilFinished;
					
					/*
					 * putting this last if to show what is happening here
					 * 
					 * had to put this here for the threads
					 * */
					if(restartTime - (count * TIMER_UPDATE) < millisUntilFinished)
						updateTimer((restartTime - ((count - 1) * TIMER_UPDATE)) / 1000, isWorkoutTimerRunning?WORKOUT_TIMER:REST_TIMER);
					else if(millisUntilFinished < 1000)
						updateTimer(1, isWorkoutTimerRunning?WORKOUT_TIMER:REST_TIMER);
					else
						updateTimer((restartTime - (count * TIMER_UPDATE)) /1000, isWorkoutTimerRunning?WORKOUT_TIMER:REST_TIMER);
					
					/*In timers, the last tick always seem to be left out
					 * or you can say that , you might get updated upto 1 second during onFinish() after a minute 5 seconds has passed.
					 * so when millisuntilFinished has 1 sec left, the timer has two seconds of time.
					 * so manually anullWatching the timer*/
					if(millisUntilFinished < 2000)
					{
						System.out.println("finally came");
						countDownTimer.cancel();
						
						timer.schedule(new MyTimerTask(this), 1000);
					}
				}
				
				public void onFinish()
				{
					count = 0;
					
					// After a resume, onFinish() works out which phase ended from the running
					// flags and clears that flag before moving to the next phase.
					if(isWorkoutTimerRunning)
					{
						tv_WorkoutTimer.setText(R.string.zeroTimer);
						isWorkoutTimerRunning = false;
						intimateUser(true);
					}
					else if(isRestTimerRunning)
					{
						tv_RestTimer.setText(R.string.zeroTimer);
						isRestTimerRunning = false;
						intimateUser(false);
					}
				}
			}.start();
		}
	}
	
	/*
	 * Functions that handles the Reset part of the window
	 * */
	private void resetTimer()
	{
		/*To get the default sound file inserted again*/
		inputState(true);
		// Rebuilds the MediaPlayer so the whistle starts from the beginning and no completion
		// listener from the last run is left attached.
		initializeSound();
		
		/*
		 * you can look up the pauseTimer() function to know what i mean
		 * by cancelling and setting the value to new object
		 * */
		if(countDownTimer != null)
			countDownTimer.cancel();
		
		if(timer != null)
		{
			timer.cancel();
			timer = new Timer();
		}
		
		/*setting the text in the text views*/
		tv_WorkoutTimer.setText(getString(R.string.zeroTimer));
		tv_RestTimer.setText(getString(R.string.zeroTimer));
		tv_RoundCounter.setText("0");
		tv_TotalRounds.setText("/0");
		iv_WorkoutNotifier.setVisibility(View.VISIBLE);
		iv_RestNotifier.setVisibility(View.INVISIBLE);
		tv_TimerStatus.setText(getString(R.string.startNow));
		
		/*trying the below to fix the flashing of pause button image instead of the play button*/
		ib_PlayAndPause.setImageResource(R.drawable.play);
		
		isStarted = false;
		isPaused = false;
		isRestTimerRunning = false;
		isWorkoutTimerRunning = false;
		isBetweenTimers = false;
		remainingTime = 0;
		
		et_Rounds.setText("");
		et_RestTime.setText("");
		et_WorkoutTime.setText("");
		totalRounds = 0;
		currentRound = 0;
		
		et_Rounds.requestFocus();
		count = 0;
	}
	
	/*
	 * for setting the editable value for the input fields
	 * */
	private void inputState(boolean flag)
	{
		et_Rounds.setFocusable(flag);
		et_WorkoutTime.setFocusable(flag);
		et_RestTime.setFocusable(flag);
		
		et_Rounds.setFocusableInTouchMode(flag);
		et_WorkoutTime.setFocusableInTouchMode(flag);
		et_RestTime.setFocusableInTouchMode(flag);
	}
	
	/*
	 * Functions that change the style of the main button
	 * */
	private void changeButton()
	{
		if(!isPaused)
		{
			ib_PlayAndPause.setImageResource(R.drawable.pause);
			tv_TimerStatus.setText(getString(R.string.pause));
		}
		else
		{
			ib_PlayAndPause.setImageResource(R.drawable.play);
			tv_TimerStatus.setText(getString(R.string.resume));
		}
	}
	
	/*
	 * Function to update the timer text
	 */
	private void updateTimer(long remainingTime, int timer)
	{
		
		System.out.println("The remaining time is -> " + remainingTime);
		
		// Seconds are formatted as hh:mm:ss, e.g. 3725 gives 01:02:05.
		RemainingTime = String.format("%02d:%02d:%02d", remainingTime / 3600, remainingTime % 3600 / 60, (remainingTime % 60));
		
		switch(timer)
		{
			case WORKOUT_TIMER:
									tv_WorkoutTimer.setText(RemainingTime);
									break;
			case REST_TIMER:
									tv_RestTimer.setText(RemainingTime);
									break;
		}
	}
	
	/*
	 * Function to play audio, which alerts user about the completion of a timer
	 */
	private void playSound(boolean isWorkout)
	{
		try
		{
			startMediaPlayer();
			isBetweenTimers = true;
			
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{	
					// For a finished workout the whistle plays twice: the first completion starts
					// it again and sets isDone. A finished rest plays once. isDone is set to false
					// in intimateUser() before every call.
					if(!isDone && isWorkout)
					{
						mp.start();
						isDone = true;
					}
					else
					{
						isBetweenTimers = false;
						
						// Once the sound is over, the next phase begins: workout moves to rest,
						// and rest moves to the next workout or to a reset when currentRound has
						// reached totalRounds.
						if(isWorkout)
							changeTimer(true);
						else
							if(currentRound < totalRounds)
								changeTimer(false);
							else
								resetTimer();
					}
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			// If playback throws, the player is built again, but changeTimer() is not called here,
			// so the sequence stops until the user presses a button.
			initializeSound();
		}
	}
	
	/*to handle the change in timer*/
	private void changeTimer(boolean isWorkout)
	{
		if(isWorkout)
			startRestTimer();
		else
			if(currentRound < totalRounds)
				startWorkoutTimer();
			else
				resetTimer();
	}
	
	/*Notifies the user that a timer has finished, then moves on to the next timer*/
	private void intimateUser(boolean isWorkout)
	{
		// If the sound file could not be opened, the pause for the sound is skipped and the next
		// phase starts straight away.
		if(isFileFound)
		{
			isDone = false;
			playSound(isWorkout);
		}
		else
			changeTimer(isWorkout);
	}
	
	/*
	 * Function just to start the sound
	 */
	private void startMediaPlayer()
	{
		if(isFileFound)
			mediaPlayer.start();
	}
	
	/*
	 * To provide main thread access to counting down timers that are querying user
	 * in a non-ui thread.
	 */
	private class MyTimerTask extends TimerTask
	{
		CountDownTimer timer;
		
		/*
		 * Creating a constructor to capture the letest countdown timer object
		 */
		public MyTimerTask(CountDownTimer timer)
		{
			this.timer = timer;
		}
		
		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				/*
				 * implementing the run() of runnable class to ask the 
				 * user about once the timer has finished.
				 */
				@Override
				public void run()
				{
					// Cancels the given timer and then calls its onFinish() directly on the UI
					// thread, standing in for the last tick that the CountDownTimer would
					// otherwise deliver late.
					timer.cancel();
					
					timer.onFinish();
				}
			});
		}
	}
}
