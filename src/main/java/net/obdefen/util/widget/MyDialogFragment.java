/*
 * Shows a custom dialog with a title, a scrollable message and up to three buttons, configured
 * through Builder and reported to a Callback. Builder.show packs every setting into the arguments
 * Bundle and adds the fragment to either the host fragment's child manager or the activity's
 * manager. onAttach picks the callback from the parent fragment, or else from the activity. A
 * button click dismisses the dialog and then calls onMyDialogSucceeded with a DialogInterface
 * button constant, while a cancel calls onMyDialogCancelled; both pass the params Bundle and the
 * request code from getRequestCode.
 */
package net.obdefen.util.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.obdefen.myojiSengoku2.FontSetButton;
import net.obdefen.myojiSengoku2.R;

/**
 * MyDialogFragmentクラス
 */
public final class MyDialogFragment extends DialogFragment {
	/**
	 * which is one of BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE; data is the Builder's
	 * params copy, or null when params was never set.
	 */
	public interface Callback {
		void onMyDialogSucceeded(int requestCode, int which, Bundle data);
		void onMyDialogCancelled(int requestCode, Bundle data);
	}

	/**
	 * Set in onAttach and cleared in onDetach, so the host is only reached while this fragment is
	 * attached.
	 */
	private Callback mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// When Builder(fragment) was used, the dialog lives in that fragment's child manager, so
		// getParentFragment returns the host; the Builder constructor's bound makes that host a
		// Callback. Without a parent, the activity must implement Callback or attaching throws
		// IllegalStateException.
		Object parent = getParentFragment();
		if (parent == null) {
			parent = getActivity();
			if (parent == null || !(parent instanceof Callback)) {
				throw new IllegalStateException();
			}
		}
		mCallback = (Callback)parent;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.my_dialog);
		// The transparent window background lets only the my_dialog layout's own background show
		// around the content.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Only the buttons or the back key close this dialog. The back key goes through onCancel,
		// unless the Builder made the dialog not cancelable.
		setCancelable(getArguments().getBoolean("cancelable"));
		// Outside touches never cancel this dialog, even when cancelable is true.
		dialog.setCanceledOnTouchOutside(false);
		// タイトル設定
		((TextView)dialog.findViewById(net.nend.android.R.id.title)).setText(getArguments().getString("title"));
		// メッセージ設定
		((TextView)dialog.findViewById(com.google.ads.mediation.nend.R.id.message)).setText(getArguments().getString("message"));
		((TextView)dialog.findViewById(com.google.ads.mediation.nend.R.id.message)).setMovementMethod(ScrollingMovementMethod.getInstance());

		// ボタンのリスナー登録
		dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
				mCallback.onMyDialogSucceeded(getRequestCode(), DialogInterface.BUTTON_POSITIVE, getArguments().getBundle("params"));
			}
		});
		// neutral_button shows negative_label, yet reports BUTTON_NEUTRAL.
		dialog.findViewById(R.id.neutral_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
				mCallback.onMyDialogSucceeded(getRequestCode(), DialogInterface.BUTTON_NEUTRAL, getArguments().getBundle("params"));
			}
		});
		// A close click reports BUTTON_NEGATIVE through onMyDialogSucceeded, not
		// onMyDialogCancelled, so the host sees it as a normal choice.
		dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
				mCallback.onMyDialogSucceeded(getRequestCode(), DialogInterface.BUTTON_NEGATIVE, getArguments().getBundle("params"));
			}
		});

		String positiveLabel = getArguments().getString("positive_label");
		String negativeLabel = getArguments().getString("negative_label");
		// A null or empty label removes the button with GONE, so it takes no space in the layout.
		if (TextUtils.isEmpty(getArguments().getString("positive_label"))) {
			dialog.findViewById(R.id.positive_button).setVisibility(View.GONE);
		} else {
			((FontSetButton)dialog.findViewById(R.id.positive_button)).setText(positiveLabel);
		}
		if (TextUtils.isEmpty(getArguments().getString("negative_label"))) {
			dialog.findViewById(R.id.neutral_button).setVisibility(View.GONE);
		} else {
			((FontSetButton)dialog.findViewById(R.id.neutral_button)).setText(negativeLabel);
		}
		// close_button is only ever made visible here; with showClose false it keeps the
		// visibility given by the layout.
		if (getArguments().getBoolean("showClose")) {
			dialog.findViewById(R.id.close_button).setVisibility(View.VISIBLE);
		}

		return dialog;
	}

	/**
	 * Button clicks call dismiss(), which does not count as a cancel, so this runs only for a
	 * cancel such as the back key.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mCallback.onMyDialogCancelled(getRequestCode(), getArguments().getBundle("params"));
	}

	/**
	 * Activity-hosted dialogs have no target fragment, so show stores the code under request_code;
	 * fragment-hosted ones read it back from setTargetFragment. If requestCode was never called,
	 * both paths give -1.
	 */
	private int getRequestCode() {
		return getArguments().containsKey("request_code")
				? getArguments().getInt("request_code")
				: getTargetRequestCode();
	}

	/**
	 * Collects the dialog settings for show. The two constructors require the host to also
	 * implement Callback, and exactly one of mParentFragment and mActivity is non-null.
	 */
	public static class Builder {
		final Fragment mParentFragment;
		final AppCompatActivity mActivity;
		String mTitle;
		String mMessage;
		String[] mItems;
		String mPositiveLabel;
		String mNegativeLabel;

		/**
		 * Stays -1 unless requestCode is called.
		 */
		int mRequestCode = -1;
		/**
		 * FragmentManager tag passed to show.
		 */
		String mTag = "default";
		Bundle mParams;
		boolean mCancelable = true;
		boolean mShowClose = false;

		public <F extends Fragment & MyDialogFragment.Callback> Builder(@NonNull F fragment) {
			mParentFragment = fragment;
			mActivity = null;
		}
		public <A extends AppCompatActivity & MyDialogFragment.Callback> Builder(@NonNull A activity) {
			mActivity = activity;
			mParentFragment = null;
		}

		public Builder title(@NonNull String title) {
			mTitle = title;
			return this;
		}
		/**
		 * The resource overloads look strings up at call time through getContext, so a fragment
		 * host must already have an activity.
		 */
		public Builder title(@StringRes int titleResId) {
			return title(getContext().getString(titleResId));
		}

		public Builder message(@NonNull String message) {
			mMessage = message;
			return this;
		}
		public Builder message(@StringRes int messageResId) {
			return message(getContext().getString(messageResId));
		}

		public Builder items(@NonNull String... items) {
			mItems = items;
			return this;
		}

		public Builder positive(@NonNull String positiveLabel) {
			mPositiveLabel = positiveLabel;
			return this;
		}
		public Builder positive(@StringRes int positiveLabelResId) {
			return positive(getContext().getString(positiveLabelResId));
		}

		public Builder negative(@NonNull String negativeLabel) {
			mNegativeLabel = negativeLabel;
			return this;
		}
		public Builder negative(@StringRes int negativeLabelResId) {
			return negative(getContext().getString(negativeLabelResId));
		}

		public Builder requestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}
		public Builder tag(String tag) {
			mTag = tag;
			return this;
		}
		public Builder params(Bundle params) {
			// Stores a copy, so later puts into the caller's Bundle do not reach the dialog.
			mParams = new Bundle(params);
			return this;
		}
		public Builder cancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}
		public Builder showClose(boolean showClose) {
			mShowClose = showClose;
			return this;
		}

		/**
		 * Each call creates a new fragment. Arguments are set before show so that onCreateDialog
		 * and getRequestCode can read them, including after the fragment is recreated.
		 */
		public MyDialogFragment show() {
			Bundle args = new Bundle();
			args.putString("title", mTitle);
			args.putString("message", mMessage);
			args.putStringArray("items", mItems);
			args.putString("positive_label", mPositiveLabel);
			args.putString("negative_label", mNegativeLabel);
			args.putBoolean("cancelable", mCancelable);
			args.putBoolean("showClose", mShowClose);

			if (mParams != null) {
				args.putBundle("params", mParams);
			}

			MyDialogFragment fragment = new MyDialogFragment();
			if (mParentFragment != null) {
				fragment.setTargetFragment(mParentFragment, mRequestCode);
			} else {
				args.putInt("request_code", mRequestCode);
			}
			fragment.setArguments(args);

			if (mParentFragment != null) {
				fragment.show(mParentFragment.getChildFragmentManager(), mTag);
			} else {
				fragment.show(mActivity.getSupportFragmentManager(), mTag);
			}
			return fragment;
		}

		private Context getContext() {
			// The application context is used only to resolve string resources.
			return (mActivity == null ? mParentFragment.getActivity() : mActivity).getApplicationContext();
		}
	}
}
