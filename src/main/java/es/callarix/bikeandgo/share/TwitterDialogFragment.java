/*
 * The authorisation task starts in onCreate, so it runs as soon as the fragment is created, even
 * before the dialog is shown. Its result decides whether a token is stored and which listener
 * callback fires. Set the listener before the task finishes, or the result reaches no one.
 */
package es.callarix.bikeandgo.share;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import es.callarix.bikeandgo.R;
import standin.twitter.Twitter;
import standin.twitter.TwitterException;

/**
 * Dialog shown while Twitter is asked to authorise the user. A granted token is kept through
 * ShareUtils before the listener hears onLoggingSuccess; a refusal shows an error and the
 * listener hears onLoggingCanceled, as it does when the user backs out of the dialog.
 */
public class TwitterDialogFragment extends DialogFragment {

	protected TwitterDialogInterface mListener;
	/**
	 * Kept so that onCancel can stop it.
	 */
	private AsyncTask<Void, Void, String> mAuthTask;

	public static TwitterDialogFragment newInstance() {
		return new TwitterDialogFragment();
	}

	public void setDialogListener(TwitterDialogInterface listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Application context, so the token save and the toast in onPostExecute do not hold on to
		// the activity.
		final Context context = getActivity().getApplicationContext();
		mAuthTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return Twitter.authorize();
				} catch (TwitterException e) {
					Log.e("TwitterDialogFragment", "authorize: " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(String token) {
				if (token != null) {
					ShareUtils.saveTwitterAuth(context, token);
				} else {
					Toast.makeText(context, R.string.twitter_config_error, Toast.LENGTH_LONG).show();
				}
				// dismiss does not call onCancel, so the listener hears exactly one callback from
				// this path.
				dismiss();
				if (mListener != null) {
					if (token != null) {
						mListener.onLoggingSuccess();
					} else {
						mListener.onLoggingCanceled();
					}
				}
			}
		};
		mAuthTask.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.twitter, container, false);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancelled AsyncTask skips onPostExecute, so on this path the listener hears only the
		// onLoggingCanceled below.
		mAuthTask.cancel(true);
		if (mListener != null) {
			mListener.onLoggingCanceled();
		}
	}

	public interface TwitterDialogInterface {
		public void onLoggingSuccess();
		public void onLoggingCanceled();
	}
}
