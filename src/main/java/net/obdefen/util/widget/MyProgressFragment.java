/*
 * Shows a progress dialog only if the task is still running 450 ms after show, and once shown
 * keeps it on screen for a short minimum. show records the start time and posts a delayed check
 * that adds the fragment unless cancel has stamped a stop time first. cancel picks a dismissal
 * path from mStartedShowing and from whether onStart has found the views. For example, show at 0
 * ms and cancel at 300 ms: nothing appears. With cancel at 500 ms, the dialog appears at 450 and
 * is dismissed at 800. With cancel at 1000 ms, it is dismissed at once. show and cancel post
 * through new Handler(), so they need a thread with a Looper.
 */
package net.obdefen.util.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.obdefen.myojiSengoku2.R;

public class MyProgressFragment extends DialogFragment {
	// ダイアログ表示の遅延時間
	private static final int DELAY_MILLISECOND = 450;
	// ダイアログの最小表示時間
	private static final int SHOW_MIN_MILLISECOND = 300;

	private String mMessage;
	private TextView mProgressMessage;
	private ProgressBar mProgressBar;

	/**
	 * Time show was called; cancelWhenShowing uses it to judge how long the dialog has been
	 * visible.
	 */
	private long mStartMillisecond;
	/**
	 * Long.MAX_VALUE until cancel runs, so the delayed check in show passes unless cancel came
	 * first.
	 */
	private long mStopMillisecond;
	/**
	 * True once the fragment has been added, even if its dialog has not started yet.
	 */
	private boolean mStartedShowing;

	public static MyProgressFragment newInstance(String message) {
		MyProgressFragment frag = new MyProgressFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	@SuppressLint("InflateParams")
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read from arguments on every creation, so a message set through setMessage survives
		// recreation.
		mMessage = getArguments().getString("message");

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.TransparentDialogTheme);
		View view = getActivity().getLayoutInflater().inflate(R.layout.my_progress_dialog, null);
		dialog.setView(view);
		return dialog.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		mProgressBar = (ProgressBar)getDialog().findViewById(R.id.progress);
		// Views are looked up only once the dialog has started; mProgressBar becoming non-null
		// tells cancel that the dialog is on screen.
		mProgressMessage = (TextView)getDialog().findViewById(com.google.ads.mediation.nend.R.id.message);
		mProgressMessage.setText(mMessage);
	}

	@Override
	public void show(final FragmentManager manager, final String tag) {
		mStartMillisecond = System.currentTimeMillis();
		mStartedShowing = false;
		mStopMillisecond = Long.MAX_VALUE;

		Handler handler = new Handler();
		// 指定ミリ秒後にタスクを実行する
		handler.postDelayed(new Runnable() {
			public void run() {
				// A cancel at or before this moment has set the stop time to the past, so the
				// dialog is never added.
				if (mStopMillisecond > System.currentTimeMillis()) {
					showDialogAfterDelay(manager, tag);
				}
			}
		}, DELAY_MILLISECOND);
	}

	private void showDialogAfterDelay(FragmentManager fm, String tag) {
		mStartedShowing = true;
		// commitAllowingStateLoss lets the add run after the host saved its state without
		// throwing, though then the add may be lost on restore.
		fm.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}

	/**
	 * Before the delayed add, only the stop time is recorded and the pending check skips showing.
	 * Afterwards, showing and not-yet-started dialogs are dismissed differently.
	 */
	public void cancel() {
		mStopMillisecond = System.currentTimeMillis();
		if (mStartedShowing) {
			if (mProgressBar != null) {
				cancelWhenShowing();
			} else {
				cancelWhenNotShowing();
			}
		}
	}

	private void cancelWhenShowing() {
		// Both constants are 750 ms in total; a cancel before that point is delayed a further 300
		// ms so the dialog does not just flash.
		if (mStopMillisecond < mStartMillisecond + DELAY_MILLISECOND + SHOW_MIN_MILLISECOND) {
			// 最小表示時間が過ぎるまで待って表示を消す
			new Handler().postDelayed(new Runnable() {
				public void run() {
					dismissAllowingStateLoss();
				}
			}, SHOW_MIN_MILLISECOND);
		} else {
			dismissAllowingStateLoss();
		}
	}
	/**
	 * The fragment was added but onStart has not run yet, so dismissal waits 300 ms.
	 */
	private void cancelWhenNotShowing() {
		// 指定ミリ秒後にタスクを実行する
		new Handler().postDelayed(new Runnable() {
			public void run() {
				dismissAllowingStateLoss();
			}
		}, SHOW_MIN_MILLISECOND);
	}

	public void setMessage(String message) {
		// Also saved into arguments so that a later onCreateDialog shows the new text; the visible
		// TextView is only updated when a dialog exists.
		getArguments().putString("message", message);
		if (getDialog() == null) {
			return;
		}
		if (mProgressMessage == null) {
			mProgressMessage = (TextView)getDialog().findViewById(com.google.ads.mediation.nend.R.id.message);
		}
		mProgressMessage.setText(message);
	}
}
