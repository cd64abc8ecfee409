/*
 * Shows the user's inbox as an expandable list in which each message row expands to one child
 * holding its body with clickable links, and loads further pages as the user scrolls to the end.
 * Requests go out through NetworkIntentService.commandDispatcher, and replies come back as local
 * broadcasts to MessagesFragmentReceiver, which is registered only between onResume and onPause.
 * The fragment and its adapter share the messages list, nextPage and moreData. The scroll listener
 * clears moreData and asks for nextPage; the receiver appends each returned page, advances
 * nextPage and sets moreData again. Expanding an unread message or deleting one sends a status
 * update, and a successful update triggers a message-count request whose reply refreshes
 * SwipeActivity's counter.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.FloorplansConstant;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.Message;
import pl.sybebex.floorplans.network.dao.model.MessageCol;
import pl.sybebex.floorplans.network.dao.model.MessagesCols;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.animation.ActivitySwitcher;
import pl.sybebex.floorplans.ui.animation.AnimationFactory;
import pl.sybebex.floorplans.ui.util.AnimatedExpandableListView;
import pl.sybebex.floorplans.utils.UIUtils;

public class MessagesFragment extends BaseRootFragment {

    private final static String TAG = MessagesFragment.class.getSimpleName();
    /**
     * The one list that the fragment and the adapter both read. Pages are appended to it, deletes
     * remove from it, and it is then handed back through adapter.updateData, so group positions
     * always index into this list.
     */
    private ArrayList<Message> messages;
    private MessagesAdapter adapter;
    private AnimatedExpandableListView listView;
    private TextView mEmptyView;
    /**
     * Zero-based index of the page the next scroll load asks for. It advances only in
     * consumeApiDataRecycler, so after a failed or empty reply the same page is requested again.
     */
    private int nextPage = 0;
    /**
     * Gates scroll-triggered loading. It is cleared when a load starts and set again when a page
     * arrives that is not null, or when the page request fails.
     */
    private boolean moreData = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTitle = R.string.title_inbox;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// SwipeActivity's pager swiping is turned off below while this screen is built; onDestroy
		// turns it back on.
		View view = inflater.inflate(R.layout.fragment_im_here_empl_results_list,
				container, false);
        ((BaseActionBarActivity) getActivity()).setActionBarTitle(getActivity()
                .getString(R.string.message), false);
        ((SwipeActivity) getActivity()).getPager().setPagingEnabled(false);
		adapter = new MessagesAdapter(getActivity());
        mEmptyView = (TextView) view.findViewById(R.id.EmptyView);
        // A fresh list each time the view is built, so pages from an earlier view are not appended
        // twice.
        messages = new ArrayList<Message>();
        // A view rebuilt from the back stack starts again at page 0, so paging starts over too.
        nextPage = 0;
        moreData = true;
        // The first page is requested at start index 0. The reply arrives later through the
        // receiver, which appends it to messages.
        downloadData(0);
        adapter.setData(messages);
        adapter.registerDataSetObserver(new DataSetObserver() {
        });
        listView  = (AnimatedExpandableListView) view.findViewById(R.id.listView);

        listView.setAdapter(adapter);
        // The listener is bound after the adapter is set because it reads the list's item counts
        // to decide when to load the next page.
        bindOnScrollListener();

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Returning true below consumes the click, so the list's own non-animated expand
                // does not run alongside the animated calls.
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                    // Only when a message is expanded and not yet read: its status is changed in
                    // memory first, so the row redraws as read, and then the server is told.
                    if (!messages.get(groupPosition).getMsgStatus().
                            equals(MsgStatus.READED.toString())) {
                        messages.get(groupPosition).setMsgStatus(MsgStatus.READED.toString());
                        updateMsg(messages.get(groupPosition),MsgStatus.READED.toString());
                    }
                }
                return true;
            }
        });
		return view;
	}

    /**
     * Hides the view when txt is null or empty, otherwise shows it with txt. Returns true only
     * when the text is shown, which lets callers toggle related views.
     */
    private boolean setTextViewOrHide(TextView textView, String txt) {
        boolean visible = false;
        if (TextUtils.isEmpty(txt)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(txt);
            visible = true;
        }
        return visible;
    }
    /**
     * Same show-or-hide rule, but the text goes through UIUtils.linkifyHtml, which marks web,
     * email and map addresses as links. LinkMovementMethod is what makes those links respond to
     * taps.
     */
    private boolean setTextWithLinksViewOrHide(TextView textView, String txt) {
        boolean visible = false;
        if (TextUtils.isEmpty(txt)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(UIUtils.linkifyHtml(txt, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES, null, -1, UIUtils.HTML_BR  ));
            textView.setLinkTextColor(getActivity().getResources().getColor(R.color.dt_magenta));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            visible = true;
        }
        return visible;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so replies broadcast while the fragment is
        // paused are not handled here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
    }

    /**
     * Gives swiping back to SwipeActivity's pager, which onCreateView disabled.
     */
    @Override
    public void onDestroy() {
		super.onDestroy();
        ((SwipeActivity) getActivity()).getPager().setPagingEnabled(true);
    }

    @Override
    public void onResume() {
		// The filter covers the ok and error replies of the three actions this fragment sends:
		// message pages, message count and status updates.
		IntentFilter localIntentFilter = new IntentFilter(NetworkIntentService.ACTION_MESSAGES + NetworkIntentService.ACTION_SUFFIX_OK);
		localIntentFilter.addAction(NetworkIntentService.ACTION_MESSAGES + NetworkIntentService.ACTION_SUFFIX_ERROR);
        localIntentFilter.addAction(NetworkIntentService.ACTION_MESSAGES_CNT + NetworkIntentService.ACTION_SUFFIX_OK);
        localIntentFilter.addAction(NetworkIntentService.ACTION_MESSAGES_CNT + NetworkIntentService.ACTION_SUFFIX_ERROR);
        localIntentFilter.addAction(NetworkIntentService.ACTION_MESSAGES_UPDATE + NetworkIntentService.ACTION_SUFFIX_OK);
        localIntentFilter.addAction(NetworkIntentService.ACTION_MESSAGES_UPDATE + NetworkIntentService.ACTION_SUFFIX_ERROR);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, localIntentFilter);
        // A NullPointerException from the flip animation is swallowed, so registration has already
        // happened and super.onResume still runs.
        try {
            ActivitySwitcher.animationFlipYIn(getView(), AnimationFactory.FlipDirection.LEFT_RIGHT, getActivity().getWindowManager());
        } catch (NullPointerException e) {
        }
		super.onResume();
	}


    /**
     * Sends one message's new status as its short code (for example "R" for MsgStatus.READED),
     * wrapped as a single-element MessagesCols. An ok reply leads to a count refresh in the
     * receiver.
     */
    public void updateMsg(Message msg, String status){
        Bundle bundle = new Bundle();
        MessageCol col = new MessageCol(msg.getMsgId(), status);
        MessageCol[] messageCol = {col};
        MessagesCols messagesCols = new MessagesCols(messageCol);
        bundle.putParcelable(NetworkIntentService.EXTRA_MESSAGES_UPDATE, messagesCols);
        startNetworkAction(NetworkIntentService.ACTION_MESSAGES_UPDATE, bundle, true);
    }

    /**
     * Turns a zero-based page number into a start index; for example, page 3 starts at 3 *
     * DEFAULT_OFFSET, so pages follow each other DEFAULT_OFFSET items apart.
     */
    protected void downloadData(int page) {
        int startIndex = page * FloorplansConstant.DEFAULT_OFFSET;

        // Make the request
        makeApiCall(startIndex);
    }

    /**
     * Requests a page of messages starting at the given index.
     */
    private void makeApiCall(int startIndex) {
        Bundle bundle = new Bundle();
        bundle.putInt(NetworkIntentService.EXTRA_SEARCH_START_INDEX, startIndex);
        startNetworkAction(NetworkIntentService.ACTION_MESSAGES, bundle, true);
    }

    /**
     * Every request shows the progress bar, and every branch of the receiver hides it again.
     */
    private void startNetworkAction(String action, Bundle bundle, boolean showProgress) {
        Log.d(TAG,"startNetworkAction ");
        showOrHideProgressBar(showProgress);
        NetworkIntentService.commandDispatcher(getActivity(), action, bundle);
    }

    /**
     * Runs only for a non-null page. It appends the page, notifies the list and then advances
     * nextPage, so the next scroll load asks for the following page.
     */
    private void consumeApiDataRecycler(ArrayList<Message> resultsNetwork) {
        messages.addAll(resultsNetwork);
        adapter.updateData(messages);
        nextPage++;
    }

    private void bindOnScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // The last positions from onScroll are cached here because onScrollStateChanged does
            // not receive them.
            int firstVisibleItem;
            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // Loads only when the last row is in view. For example, with 20 items, first
                // visible 12 and 8 visible, 20 > 19 triggers a load. The totalItemCount > 1 test
                // keeps an empty or one-row list from loading, and the check runs only when the
                // scroll state changes, not on every onScroll.
                if (totalItemCount > 1 && (firstVisibleItem + visibleItemCount) > (totalItemCount - 1)) {
                    if (moreData) {
                        // Cleared before the request, so further scrolling sends no second request
                        // for the same page until the receiver sets the flag again.
                        moreData = false;
                        downloadData(nextPage);
                    } else {
                        Log.d(TAG,"onScroll all data downloaded");
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FloorplansApp) getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_messages));
    }


    /**
     * Each group is one message with exactly one child, its body. Group and child both read items,
     * which holds the fragment's messages list.
     */
    private class MessagesAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		private LayoutInflater inflater;

		private ArrayList<Message> items;


		public MessagesAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setData(ArrayList<Message> items) {
			this.items = items;
		}

		/**
		 * Repoints the adapter at the list and redraws it. An IllegalStateException from
		 * notifyDataSetChanged is logged rather than thrown.
		 */
		public void updateData(ArrayList<Message> items) {
			this.items = items;
			try {
				notifyDataSetChanged();
			} catch (IllegalStateException e) {
                Log.e(TAG,"updateData ", e);
			}
		}


        /**
         * childPosition is not used because each group has a single child, which is the group's
         * own message.
         */
        @Override
        public Message getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final Message message = getChild(groupPosition, childPosition);
            ChildHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ChildHolder();

				convertView = inflater.inflate(R.layout.expanded_list_item_inbox, parent, false);
				viewHolder.textMsgBody = (TextView) convertView.findViewById(R.id.textView);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ChildHolder) convertView.getTag();
			}

            // The body is shown with clickable links, or the view is hidden when the body is
            // empty.
            setTextWithLinksViewOrHide(viewHolder.textMsgBody, message.getMsgBody());

            return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			// One child per message, so every expanded row shows exactly one body view.
			return 1;
		}

		@Override
		public Message getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Stable ids follow the message, so a row deleted above keeps the expanded one expanded.
			return items.get(groupPosition).getMsgId().hashCode();
		}

		/**
		 * First sets the arrow and colours from the read state, then lets the expanded state
		 * override the colours and decide how much of the title and sender is shown.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder;

			if (convertView == null) {
				holder = new GroupHolder();

				convertView = inflater.inflate(R.layout.expanded_group_inbox,
										parent,
										false);
				holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
				holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
				holder.titleTextPrefix = (TextView) convertView.findViewById(R.id.titleTextPrefix);
				holder.fromText= (TextView) convertView.findViewById(R.id.fromText);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.deleteButton);
				holder.nextButton = (ImageView) convertView.findViewById(R.id.nextButton);
				holder.fromTextLayout = (LinearLayout) convertView.findViewById(R.id.fromTextLayout);

				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

            // The listener is reset on each bind, so a recycled row deletes the message at its
            // current position. The delete sends the "DEL" status, removes the message locally and
            // redraws without waiting for the server.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateMsg(messages.get(groupPosition),MsgStatus.DELELTED.toString());
                    messages.remove(groupPosition);
                    updateData(messages);
                }
            });

            setTextViewOrHide(holder.dateText, UIUtils.formatDate(messages.get(groupPosition).getMsgDate()));
            // READED and ANSWERED both count as read: they get the pressed arrow and a grey title
            // and date. Any other status gets the plain arrow, a magenta title and a black date.
            if (messages.get(groupPosition).getMsgStatus().equals(MsgStatus.READED.toString())
                    || messages.get(groupPosition).getMsgStatus().equals(MsgStatus.ANSWERED.toString())) {
                int sdk = android.os.Build.VERSION.SDK_INT;
                // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                // setBackgroundDrawable.
                if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    holder.nextButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_arrow_right_pressed));
                } else {
                    holder.nextButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_arrow_right_pressed));
                }
                holder.titleText.setTextColor(getActivity().getResources().getColor(R.color.grey_msg));
                holder.dateText.setTextColor(getActivity().getResources().getColor(R.color.grey_msg));
            } else{
                int sdk = android.os.Build.VERSION.SDK_INT;
                if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    holder.nextButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.button_right_arrow));
                }else {
                    holder.nextButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_right_arrow));
                }
                holder.titleText.setTextColor(getActivity().getResources().getColor(R.color.dt_magenta));
                holder.dateText.setTextColor(getActivity().getResources().getColor(R.color.black));
            }
            // Expanded rows use the magenta and black colours whatever the status, hide the arrow,
            // show the prefix, and let the title run to 100 lines without an ellipsis.
            if (isExpanded) {
                holder.titleText.setTextColor(getActivity().getResources().getColor(R.color.dt_magenta));
                holder.dateText.setTextColor(getActivity().getResources().getColor(R.color.black));
                holder.nextButton.setVisibility(View.GONE);
                holder.titleTextPrefix.setVisibility(View.VISIBLE);
                holder.titleText.setMaxLines(100);
                holder.titleText.setEllipsize(null);
                setTextViewOrHide(holder.titleText, messages.get(groupPosition).getMsgTitle());
                // The sender layout is shown only when setTextViewOrHide reports that the sender
                // text was not empty.
                if (setTextViewOrHide(holder.fromText, messages.get(groupPosition).getMsgSender())) {
                    holder.fromTextLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Collapsed rows cut the title to one line ending in an ellipsis and hide the
                // prefix and the sender block.
                holder.titleText.setMaxLines(1);
                holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
                setTextViewOrHide(holder.titleText, messages.get(groupPosition).getMsgTitle());
                holder.nextButton.setVisibility(View.VISIBLE);
                holder.titleTextPrefix.setVisibility(View.GONE);
                holder.fromTextLayout.setVisibility(View.GONE);
            }

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Tells the list to trust getGroupId, which is derived from each message's id.
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return false;
		}
	}

	/**
	 * Views of a group row, found once and kept as the row's tag, so a recycled row skips
	 * findViewById.
	 */
	private static class GroupHolder {
		TextView titleText;
		TextView dateText;
		TextView titleTextPrefix;
		TextView fromText;
		ImageView deleteButton;
		ImageView nextButton;
		LinearLayout fromTextLayout;
	}

	/**
	 * Body view of the single child row, kept as that row's tag.
	 */
	private static class ChildHolder {
        TextView textMsgBody;
	}

    /**
     * Sends the user to the login screen when any reply carries the unauthorized error code; no
     * other handling happens for that reply. errCode defaults to 0 when the extra is absent.
     */
    public class MessagesFragmentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
            int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);
            Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));

            if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
                SessionUtils.callLoginActivity(getActivity(), errMsg);
            } else {
                if ((NetworkIntentService.ACTION_MESSAGES + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                    showOrHideProgressBar(false);
                    ArrayList<Message> resultsNetwork = intent.getParcelableArrayListExtra(NetworkIntentService.EXTRA_ARRAY_LIST_MESSAGES);

                    // A non-null page reopens scroll loading and is appended to the list.
                    if (resultsNetwork != null) {
                        moreData = true; //enable downloading data
                        consumeApiDataRecycler(resultsNetwork);
                    } else if (resultsNetwork == null){
                        // A null page shows the empty view only when nothing has been loaded yet.
                        // moreData stays false, so scrolling to the end sends no more page
                        // requests.
                        if(messages.isEmpty()) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    }

                } else if ((NetworkIntentService.ACTION_MESSAGES + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                    showOrHideProgressBar(false);
                    // The page was not loaded: the next scroll to the end asks for it again.
                    moreData = true;
                    UIUtils.showToast(getActivity(), errMsg);
                    if(messages.isEmpty()) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }

                } else if ((NetworkIntentService.ACTION_MESSAGES_CNT + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                    showOrHideProgressBar(false);
                    // The count from the reply is passed on to SwipeActivity to update its message
                    // counter.
                    int msgCnt = intent.getExtras().getInt(NetworkIntentService.EXTRA_MESSAGES_CNT);
                    ((SwipeActivity) getActivity()).onMessageCounterUpdate(msgCnt);

                } else if ((NetworkIntentService.ACTION_MESSAGES_CNT + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                    showOrHideProgressBar(false);
                }else if ((NetworkIntentService.ACTION_MESSAGES_UPDATE + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {
                    showOrHideProgressBar(false);
                    // A successful status change is followed by a fresh message-count request, so
                    // the counter reflects a message that was just read or deleted.
                    startNetworkAction(NetworkIntentService.ACTION_MESSAGES_CNT, null, true);
                } else if ((NetworkIntentService.ACTION_MESSAGES_UPDATE + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {
                    showOrHideProgressBar(false);
                    UIUtils.showToast(getActivity(), errMsg);
                }
            }
        }
    }

    private BroadcastReceiver mBroadcast = new MessagesFragmentReceiver();

    /**
     * Status codes for messages. toString returns the short code that stored statuses are compared
     * with and that updates send, for example READED gives "R" and DELELTED gives "DEL".
     */
    public enum MsgStatus {
        PENDING("P"),
        DELIVERED("D"),
        READED("R"),
        ANSWERED("A"),
        DELELTED("DEL");

        private final String text;

        private MsgStatus(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
