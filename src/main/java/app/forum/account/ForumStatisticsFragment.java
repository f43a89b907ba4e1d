/*
 * Loads statistics for one forum module in the background and shows them as a themed list card, or
 * an empty view when there is nothing to show. onCreate caches the application context,
 * onCreateView inflates the dark or light layout, and onActivityCreated reads the module id, loads
 * the user session, hides the card and empty view and starts a StatisticsLoadTask. The task shows
 * the progress bar, fetches the data off the main thread, turns each non-null count into a row and
 * then fades the progress bar out. The refresh menu item and a result with request code 111 start
 * a fresh task.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.data.forum.ForumStatisticsEntry;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuTinter;
import app.core.util.ThemeColors;
import app.feed.common.Logger;
import app.forum.model.StatisticsItem;
import app.forum.model.entity.ForumStatisticsData;
import app.forum.service.ForumApi;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.miui.updates.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
	/**
	 * Set in onCreate and used for theme checks, database access and toasts, so onCreate must run
	 * before any other member touches it.
	 */
	public ApplicationContext appContext;
	public ForumStatisticsEntry userSession;
	public CardViewNative statsCard;
	/**
	 * The most recently started task; the refresh item checks its status so that a second load is
	 * not started while one is pending or running.
	 */
	public StatisticsLoadTask statisticsTask;
	public TextView emptyView;
	/**
	 * Read from the "ARG_MODULE_ID" argument; Bundle.getLong yields 0 when the key is absent.
	 */
	public long moduleId;

	/**
	 * Sets the bar to GONE only when the fade ends, so the fade-out stays visible and the bar is
	 * then taken out of the layout.
	 */
	public class ProgressHideListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Skips the work when the fragment has no view; any failure, such as a missing progress view,
	 * is logged and not thrown.
	 */
	public final void hideProgressBar() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animationFadeOut.setAnimationListener(new ProgressHideListener(progressBar));
				progressBar.startAnimation(animationFadeOut);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * setRows must be called before the card is shown, because initChildren iterates
	 * statisticsItems and would fail on a null list.
	 */
	public class StatisticsListCard extends CardWithList {

		public List<StatisticsItem> statisticsItems;
		public List<CardWithList.ListObject> rows;

		public StatisticsListCard(Context context) {
			super(context);
		}

		/**
		 * Sets the rows to display in list view
		 *
		 * @param items
		 */
		public void setRows(List<StatisticsItem> items) {
			statisticsItems = items;
			init();
		}

		/**
		 * Rows keep the order of the input items, and every row gets the same icon.
		 */
		@Override
		public List<CardWithList.ListObject> initChildren() {
			// Convert the statistics items into list elements
			rows = new ArrayList<CardWithList.ListObject>();
			for (StatisticsItem statisticsItem : statisticsItems) {
				StatisticsRow row = new StatisticsRow(this);
				row.label = statisticsItem.label;
				row.value = statisticsItem.value;
				row.iconRes = R.drawable.label_variant_outline;

				rows.add(row);
			}
			return rows;
		}

		@Override
		public void initCard() {
		}

		@Override
		public CardHeader initCardHeader() {
			StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
			header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
			return header;
		}

		/**
		 * Set CardHeader
		 */
		public class StatisticsHeaderCard extends CardHeader {
			public String headerImageUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			/**
			 * With an empty or null URL the header icon is hidden; otherwise Fresco loads it and
			 * reuses the old controller so a rebound view does not leak a request. Image errors
			 * are logged and the title is still set.
			 */
			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					SimpleDraweeView headerIcon = view.findViewById(R.id.card_header_ico);
					if (headerIcon != null) {
						if (TextUtils.isEmpty(headerImageUrl)) {
							headerIcon.setVisibility(View.GONE);
						} else {
							try {
								headerIcon.setController(
										Fresco.newDraweeControllerBuilder()
												.setImageRequest(ImageRequestBuilder.newBuilderWithSource(
														Uri.parse(headerImageUrl)).build())
												.setTapToRetryEnabled(false).setOldController(headerIcon.getController())
												.build());
							} catch (Exception ex) {
								Logger.error(ex);
							}
						}
					}

					TextView headerTitle = view.findViewById(R.id.card_header_title);
					if (headerTitle != null) {
						headerTitle.setText(mTitle);

						// The title colour comes from the current theme, matching the dark or
						// light row layout.
						if (appContext.themeManager.isDarkTheme()) {
							headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		/**
		 * View item.
		 */
		public class StatisticsRow extends CardWithList.DefaultListObject {

			public String label;
			public String value;
			public int iconRes;

			/**
			 * The listener is attached at construction, so tapping any row shows its full value in
			 * a toast, which matters because setupChildView may truncate it.
			 */
			public StatisticsRow(Card parentCard) {
				super(parentCard);
				this.attachClickListener();
			}

			public final void attachClickListener() {
				setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
						StatisticsRow row = (StatisticsRow) object;
						Toast.makeText(ForumStatisticsFragment.this.appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		/**
		 * Binds a statistics row to its view
		 */
		@Override
		public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
			TextView labelView = convertView.findViewById(R.id.row_label);
			TextView valueView = convertView.findViewById(R.id.row_value);
			ImageView icon = convertView.findViewById(R.id.icon);

			StatisticsRow row = (StatisticsRow) object;
			labelView.setText(row.label);
			// Values longer than 20 characters show their first 19 plus "...": a 25-character
			// value shows as 22 characters, while a 20-character value is shown whole.
			if (row.value.length() > 20)
				valueView.setText(row.value.substring(0, 19) + "...");
			else
				valueView.setText(row.value);
			icon.setImageResource(row.iconRes);

			// Tinting the icon with the value's text colour makes it follow whichever themed row
			// layout was inflated.
			icon.setColorFilter(valueView.getCurrentTextColor());

			return convertView;
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}
	}

	/**
	 * There is no null check on getView; if the view is gone, the resulting exception is caught
	 * and logged.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public class StatisticsLoadTask extends BackgroundTask<Void, Void, ForumApi.ServiceResult<ForumStatisticsData>> {
		@Override
		public void onPreExecute() {
			showProgressBar();
		}

		@Override
		public ForumApi.ServiceResult<ForumStatisticsData> doInBackground(Void... params) {
			try {
				// Forum info is loaded first only when the cached entry lacks it. userSession is
				// assigned in onActivityCreated before the first execute, so it must stay ahead of
				// that call.
				if (userSession.forumInfo == null) {
					appContext.forumDb.loadForumInfo(moduleId);
				}

				return appContext.forumDb.getStatistics(moduleId);
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(ForumApi.ServiceResult<ForumStatisticsData> result) {
			// The result can arrive after the fragment is detached, when getString and view access
			// would fail, so it is dropped and the progress bar is left as it was.
			if (!isAdded()) {
				return;
			}

			if (null != result && result.success && null != result.data) {
				// A default DecimalFormat groups digits by locale, e.g. 1234567 becomes
				// "1,234,567" in an English locale.
				DecimalFormat formatter = new DecimalFormat();

				// populate stats list
				List<StatisticsItem> statsItems = new ArrayList<StatisticsItem>();

				// Each of the six counts is added only when non-null, always in the order threads,
				// posts, members, active members, online, guests.
				if (result.data.totalThreads != null) {
					StatisticsItem thread = new StatisticsItem();
					thread.label = getString(R.string.total_threads);
					thread.value = formatter.format(result.data.totalThreads);
					statsItems.add(thread);
				}

				if (result.data.totalPosts != null) {
					StatisticsItem post = new StatisticsItem();
					post.label = getString(R.string.total_posts);
					post.value = formatter.format(result.data.totalPosts);
					statsItems.add(post);
				}

				if (result.data.totalMembers != null) {
					StatisticsItem member = new StatisticsItem();
					member.label = getString(R.string.total_members);
					member.value = formatter.format(result.data.totalMembers);
					statsItems.add(member);
				}

				if (result.data.activeMembers != null) {
					StatisticsItem memberActive = new StatisticsItem();
					memberActive.label = getString(R.string.active_members);
					memberActive.value = formatter.format(result.data.activeMembers);
					statsItems.add(memberActive);
				}

				if (result.data.totalOnline != null) {
					StatisticsItem online = new StatisticsItem();
					online.label = getString(R.string.total_online);
					online.value = formatter.format(result.data.totalOnline);
					statsItems.add(online);
				}

				if (result.data.guestOnline != null) {
					StatisticsItem guest = new StatisticsItem();
					guest.label = getString(R.string.guest_online);
					guest.value = formatter.format(result.data.guestOnline);
					statsItems.add(guest);
				}

				// A successful response in which every count is null ends up showing the empty
				// view.
				if (statsItems.size() > 0) {

					StatisticsListCard statisticsCard = new StatisticsListCard(appContext);
					statisticsCard.setRows(statsItems);
					// The first load attaches a card; later loads replace it so the view is
					// rebound with the new rows.
					if (statsCard.getCard() == null)
						statsCard.setCard(statisticsCard);
					else
						statsCard.replaceCard(statisticsCard);
					statsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				// Failure path: the empty view is shown, and a toast appears only when the server
				// sent a non-empty message.
				statsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// show error message
				if (null != result && null != result.message && result.message.length() > 0) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			}
			// Reached on every path after the isAdded check, so the bar fades out for success,
			// empty and failure alike.
			hideProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments must be non-null here, or this line throws.
		moduleId = getArguments().getLong("ARG_MODULE_ID");

		this.userSession = appContext.forumDb.loadUserSession(this.moduleId);

		// Both views are found through the activity, not the fragment's own view, and stay hidden
		// until the task posts a result.
		statsCard = getActivity().findViewById(R.id.card_statistics_stats);
		statsCard.setVisibility(View.GONE);

		emptyView = getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		statisticsTask = new StatisticsLoadTask();
		statisticsTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 111 reloads unconditionally, without the running-task check the refresh
		// item uses.
		if (requestCode == 111) {
			statisticsTask = new StatisticsLoadTask();
			statisticsTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu would not be called and the refresh item would not
		// appear.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		try {
			//Tinter
			MenuItem item = menu.findItem(R.id.menu_refresh);

			// The icon is white when white contrasts with the theme's action bar colour, and grey
			// otherwise.
			if (ThemeColors.contrastOf(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				item.setIcon(R.drawable.refresh);
				MenuTinter.tint(appContext, item, R.color.white);
			} else {
				item.setIcon(R.drawable.refresh);
				MenuTinter.tint(appContext, item, R.color.grey600);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout parameters from the XML are not
		// applied.
		if (appContext.themeManager.isDarkTheme())
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		else
			return inflater.inflate(R.layout.forum_statistics_light, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menu_refresh:
				// Taps while a task is pending or running are ignored; only a missing or finished
				// task is replaced.
				if (statisticsTask == null || statisticsTask.getStatus() == BackgroundTask.Status.FINISHED) {
					statisticsTask = new StatisticsLoadTask();
					statisticsTask.execute();
				}
				break;
		}
		// The superclass result is returned even when the refresh item was handled.
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forces the options menu to be shown each time the fragment resumes.
		setMenuVisibility(true);
	}
}
