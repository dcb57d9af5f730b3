/*
 * Shows a custom dialog with a title and a list of strings, configured through Builder and
 * reported to a Callback. Builder.show stores the settings in the arguments Bundle and adds the
 * fragment to the host fragment's child manager or to the activity's manager, and onAttach picks
 * the callback the same way. Tapping a row dismisses the dialog and reports the row's zero-based
 * index as which. The close button reports BUTTON_NEGATIVE, and a cancel calls
 * onMyListDialogCancelled; every report carries the params Bundle and the request code.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.obdefen.myojiSengoku2.R;

public final class MyListDialogFragment extends DialogFragment {
	/**
	 * which is a row index of 0 or more, or BUTTON_NEGATIVE for the close button; data is the
	 * params copy or null.
	 */
	public interface Callback {
		void onMyListDialogSucceeded(int requestCode, int which, Bundle data);
		void onMyListDialogCancelled(int requestCode, Bundle data);
	}

	private Callback mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A fragment host is found through getParentFragment because show adds the dialog to its
		// child manager; with no parent, the activity must implement Callback or this throws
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
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.my_list_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The back key cancels through onCancel only when the Builder left cancelable true.
		setCancelable(getArguments().getBoolean("cancelable"));
		// タイトル設定
		((TextView)dialog.findViewById(net.nend.android.R.id.title)).setText(getArguments().getString("title"));

		// リスト設定
		ListView listView = (ListView)dialog.findViewById(R.id.listView);

		final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Builder.items must have been called, since the adapter reads items.length and indexes
		// items directly.
		final String[] items = getArguments().getStringArray("items");
		listView.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is not reused, so each call inflates a fresh row and sets its text
				// from items[position].
				View view = layoutInflater.inflate(R.layout.my_list_dialog_list, null);
				((TextView)view.findViewById(R.id.textView)).setText(items[position]);
				return view;
			}

			@Override
			public Object getItem(int position) {
				return items[position];
			}

			@Override
			public int getCount() {
				return items.length;
			}

			@Override
			public long getItemId(int position) {
				// The row id is simply its position.
				return position;
			}
		});
		// リストのリスナー登録
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				dismiss();
				mCallback.onMyListDialogSucceeded(getRequestCode(), which, getArguments().getBundle("params"));
			}
		});

		// ボタンのリスナー登録
		dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
				// BUTTON_NEGATIVE is -2, below any row index, so the host can tell a close from a
				// row choice.
				mCallback.onMyListDialogSucceeded(getRequestCode(), DialogInterface.BUTTON_NEGATIVE, getArguments().getBundle("params"));
			}
		});

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Not reached on a row tap or a close click, since dismiss() is not a cancel.
		mCallback.onMyListDialogCancelled(getRequestCode(), getArguments().getBundle("params"));
	}

	/**
	 * Fragment hosts read the code from setTargetFragment and activity hosts from request_code;
	 * both default to -1.
	 */
	private int getRequestCode() {
		return getArguments().containsKey("request_code")
				? getArguments().getInt("request_code")
				: getTargetRequestCode();
	}

	/**
	 * Stores the list dialog settings for show; exactly one of mParentFragment and mActivity is
	 * set, and the host type must implement Callback.
	 */
	public static class Builder {
		final Fragment mParentFragment;
		final AppCompatActivity mActivity;
		String mTitle;
		String mMessage;
		String[] mItems;
		String mPositiveLabel;
		String mNegativeLabel;

		int mRequestCode = -1;
		String mTag = "default";
		Bundle mParams;
		boolean mCancelable = true;

		public <F extends Fragment & MyListDialogFragment.Callback> Builder(@NonNull F fragment) {
			mParentFragment = fragment;
			mActivity = null;
		}
		public <A extends AppCompatActivity & MyListDialogFragment.Callback> Builder(@NonNull A activity) {
			mActivity = activity;
			mParentFragment = null;
		}

		public Builder title(@NonNull String title) {
			mTitle = title;
			return this;
		}
		/**
		 * String lookups need the host attached to an activity when a fragment was passed to the
		 * constructor.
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
			// Keeps a copy, so the caller's later edits to its Bundle are not seen.
			mParams = new Bundle(params);
			return this;
		}
		public Builder cancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		/**
		 * Builds a new fragment each time, sets its arguments before show, and attaches it as a
		 * child of the host fragment or to the activity's support manager.
		 */
		public MyListDialogFragment show() {
			Bundle args = new Bundle();
			args.putString("title", mTitle);
			args.putString("message", mMessage);
			args.putStringArray("items", mItems);
			args.putString("positive_label", mPositiveLabel);
			args.putString("negative_label", mNegativeLabel);
			args.putBoolean("cancelable", mCancelable);

			if (mParams != null) {
				args.putBundle("params", mParams);
			}

			MyListDialogFragment fragment = new MyListDialogFragment();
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
			// The application context is used only for string lookups.
			return (mActivity == null ? mParentFragment.getActivity() : mActivity).getApplicationContext();
		}
	}
}
