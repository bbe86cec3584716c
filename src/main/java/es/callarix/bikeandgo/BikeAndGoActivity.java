/*
 * Runs the app's main screen, a five-tab RadioGroup whose checked changes call swap. swap picks a
 * fragment for the requested MainSections value, clears the back stack and replaces the container
 * fragment, sliding one way or the other by comparing section order. Two loaders of the same
 * FriendshipsLoader type share the callbacks: LOADER_FRIENDSHIPS fills mAdapter and the
 * notification bar with pending requests, and LOADER_FRIENDSHIPS_MANAGE is restarted by onAccept
 * and onReject with a user id and a decision. Adapter changes not made by a load restart the list
 * loader and send a "refresh" broadcast. An event panel opens WebViewActivity through its static
 * url field.
 */
package es.callarix.bikeandgo;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.callarix.bikeandgo.adapter.FriendshipRequestAdapter;
import es.callarix.bikeandgo.common.BiStateDialogFragment;
import es.callarix.bikeandgo.common.loader.FriendshipsLoader;
import es.callarix.bikeandgo.events.WebViewActivity;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.go.GoFragment;
import es.callarix.bikeandgo.home.JoinFragment;
import es.callarix.bikeandgo.home.ProfileFragment;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGFriendShip;
import es.callarix.bikeandgo.model.BGSession;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.routes.RoutesDetailsActivity;
import es.callarix.bikeandgo.routes.RoutesFragment;
import es.callarix.bikeandgo.routes.RoutesListFragment;
import es.callarix.bikeandgo.team.TeamFragment;
import es.callarix.bikeandgo.wall.WallFragment;
import es.callarix.bikeandgo.widgets.RobotoButton;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class BikeAndGoActivity extends ContextualFragmentActivity implements
		ITabbedFragment.OnSwapFragmentsListener, RadioGroup.OnCheckedChangeListener,
		LoaderManager.LoaderCallbacks<BGFriendShip[]>, FriendshipRequestAdapter.FriendshipsListener {
	public static final boolean EnableEvents = false;
	private RadioGroup tabs;

	private RadioButton tab1;

	private RadioButton tab2;

	private RadioButton tab3;

	private RadioButton tab4;

	private RadioButton tab5;

	/**
	 * Last array delivered by LOADER_FRIENDSHIPS, null until the first load finishes;
	 * friendshipRequestClick opens the panel only when it holds at least one request.
	 */
	protected BGFriendShip[] mRequests;

	protected ViewGroup mNotificationArea;

	protected ViewGroup mFReqLayout;

	private View loading;

	protected RelativeLayout pnlEvento;
	protected ImageView imgEvento;
	protected RobotoButton btnMasTarde;
	protected RobotoButton btnApuntate;

	protected FriendshipRequestAdapter mAdapter;
	/**
	 * True except during the notifyDataSetChanged in onLoadFinished, so the observer restarts the
	 * loader only for changes that a load did not cause; without the toggle every finished load
	 * would start another load.
	 */
	protected boolean reload = true;

	/**
	 * Formatted with %f under Locale.US, so a latitude of 40.4 becomes "lat=40.400000" with a dot
	 * separator whatever the device locale.
	 */
	private static Double latitude;
	private static Double longitude;

	/**
	 * The id tells onCreateLoader and onLoadFinished which of the two loaders a callback belongs
	 * to.
	 */
	private static final int LOADER_FRIENDSHIPS = 0;
	private static final int LOADER_FRIENDSHIPS_MANAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		FlurryHelper.get().FlurryStart(this);

		mNotificationArea = (ViewGroup) findViewById(R.id.main_top_bar_notifications);
		loading = findViewById(R.id.loading);

		mAdapter = new FriendshipRequestAdapter(this, this);

		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				/*
				 * Para relanzar el loader de amistades
				 */
				super.onChanged();

				// Accepting or rejecting ends in a notify from the LOADER_FRIENDSHIPS_MANAGE
				// branch of onLoadFinished, which arrives here and reloads the request list.
				if (reload) {
					getSupportLoaderManager().restartLoader(
							LOADER_FRIENDSHIPS, null,
							BikeAndGoActivity.this);
					Intent i = new Intent("refresh");
					// Only this app's own receivers get the current user.
					i.setPackage(getPackageName());
					i.putExtra("refresh",
							DataModel.get(BikeAndGoActivity.this)
									.getCurrentUser());
					sendBroadcast(i);
				}
			}

		});
		pnlEvento = (RelativeLayout) findViewById(R.id.pnlEvento);
		imgEvento = (ImageView) findViewById(R.id.imgEvento);
		btnMasTarde = (RobotoButton) findViewById(R.id.btnMasTarde);
		btnApuntate = (RobotoButton) findViewById(R.id.btnApuntate);
		btnMasTarde.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pnlEvento.setVisibility(View.GONE);

			}
		});

		btnApuntate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Lanzar webView con url de evento activa
				pnlEvento.setVisibility(View.GONE);

				String url;
				// Users already in the event get the subscribe URL with the session login values
				// and coordinates appended as query parameters; the others get the not-near URL
				// with coordinates only.
				if (DataModel.eventoActivo.getUser_in_event()) {
					BGSession oSession = DataModel.get(
							getApplicationContext()).getSession();

					url = String.format(
							Locale.US,
							DataModel.eventoActivo.getEvent_subscribe_url()
									+ "?username=%s&password=%s&lat=%f&lon=%f",
							oSession.getLogin(), oSession.getPassword(),
							latitude, longitude);
				} else {
					url = String.format(Locale.US, DataModel.eventoActivo
							.getEvent_no_cerca_url() + "?lat=%f&lon=%f",
							latitude, longitude);

				}
				// WebViewActivity takes its address from this static field rather than from the
				// intent, so it must be set before startActivity.
				WebViewActivity.url = url;

				Intent i = new Intent(BikeAndGoActivity.this,
						WebViewActivity.class);
				startActivity(i);
			}
		});

		tabs = (RadioGroup) findViewById(R.id.main_tabs);
		tabs.setOnCheckedChangeListener(this);

		tab1 = (RadioButton) findViewById(R.id.tab1);
		tab2 = (RadioButton) findViewById(R.id.tab2);
		tab3 = (RadioButton) findViewById(R.id.tab3);
		tab4 = (RadioButton) findViewById(R.id.tab4);
		tab5 = (RadioButton) findViewById(R.id.tab5);

		mNotificationArea.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		mNotificationArea.setOnClickListener(friendshipRequestClick);

		mFReqLayout = (ViewGroup) findViewById(R.id.friendrequest_layout);

		// Only on first creation; after a restore the FragmentManager puts the previous container
		// fragment back by itself.
		if (savedInstanceState == null)
			swap(MainSections.HOME, null);

		// initLoader reuses a loader that already exists, for example after a rotation, and
		// delivers its last result instead of starting a new load.
		getSupportLoaderManager().initLoader(LOADER_FRIENDSHIPS_MANAGE, null,
				this);
		getSupportLoaderManager().initLoader(LOADER_FRIENDSHIPS, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The panel is shown again only when a DownloadImageTask finishes while
		// DataModel.eventoActivo is set.
		pnlEvento.setVisibility(View.GONE);

	}

	/**
	 * True while the close animation runs, so a back press during it shows the exit dialog instead
	 * of starting the animation again.
	 */
	private boolean closing;

	/**
	 * Removes itself from the notification area after opening the panel so repeated taps don't
	 * replay the slide-in; animateCloseFriendReq attaches it again when the panel is hidden.
	 */
	private View.OnClickListener friendshipRequestClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (mRequests != null) {
				if (mRequests.length > 0) {
					mFReqLayout.setVisibility(View.VISIBLE);

					mFReqLayout.startAnimation(AnimationUtils.loadAnimation(
							BikeAndGoActivity.this, R.anim.slide_in_bottom));
					ListView mList = (ListView) mFReqLayout
							.findViewById(R.id.requests_list);
					mList.setAdapter(mAdapter);
					mNotificationArea.setOnClickListener(null);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back first closes an open friend-request panel; only when it is closed or already
		// closing does it ask whether to exit.
		if (mFReqLayout != null && mFReqLayout.getVisibility() == View.VISIBLE
				&& !closing)
			animateCloseFriendReq();
		else {
			BiStateDialogFragment newFragment = BiStateDialogFragment
					.newInstance(getString(R.string.exit),
							getString(R.string.exit_hint),
							getString(R.string.text_yes),
							getString(R.string.text_no));
			newFragment.setDialogListener(exitInterface);
			newFragment.show(getSupportFragmentManager(), "Exit_dialog_tag");
		}
	}

	/**
	 * Only BUTTON_POSITIVE leaves; any other button and cancel keep the activity open.
	 */
	private BiStateDialogFragment.BiStateDialogInterface exitInterface = new BiStateDialogFragment.BiStateDialogInterface() {

		@Override
		public void onDialgoCancel() {
		}

		@Override
		public void onDialgoButtonClick(int buttonTag) {
			switch (buttonTag) {
			case DialogInterface.BUTTON_POSITIVE:
				FlurryHelper.get().FlurryEnd(BikeAndGoActivity.this);
				// Calls the superclass directly because this class's own onBackPressed would show
				// the dialog again.
				BikeAndGoActivity.super.onBackPressed();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Also called from onLoadFinished when the list turns empty, even if the panel is already
	 * hidden; onAnimationEnd then still sets it GONE and restores the click listener.
	 */
	private void animateCloseFriendReq() {
		Animation friendReqAnimation = AnimationUtils.loadAnimation(
				BikeAndGoActivity.this, R.anim.slide_in_upper);

		friendReqAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				closing = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mFReqLayout.setVisibility(View.GONE);
				mNotificationArea
						.setOnClickListener(BikeAndGoActivity.this.friendshipRequestClick);
				closing = false;
			}
		});
		mFReqLayout.startAnimation(friendReqAnimation);
	}

	/**
	 * Pops from the top entry down, each inclusive of its own id, so with three entries indexes 2,
	 * 1 and 0 go in turn and the count ends at zero; popping immediately means the stack is empty
	 * before the caller's replace is built.
	 */
	private void emptyStack() {
		FragmentManager fm = getSupportFragmentManager();
		int queueSize = fm.getBackStackEntryCount();
		for (int i = queueSize - 1; i >= 0; i--) {
			int id = fm.getBackStackEntryAt(i).getId();
			fm.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * The declaration order sets the slide direction, since swap compares sections with compareTo;
	 * going from ROUTES to WALL gives ROUTES.compareTo(WALL) > 0 and slides to the left.
	 */
	public enum MainSections {
		NONE, JOIN, HOME, WALL, GO, ROUTES, ROUTES_LIST, ROUTES_DETAILS, TEAM, RANKING;
	}

	/**
	 * Asking for the section already on screen does nothing beyond checking its tab; the tabbed
	 * sections empty the back stack before replacing, so only ROUTES_LIST can be returned from
	 * with back.
	 */
	@Override
	public void swap(MainSections to, Bundle params) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment current = fm.findFragmentById(R.id.main_fragments_container);
		DataModel model = DataModel.get(this);

		// RANKING and JOIN fall through with no change.
		switch (to) {
		case RANKING:
			break;
		case TEAM:
			if (current != null && current instanceof TeamFragment) {
				break;
			} else {
				setCheckedTab(tab5);
				MainSections prevSection = getPreviousSection(current);
				emptyStack();
				current = TeamFragment.newInstance(params);
				replaceFragments(fm, current,
						prevSection.compareTo(TeamFragment.SECTION) > 0);
			}

			break;
		case WALL:
			// setCheckedTab on an unchecked tab fires onCheckedChanged, which calls swap again
			// with null params; the tab is checked before the login test, so it changes even when
			// JoinFragment is shown.
			setCheckedTab(tab2);
			if (model.isLoggedIn()) {
				if (current != null && current instanceof WallFragment) {
					break;
				}

				MainSections prevSection = getPreviousSection(current);
				emptyStack();
				current = WallFragment.newInstance(params);
				replaceFragments(fm, current,
						prevSection.compareTo(WallFragment.SECTION) > 0);
			} else
				mostrarJoin(params, current, fm, 1);
			break;
		case GO:
			setCheckedTab(tab3);
			if (model.isLoggedIn()) {
				if (current != null && current instanceof GoFragment) {
					break;
				}

				MainSections prevSection = getPreviousSection(current);
				emptyStack();
				current = GoFragment.newInstance(params);
				replaceFragments(fm, current,
						prevSection.compareTo(GoFragment.SECTION) > 0);
			} else
				mostrarJoin(params, current, fm, 2);
			break;
		case JOIN:
			break;
		case ROUTES:
			setCheckedTab(tab4);
			if (current != null && current instanceof RoutesFragment) {
				break;
			} else {
				MainSections prevSection = getPreviousSection(current);
				emptyStack();
				current = RoutesFragment.newInstance(params);
				replaceFragments(fm, current,
						prevSection.compareTo(RoutesFragment.SECTION) > 0);
			}

			break;
		case HOME:
			setCheckedTab(tab1);

			FlurryHelper.get().FlurryTrack(
					getString(R.string.flurry_mi_perfil));

			if (model.isLoggedIn()) {
				if (current != null && current instanceof ProfileFragment) {
					break;
				}

				MainSections prevSection = getPreviousSection(current);
				emptyStack();
				// The current user is added under "param_user" each time, writing into the
				// caller's Bundle when one is given.
				if (params == null) {
					params = new Bundle();
				}
				params.putSerializable("param_user",
						model.getCurrentUser());
				current = ProfileFragment.newInstance(params);
				replaceFragments(fm, current,
						prevSection.compareTo(ProfileFragment.SECTION) > 0);
			} else
				mostrarJoin(params, current, fm, 0);
			break;
		case ROUTES_LIST:
			setCheckedTab(tab4);
			if (current != null && current instanceof RoutesListFragment) {
				break;
			} else {
				current = RoutesListFragment.newInstance(params);
				// Added to the back stack under "routes" without emptying it, so back returns to
				// the routes section; the slide is always from the right.
				replaceFragments(fm, current, false, true, "routes");

			}

			break;

		case ROUTES_DETAILS:
			// Route details open as a separate activity with params as extras, leaving the current
			// fragment in place.
			Intent i = new Intent(this, RoutesDetailsActivity.class);
			i.putExtras(params);
			startActivity(i);

			break;
		}
	}

	/**
	 * Keeps the JoinFragment already shown for the same calledby; if it is shown for another
	 * section it slides left when that section's number is higher, so Join for GO (2) followed by
	 * HOME (0) slides left.
	 */
	private void mostrarJoin(final Bundle params, Fragment current,
			final FragmentManager fm, final int calledby) {
		boolean replace = true;
		boolean toLeft = false;
		if (current != null && current instanceof JoinFragment) {
			if (((JoinFragment) current).getLoginSection() == calledby) {
				replace = false;
			}

			if (((JoinFragment) current).getLoginSection() > calledby)
				toLeft = true;
		} else {
			toLeft = (getPreviousSection(current)
					.compareTo(JoinFragment.SECTION) > 0);
		}
		if (replace) {
			emptyStack();

			// A new Bundle is made only when none is given, so a caller's Bundle also gets
			// "join_section".
			final Bundle p = params == null ? new Bundle() : params;

			p.putInt("join_section", calledby);
			replaceFragments(fm, JoinFragment.newInstance(p), toLeft);
		}
	}

	private void replaceFragments(FragmentManager fm, Fragment replacing,
			boolean toLeft) {
		replaceFragments(fm, replacing, toLeft, false, null);
	}

	/**
	 * The two animation sets mirror each other, and the last two of each apply when the
	 * transaction is popped from the back stack; commit is asynchronous, so the new fragment is
	 * not yet findable when this returns.
	 */
	private void replaceFragments(FragmentManager fm, Fragment replacing,
			boolean toLeft, boolean addBackStack, String backStackTag) {
		FragmentTransaction ft = fm.beginTransaction();

		if (toLeft)
			ft.setCustomAnimations(R.anim.slide_in_left,
					R.anim.slide_out_right, R.anim.slide_in_right,
					R.anim.slide_out_left);
		else
			ft.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_right);

		if (addBackStack)
			ft.addToBackStack(backStackTag);
		ft.replace(R.id.main_fragments_container, replacing);
		ft.commit();

	}

	/**
	 * NONE for null or for fragments that are not ITabbedFragment; as the first constant it never
	 * compares greater, so those transitions slide from the right.
	 */
	private MainSections getPreviousSection(Fragment fragment) {
		MainSections result = MainSections.NONE;
		if (fragment != null && fragment instanceof ITabbedFragment)
			result = ((ITabbedFragment) fragment).getSection();
		return result;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.tab1:
			swap(MainSections.HOME, null);

			break;
		case R.id.tab2:
			swap(MainSections.WALL, null);

			break;
		case R.id.tab3:
			swap(MainSections.GO, null);

			break;
		case R.id.tab4:
			swap(MainSections.ROUTES, null);

			break;
		case R.id.tab5:
			swap(MainSections.TEAM, null);

			break;
		}
	}

	private void setCheckedTab(RadioButton tab) {
		if (!tab.isChecked())
			tab.setChecked(true);
	}

	@Override
	public Loader<BGFriendShip[]> onCreateLoader(int id, Bundle params) {
		// An unknown id leaves the loader null.
		Loader<BGFriendShip[]> loader = null;
		switch (id) {
		case LOADER_FRIENDSHIPS:
			loader = new FriendshipsLoader(this);
			break;
		case LOADER_FRIENDSHIPS_MANAGE:
			loader = new FriendshipsLoader(this, params);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<BGFriendShip[]> loader, BGFriendShip[] data) {
		// Rebuilds the options menu on every load result of either loader.
		ActivityCompat.invalidateOptionsMenu(this);
		if (loader.getId() == LOADER_FRIENDSHIPS) {
			// Turning off auto-notify keeps clear and addAll from each firing the observer,
			// leaving one notify at the end.
			mAdapter.setNotifyOnChange(false);
			mRequests = data;
			mAdapter.clear();

			// With null data the adapter is emptied but the notification area and panel text keep
			// their state.
			if (data != null) {
				if (data.length > 0) {
					mAdapter.addAll(data);
					((TextView) mNotificationArea
							.findViewById(R.id.text_frequests)).setText(Html
							.fromHtml(getString(R.string.text_friendshiprequests,
									data.length)));
					mNotificationArea.setVisibility(View.VISIBLE);
				} else {
					mNotificationArea.setVisibility(View.GONE);
					animateCloseFriendReq();
				}

				((TextView) mFReqLayout
						.findViewById(R.id.text_friendshiprequests))
						.setText(Html.fromHtml(getString(
								R.string.text_friendshiprequests,
								mRequests.length)));
			}
			// The notify runs with reload false so the observer does not restart the loader that
			// just finished.
			reload = false;
			mAdapter.notifyDataSetChanged();
			reload = true;
		} else {

			// A finished accept or reject notifies with reload true, so the observer restarts
			// LOADER_FRIENDSHIPS and broadcasts "refresh".
			mAdapter.notifyDataSetChanged();

			loading.setVisibility(View.GONE);

		}

	}

	@Override
	public void onLoaderReset(Loader<BGFriendShip[]> oldData) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN
				&& resultCode == RESULT_OK) {
			FlurryHelper.get().FlurryTrack(
					getString(R.string.flurry_mi_perfil_login_ok));
			// Posting defers the HOME swap to a later pass of the message loop instead of running
			// it inside onActivityResult.
			mHandler.post(runnable);
		}
	}

	private Handler mHandler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			BikeAndGoActivity.this.swap(MainSections.HOME, null);
			FlurryHelper.get().FlurryTrack(
					getString(R.string.flurry_mi_perfil_mi_perfil));
		}
	};

	/**
	 * Shows the loading view, which stays until the LOADER_FRIENDSHIPS_MANAGE result arrives, and
	 * restarts that loader with the user id and accept set to true.
	 */
	@Override
	public void onAccept(long id) {
		loading.setVisibility(View.VISIBLE);
		Bundle b = new Bundle();
		b.putLong("params_userid", id);
		b.putBoolean("accept", true);
		getSupportLoaderManager().restartLoader(LOADER_FRIENDSHIPS_MANAGE, b,
				this);

	}

	@Override
	public void onReject(long id) {
		// Same path as onAccept, with accept set to false.
		loading.setVisibility(View.VISIBLE);
		Bundle b = new Bundle();
		b.putLong("params_userid", id);
		b.putBoolean("accept", false);
		getSupportLoaderManager().restartLoader(LOADER_FRIENDSHIPS_MANAGE, b,
				this);

	}

	/**
	 * Downloads one image off the main thread; pnlEvento is made visible through runOnUiThread
	 * only when decoding returns without exception and an active event is set.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);

				if (DataModel.eventoActivo != null)
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pnlEvento.setVisibility(View.VISIBLE);

						}
					});
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			// Null when the stream fails, which onPostExecute passes on to the ImageView.
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

}
