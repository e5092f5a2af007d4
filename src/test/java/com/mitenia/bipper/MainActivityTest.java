/*
 * Drives MainActivity under Robolectric the way a user would, through its input fields, play
 * button and Reset text, and checks what the screen shows. launch runs before each test. It makes
 * every media source report a 600 ms length so the whistle can finish, then builds and resumes a
 * fresh activity. Tests type values, click through play(), and move Robolectric's virtual clock
 * with mainLooper.idleFor. Phase ends arrive from another thread in real time, so awaitPhaseEnd
 * waits in real time until the main looper has work, then runs it.
 */
package com.mitenia.bipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Drives MainActivity as a user would: the play button, the Reset text and the input fields.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/*how long the whistle plays, in ms*/
	private static final int WHISTLE = 600;

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Shadow of the main looper: idle() runs what is due now, and idleFor advances only virtual
	 * time, so no test waits on wall-clock time except through Thread.sleep.
	 */
	private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

	@Before
	public void launch()
	{
		/*the device's part: Robolectric's player plays a source only once it knows how long it is*/
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(WHISTLE, 0));
		// setup() takes the activity through create, start, resume and visible, so the views and
		// listeners exist before any test touches them.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void launchShowsMainScreen()
	{
		// FLAG_KEEP_SCREEN_ON must be set among the window flags.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertReset();
		// getCreatedFromResId gives the resource the button's drawable came from, which tells the
		// play icon from the pause icon.
		assertEquals(R.drawable.play, shadowOf(button().getDrawable()).getCreatedFromResId());
		assertShowing(R.id.iv_WorkoutIndicator);
		assertEquals(activity.getString(R.string.reset), text(R.id.tv_Reset));
		assertTrue(activity.findViewById(R.id.adView) != null);
	}

	/**
	 * Each play with a missing field shows that field's toast and starts nothing. Fields are
	 * checked in order: rounds, then workout, then rest. A rest of 0 gives noZero and leaves the
	 * screen reset.
	 */
	@Test
	public void rejectedInputStartsNothingUntilCorrected()
	{
		play();
		assertEquals(activity.getString(R.string.noRounds), ShadowToast.getTextOfLatestToast());
		field(R.id.et_TotalRounds).setText("2");
		play();
		assertEquals(activity.getString(R.string.noWorkout), ShadowToast.getTextOfLatestToast());
		field(R.id.et_WorkOutTime).setText("3");
		play();
		assertEquals(activity.getString(R.string.noRest), ShadowToast.getTextOfLatestToast());
		field(R.id.et_RestTime).setText("0");
		play();
		assertEquals(activity.getString(R.string.noZero), ShadowToast.getTextOfLatestToast());
		assertReset();

		field(R.id.et_RestTime).setText("2");
		play();
		assertEquals("/2", text(R.id.tv_TotalRounds));
		assertEquals("00:00:03", text(R.id.tv_WorkoutTimer));
		assertEquals(activity.getString(R.string.pause), text(R.id.tv_TimerStatus));
	}

	@Test
	public void startShowsFirstRoundAndLocksInput()
	{
		// 3725 s is 1 h, 2 min (120 s) and 5 s, so the timer must read 01:02:05.
		start("2", "3725", "2");
		assertEquals("1", text(R.id.tv_CurrentRound));
		assertEquals("/2", text(R.id.tv_TotalRounds));
		assertEquals("01:02:05", text(R.id.tv_WorkoutTimer));
		assertEquals(activity.getString(R.string.pause), text(R.id.tv_TimerStatus));
		assertEquals(R.drawable.pause, shadowOf(button().getDrawable()).getCreatedFromResId());
		// While a session runs, none of the three fields may take focus, so they cannot be edited.
		assertFalse(field(R.id.et_TotalRounds).isFocusable());
		assertFalse(field(R.id.et_WorkOutTime).isFocusable());
		assertFalse(field(R.id.et_RestTime).isFocusable());
	}

	@Test
	public void phasesFollowEachOtherUntilTheLastRest() throws InterruptedException
	{
		start("2", "1", "1");
		for(int round = 1; round <= 2; round++)
		{
			assertEquals(String.valueOf(round), text(R.id.tv_CurrentRound));
			assertShowing(R.id.iv_WorkoutIndicator);
			endPhase();
			/*the whistle plays twice after a workout, then the rest begins*/
			mainLooper.idleFor(Duration.ofMillis(WHISTLE));
			assertShowing(R.id.iv_WorkoutIndicator);
			mainLooper.idleFor(Duration.ofMillis(WHISTLE));
			assertShowing(R.id.iv_RestIndicator);
			assertEquals("00:00:01", text(R.id.tv_RestTimer));
			/*once after a rest, then the next round or the reset*/
			endPhase();
			mainLooper.idleFor(Duration.ofMillis(WHISTLE));
		}
		// After the last rest the activity returns to the reset screen and the fields become
		// focusable again.
		assertReset();
		assertTrue(field(R.id.et_TotalRounds).isFocusable());
	}

	@Test
	public void pauseStopsTheCountdownAndResumeGoesOn() throws InterruptedException
	{
		start("1", "5", "1");
		// Two virtual seconds of a 5 s workout leave 00:00:03.
		mainLooper.idleFor(Duration.ofSeconds(2));
		assertEquals("00:00:03", text(R.id.tv_WorkoutTimer));

		play();
		assertEquals(activity.getString(R.string.resume), text(R.id.tv_TimerStatus));
		assertEquals(R.drawable.play, shadowOf(button().getDrawable()).getCreatedFromResId());
		// Ten virtual seconds while paused must leave the display unchanged.
		mainLooper.idleFor(Duration.ofSeconds(10));
		assertEquals("00:00:03", text(R.id.tv_WorkoutTimer));

		play();
		assertEquals(activity.getString(R.string.pause), text(R.id.tv_TimerStatus));
		/*4 s were left: the last tick comes 3 s on*/
		mainLooper.idleFor(Duration.ofSeconds(3));
		awaitPhaseEnd();
		/*a pause while the whistle plays holds the rest back until the resume*/
		mainLooper.idleFor(Duration.ofMillis(WHISTLE / 2));
		play();
		mainLooper.idleFor(Duration.ofSeconds(10));
		assertShowing(R.id.iv_WorkoutIndicator);
		play();
		// 2 * WHISTLE = 1200 ms covers the 300 ms left of the paused whistle plus the 600 ms
		// second whistle.
		mainLooper.idleFor(Duration.ofMillis(2 * WHISTLE));
		assertShowing(R.id.iv_RestIndicator);
		assertEquals("00:00:01", text(R.id.tv_RestTimer));
	}

	@Test
	public void resetInTheMiddleStopsTheSession() throws InterruptedException
	{
		start("2", "1", "1");
		mainLooper.idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.tv_Reset).performClick();
		assertReset();
		assertEquals("", field(R.id.et_TotalRounds).getText().toString());
		assertEquals("", field(R.id.et_WorkOutTime).getText().toString());
		assertEquals("", field(R.id.et_RestTime).getText().toString());
		assertNothingComesLater();
	}

	@Test
	public void closingInTheMiddleStopsTheSession() throws InterruptedException
	{
		start("2", "1", "1");
		mainLooper.idleFor(Duration.ofSeconds(1));
		// Closing the activity through pause, stop and destroy must also stop the timers.
		controller.pause().stop().destroy();
		assertNothingComesLater();
	}

	private void start(String rounds, String workout, String rest)
	{
		field(R.id.et_TotalRounds).setText(rounds);
		field(R.id.et_WorkOutTime).setText(workout);
		field(R.id.et_RestTime).setText(rest);
		play();
	}

	private void play()
	{
		button().performClick();
		mainLooper.idle();
	}

	/*runs a one second phase to its end*/
	private void endPhase() throws InterruptedException
	{
		mainLooper.idleFor(Duration.ofSeconds(1));
		awaitPhaseEnd();
	}

	/*MyTimerTask hands a phase's end back from java.util.Timer's thread after one real second*/
	private void awaitPhaseEnd() throws InterruptedException
	{
		// Polls at most 100 times, 50 ms apart, so it gives up after about 5 s. It stops as soon
		// as the looper has a queued task. If none arrives, the later assertions fail.
		for(int i = 0; i < 100 && mainLooper.isIdle(); i++)
			Thread.sleep(50);
		mainLooper.idle();
	}

	private void assertNothingComesLater() throws InterruptedException
	{
		String screen = screen();
		// 1500 ms of real time passes the one real second a pending phase end needs. The 10
		// virtual seconds then let any countdown tick.
		Thread.sleep(1500);
		mainLooper.idleFor(Duration.ofSeconds(10));
		assertEquals(screen, screen());
	}

	private String screen()
	{
		// A snapshot of the round, both timers and the rest indicator's visibility. Any later tick
		// or phase change alters it.
		return text(R.id.tv_CurrentRound) + " " + text(R.id.tv_WorkoutTimer) + " " + text(R.id.tv_RestTimer)
				+ " " + activity.findViewById(R.id.iv_RestIndicator).getVisibility();
	}

	private void assertReset()
	{
		assertEquals("0", text(R.id.tv_CurrentRound));
		assertEquals("/0", text(R.id.tv_TotalRounds));
		assertEquals(activity.getString(R.string.zeroTimer), text(R.id.tv_WorkoutTimer));
		assertEquals(activity.getString(R.string.zeroTimer), text(R.id.tv_RestTimer));
		assertEquals(activity.getString(R.string.startNow), text(R.id.tv_TimerStatus));
	}

	private void assertShowing(int indicator)
	{
		assertEquals(View.VISIBLE, activity.findViewById(indicator).getVisibility());
		// There are only two indicators, so the other one is whichever indicator was not passed.
		int other = indicator == R.id.iv_WorkoutIndicator ? R.id.iv_RestIndicator : R.id.iv_WorkoutIndicator;
		assertEquals(View.INVISIBLE, activity.findViewById(other).getVisibility());
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private EditText field(int id)
	{
		// The generic findViewById infers EditText from the return type.
		return activity.findViewById(id);
	}

	private ImageButton button()
	{
		return activity.findViewById(R.id.ib_PlayAndPause);
	}
}
