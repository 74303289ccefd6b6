/*
 * Shows a paged list of forum conversations for one module and passes the id of a tapped
 * conversation to the host activity, which must implement ConversationSelectedListener. Each
 * ConversationLoadTask run fetches one page through appContext.forumManager.getConversations,
 * asking for page+1, and on success appends the items to a single ConversationAdapter and advances
 * page. The first load starts in onActivityCreated and later pages start when the list is scrolled
 * to its end. The refresh item, or result code 1 for request code 8, clears the adapter and sets
 * page back to -1 to start over. The fields page, hasMore, loadTask, adapter and footerView are
 * shared by these paths and by the task callbacks.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumStatistics;
import app.core.util.DateFormatter;
import app.feed.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.core.util.ThemeUtil;
import app.core.service.forum.ServiceResult;
import app.core.common.AsyncTaskBase;
import app.core.common.AsyncTaskBase.TaskStatus;
import app.core.common.MenuIconTinter;

public class ForumConversationBoxFragment extends Fragment {

	public ApplicationContext appContext;

	// Variable
	public long moduleId;
	public ForumStatistics forumSession;
	/**
	 * Index of the last page shown; -1 means none yet, so the next task asks the service for page
	 * 0.
	 */
	public int page = -1;
	/**
	 * Sent to the service as the page size and compared with each page's item count to detect the
	 * last page.
	 */
	public int pageSize = 20;
	/**
	 * Cleared once a page returns fewer than pageSize items. For example, 20 requested and 7
	 * returned means there are no further pages. A load that starts over from page 0 sets it again.
	 */
	public boolean hasMore = true;
	/**
	 * The latest load task; the scroll listener starts a new one only when this has FINISHED, and
	 * the refresh item only when it is null or FINISHED, so those paths never overlap a running
	 * load.
	 */
	public ConversationLoadTask loadTask;
	public ConversationAdapter adapter;
	/**
	 * Checked by the scroll listener before it starts another page, and set to false after each
	 * page is shown.
	 */
	public boolean loading = false;

	// Control
	public ListView listView;
	public View footerView;
	public TextView emptyView;
	/**
	 * The host activity, bound in onAttach.
	 */
	public ConversationSelectedListener listener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();

		try {
			AppCompatActivity act = (AppCompatActivity)getActivity();
			act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			act.getSupportActionBar().setHomeButtonEnabled(true);

			// forumSession is looked up by this module id; its isSignedIn decides which screen the
			// new-conversation item opens.
			moduleId = getArguments().getLong("ARG_MODULE_ID");

			forumSession = appContext.forumManager.getForum(moduleId);
			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}

			listView = (ListView) view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// A blank header row, the action bar's height plus 2dp tall, pushes the first
			// conversation down; since it sits at list position 0, every item position is one
			// higher than its adapter index (see openConversation).
			View spacerView = new View(getActivity());
			spacerView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()+DimensionUtils.dpToPx(appContext, 2f)));
			spacerView.setMinimumHeight(getActionBarHeight());
			spacerView.setClickable(true);
			listView.addHeaderView(spacerView);

			// Event Handlers
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					openConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Fires when the last row, normally the loading footer, is on screen. Example:
					// 20 conversations plus header and footer give totalItemCount 22, so
					// firstVisibleItem 14 with 8 visible rows starts the next page.
					if (hasMore == true && visibleItemCount > 0
							&& totalItemCount > 0
							&& (firstVisibleItem + visibleItemCount == totalItemCount)
							&& loading == false
							&& (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED)) {
						loadTask = new ConversationLoadTask();
						loadTask.execute();
					}
				}
			});

			// The loading footer is added only while more pages may exist. onPostExecute removes
			// it once hasMore turns false. Like the spacer header, it consumes taps itself.
			if (hasMore == true) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				footerView.setClickable(true);
				listView.addFooterView(footerView);
			}

			// A non-null task means this instance loaded before and its view is being rebuilt: a
			// finished task's adapter is put back on the new list, while a running task fills the
			// list itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation of the view: start loading page 0.
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 8) {
			// Reload the conversation list after returning from the new conversation screen
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				// With page back at -1 the next task requests page 0, and onPreExecute adds the
				// footer again if the old list had reached its end.
				page = -1;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	        listener = (ConversationSelectedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement ConversationSelectedListener");
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);

			// White icons when white contrasts with the action bar background, grey otherwise.
			if (ThemeUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.white);

				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConversationItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);

				newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConversationItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box,
				null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Ignored while a load is still running; otherwise the list is emptied and reloaded
			// from page 0.
			if (loadTask == null
					|| loadTask.getStatus() == TaskStatus.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				page = -1;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;

		case R.id.menu_new_conversation:
			// Signed-out users get the sign-in screen; signed-in users get the new-conversation
			// screen under request code 8, which onActivityResult checks.
			if (forumSession.isSignedIn() == false) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID",
						moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID",
						moduleId);
				getActivity().startActivityForResult(intent, 8);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// The refresh item is enabled every time the menu is prepared.
		refreshItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Loads one page per execution. page only advances when a page arrives, so a failed page is
	 * requested again by the next run.
	 */
	public class ConversationLoadTask extends
            AsyncTaskBase<Void, Void, ServiceResult<ConversationPage>> {

		public ConversationLoadTask() {
		}

		@Override
		public void onPreExecute() {
			// A load starting over after the last page was reached sets hasMore again and adds
			// back the footer that onPostExecute removed.
			if (page == -1 && hasMore == false) {
				hasMore = true;
				listView.addFooterView(footerView);
			}
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public ServiceResult<ConversationPage> doInBackground(
				Void... arg) {
			try {
				// Example: page -1 requests page 0, page 2 requests page 3.
				int currentPage = page+1;
				return appContext.forumManager.getConversations(moduleId, currentPage, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				// A null result takes the failure branch of onPostExecute, which shows the
				// standard error message.
				return null;
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(
				ServiceResult<ConversationPage> result) {

			// The fragment may have been detached while the request ran; its views must not be
			// touched then.
			if (isAdded() == false) {
				return;
			}

			if (result != null && result.success) {
				// Any non-null item list counts as a page, even an empty one, so page advances for
				// it too.
				if (result.data != null && result.data.items != null
						&& result.data.items.size() >= 0) {
					page++;
					// The first page creates the adapter over the returned list, with the card
					// layout matching the theme; later pages are appended.
					if (adapter == null) {

						if (appContext.themeManager.isDarkTheme()) {
							adapter = new ConversationAdapter(
									appContext,
									R.layout.forum_conversation_box,
									result.data.items,
									R.layout.forum_conversation_box_card_dark);
						} else {
							adapter = new ConversationAdapter(
									appContext,
									R.layout.forum_conversation_box,
									result.data.items,
									R.layout.forum_conversation_box_card_light);
						}

						listView.setAdapter(adapter);
					} else {
						adapter.addAll(result.data.items);

						// After the view is rebuilt the new ListView may have no adapter yet, so
						// the existing one is attached here.
						if (listView.getAdapter() == null) {
							listView.setAdapter(adapter);
						}
					}

					// A full page keeps hasMore set: exactly 20 items leave it true, and the next
					// page, even with 0 items, then clears it.
					if (result.data.items.size() < pageSize) {
						hasMore = false;
					}

					if (hasMore == false) {
						listView.removeFooterView(footerView);
					}

					if (adapter != null
							&& adapter.getCount() != 0) {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}

					// On the first page, scroll back to the first row below the spacer header.
					if (page == 0) {
						listView.setSelectionAfterHeaderView();
					}

					loading = false;
					fadeOutProgressBar();
				} else {
					// The call succeeded but returned no data, so an error toast is shown, and the
					// empty view too when no conversation is listed.
					if (adapter == null || adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					String msg = "";
					// The service message is shown when it has text; otherwise the standard error
					// string is used.
					if (result != null && result.message != null && result.message.length() > 0) {
						msg = result.message;
					} else {
						msg = getString(R.string.standard_error_message);
					}
					Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				// A failed later page keeps the conversations already listed.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				String msg = "";
				if (result != null && result.message != null && result.message.length() > 0) {
					msg = result.message;
				} else {
					msg = getString(R.string.standard_error_message);
				}
				Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
				toast.show();
			}

			// The progress bar fades out on every outcome, success or failure.
			fadeOutProgressBar();
		}
	}

	public final void openConversation(int position) {
		// Subtract one for the spacer header at position 0. The chosen conversation is stored in
		// forumState before the host is told its id.
		ForumConversation conversation = adapter.getItem(position - 1);
		appContext.forumState.currentConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
    }

	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		public ApplicationContext appContext;
		public LayoutInflater inflater;
		public int layoutResId;
		/**
		 * The list passed to the constructor; getView reads rows from it by position.
		 */
		public List<ForumConversation> conversations;

		public ConversationAdapter(Context context, int textViewResourceId,
								   List<ForumConversation> objects, int layoutResId) {
			super(context, textViewResourceId, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			conversations = objects;
			this.layoutResId = layoutResId;

			inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ConversationViewHolder holder;
				// A new row is inflated and its child views cached in a holder on its tag; a
				// recycled row reuses that holder.
				if (convertView == null) {
					convertView = inflater.inflate(this.layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = convertView.findViewById(R.id.conversationauthor);
					holder.timeView = convertView.findViewById(R.id.conversationtime);
					holder.titleView = convertView.findViewById(R.id.conversationtitle);
					holder.contentView = convertView.findViewById(R.id.shortcontent);
					holder.avatarView = convertView.findViewById(R.id.usericon);

					convertView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) convertView.getTag();
				}

				ForumConversation conversation = conversations
						.get(position);

				String author = null;
				String iconUrl = null;
				// The author's details sit in extras under the conversation's key, as a map that
				// may hold "icon_url" and "username"; a value of another type throws, and the
				// catch below logs it and returns the row as bound so far.
				if (conversation.extras != null) {
					if (conversation.extras
							.containsKey(conversation.key)) {
						HashMap<String, Object> userInfo = (HashMap<String, Object>) conversation.extras
								.get(conversation.key);
						if (userInfo.containsKey("icon_url")) {
							iconUrl = (String) userInfo.get("icon_url");
						}
						if (userInfo.containsKey("username")) {
							// The username arrives as bytes and is decoded with the platform's
							// default charset.
							author = new String((byte[]) userInfo
									.get("username"));
						}
					}
				}

				if (iconUrl != null && iconUrl.length() > 0) {
					Uri uri = Uri.parse(iconUrl);
					DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
							.setAutoPlayAnimations(true)
							.setOldController(holder.avatarView.getController()).build();
					holder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// With no username found, the conversation key is shown as the author.
				if (author == null) {
					author = conversation.key;
				}

				holder.authorView.setText(author);

				Date conversationDate = conversation.date;
				if (conversationDate != null) {
					TimeZone tz = TimeZone.getDefault();
					holder.timeView.setVisibility(View.VISIBLE);

					// Today's conversations show only the time, older ones the date, both in the
					// device's default time zone.
					if (DateFormatter.isSameDay(conversationDate, new Date())) {
						holder.timeView.setText(DateFormatter.formatTime(appContext, conversationDate, tz));
					} else {
						holder.timeView.setText(DateFormatter.formatDate(appContext, conversationDate, tz));
					}
				} else {
					// Without a date the field stays visible but empty, so a recycled row does not
					// keep an old time.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// An empty or missing title hides the title view.
				if (conversation.title != null
						&& conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// Errors while binding are logged and the row is returned as far as it was filled
				// in.
				ErrorLogger.log(ex);
			}
			return convertView;
		}
	}

	public class ConversationViewHolder {
		public TextView authorView;
		public TextView titleView;
		public TextView timeView;
		public TextView contentView;
		public SimpleDraweeView avatarView;
	}

	public int getActionBarHeight() {
		TypedValue typedValue = new TypedValue();
		int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
		int indexOfActionBarSize = 0;
		// Reads the theme's actionBarSize in pixels, or -1 when the attribute resolves to nothing.
		TypedArray typedArray = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
		int actionBarHeight = typedArray.getDimensionPixelSize(indexOfActionBarSize, -1);
		typedArray.recycle();
		return actionBarHeight;
	}

	public final void showProgressBar() {
		try {
			ProgressBar progress = (ProgressBar) getView().findViewById(
					R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void fadeOutProgressBar() {
		try {
			// The view may already be gone when a late task finishes, so nothing is animated then.
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView()
						.findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new FadeOutAnimationListener(
						progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public class FadeOutAnimationListener implements
            Animation.AnimationListener {

		public ProgressBar progressBar;

		public FadeOutAnimationListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The fade animation only changes how the bar is drawn, so it is set GONE at the end
			// to stay hidden.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Implemented by the host activity; receives the module id and the id of the tapped
	 * conversation.
	 */
	public interface ConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String cid);
	}

}
