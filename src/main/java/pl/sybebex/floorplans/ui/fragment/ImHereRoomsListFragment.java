/*
 * Shows the locally stored rooms as an expandable list grouped by level, with a search box that
 * filters the list as the user types. On submit it either opens a route from the current position
 * to the typed room or records the typed room as the new position, depending on the boolean mode
 * read from the arguments. onCreateView reads the arguments and the cached user, then
 * loadRoomsFromLocalStorage builds the groups that the adapter shows and filters. A local
 * broadcast receiver, registered from onResume to onPause, asks for a rooms download when the
 * server's stamp is newer and rebuilds the list after a download succeeds. Paging of the host
 * swipe activity is off from onCreateView until onDestroy.
 */
package pl.sybebex.floorplans.ui.fragment;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pl.sybebex.floorplans.FloorplansApp;
import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.network.NetworkIntentService;
import pl.sybebex.floorplans.network.SessionUtils;
import pl.sybebex.floorplans.network.dao.CustomErrorHandler;
import pl.sybebex.floorplans.network.dao.model.RoomsItem;
import pl.sybebex.floorplans.network.dao.model.UserInfoResponse;
import pl.sybebex.floorplans.network.dao.model.UserItem;
import pl.sybebex.floorplans.ui.activity.BaseActionBarActivity;
import pl.sybebex.floorplans.ui.activity.MapsActivity;
import pl.sybebex.floorplans.ui.activity.SwipeActivity;
import pl.sybebex.floorplans.ui.util.AnimatedExpandableListView;
import pl.sybebex.floorplans.ui.util.Graphic.Graphic;
import pl.sybebex.floorplans.utils.LocalStorage;
import pl.sybebex.floorplans.utils.UIUtils;

public class ImHereRoomsListFragment extends BaseRootFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private static final String TAG = ImHereRoomsListFragment.class.getSimpleName();

    private AnimatedExpandableListView listView;
    /**
     * Must exist before loadRoomsFromLocalStorage runs, because that method hands the rebuilt
     * groups to it through setData.
     */
    private ExpandleListAdapter adapter;
    private SearchView search;
    /**
     * Rooms keyed by level code; as a TreeMap it orders the groups by key string, and it is
     * emptied again while the groups are built.
     */
    private Map<String, List<RoomsItem>> roomsMap;
    /**
     * Groups in display order: an optional "my room" group first, then one group per level.
     */
    private List<GroupItem> items;

    /**
     * Argument key for the mode flag: true means a submitted room is the target of a route, false
     * means it replaces the stored current position.
     */
    public static String EXTRA_ROOMS_TYPE = "pl.sybebex.floorplans.ui.fragment.ImHereRoomsListFragment.roomsType";
    /**
     * The constructor default of true is replaced by the argument value in onCreateView.
     */
    private boolean fragmentType;

    /**
     * Raw rooms from local storage, null when none are stored; roomExist scans this array.
     */
    private RoomsItem[] rooms;

    /**
     * Room number the user is at, taken from the arguments; a route opens only when it is
     * non-null.
     */
    private String currentPosition;

    /**
     * Logged-in user from the cache or from the latest user-info broadcast; its office supplies
     * the "my room" group.
     */
    private UserItem userResp;

    /**
     * Created with the fragment and registered only between onResume and onPause.
     */
    private BroadcastReceiver mBroadcast = new ImHereRoomsListFragmentReceiver();

    public ImHereRoomsListFragment() {
        fragmentType = true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTitle = R.string.rooms_fragment_title;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_im_here_rooms, container, false);
        ((BaseActionBarActivity)getActivity()).setActionBarTitle(getActivity().getString(R.string.rooms_fragment_title), false);
        // Arguments are required here, and they must be read before the list is built, because
        // loadRoomsFromLocalStorage uses fragmentType, currentPosition and userResp.
        Bundle bundle = getArguments();
        fragmentType = bundle.getBoolean(EXTRA_ROOMS_TYPE);
        currentPosition = bundle.getString(ImHereFragment.CURRENT_POSITION);

        userResp = getContentFromCache();
        
        // This first adapter gives loadRoomsFromLocalStorage a target for setData; the adapter
        // built just after the search view replaces it with a copy of the finished groups.
        adapter = new ExpandleListAdapter(getActivity());
    	loadRoomsFromLocalStorage();
        
        loadSearchView(view, fragmentType);
        adapter = new ExpandleListAdapter(getActivity(), items);

        listView = (AnimatedExpandableListView) view.findViewById(R.id.listView);
           
        listView.setAdapter(adapter);
        
        listView.setGroupIndicator(getResources().getDrawable(R.drawable.list_view_group_indicator));
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        int myLeft = 0;
        // The group indicator spans from 0 to 48dp; from API 18 the relative variant measures from
        // the start edge instead of the left edge.
        int myRight = Graphic.GetPixelFromDips(48, getResources());

        Log.d(TAG, String.format("onCreateView myLeft: %s myRight: %s", myLeft, myRight));

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	listView.setIndicatorBounds(myLeft, myRight);
		} else {
			listView.setIndicatorBoundsRelative(myLeft, myRight);
		}

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
        	
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
        		
        	        // Returning true consumes the click, so the list's default expand and collapse
        	        // do not run and only the animated version does.
        	        if (listView.isGroupExpanded(groupPosition)) {
        	            listView.collapseGroupWithAnimation(groupPosition);
        	        } else {
        	            listView.expandGroupWithAnimation(groupPosition);
        	        }
        			return true;
			}
		});
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

                // Puts the tapped room number into the search box without submitting; the text
                // change then filters the list down to that room, and the user still has to submit
                // to act on it.
                search.setQuery((adapter.getChild(groupPosition, childPosition).getNumber()), false);
				
				return false;
			}
		});
        ((SwipeActivity)getActivity()).getPager().setPagingEnabled(false);
		return view;
    }

    /**
     * Start Intent Service to get DATA when the server has newer rooms data
     * @param roomUpdate server timestamp of the last rooms update
     */
    public void getRoomsAndParking(String roomUpdate) {
        
        // Stays -1 when roomUpdate is not a number, so a bad stamp triggers a download only if the
        // stored stamp is below -1.
        Long serverTimestamp = -1L;
        try {
        	serverTimestamp = Long.valueOf(roomUpdate);
        }catch (NumberFormatException e) {
        }
        
        Long localTimestamp = LocalStorage.getLongSharedPreferences(getActivity(), ImHereFragment.prefRoomsStamp);

        // Example: server stamp "1500" with stored stamp 1200 dispatches the download; a stored
        // stamp of 1500 or more requests nothing. The receiver stores the device clock time after
        // each successful download.
        if (serverTimestamp > localTimestamp) {

            NetworkIntentService.commandDispatcher(getActivity(), NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING, null);

        }
    }

    /**
     * Get the Application and load user info from cache
     * @return info about current logged user
     */
    private UserItem getContentFromCache() {
        FloorplansApp app = getFloorplansApp();
        if (app == null) {
            Log.d(TAG, "getContentFromCache app is null");
        } else {

            // The app becomes the inherited cache interface before the cached user-info response
            // is read; the method returns null when the app or that response is missing.
            mCacheInterface = app;

            final UserInfoResponse resp = (UserInfoResponse)mCacheInterface.getItem(NetworkIntentService.ACTION_USER_INFO);

            if (resp != null) {
                return resp.getUser();
            } else {
                Log.d(TAG, "getContentFromCache resp is null");
            }
        }

        return null;
    }
    /**
     * Exact, case-sensitive match against every stored room number; false when nothing is stored.
     * runSearch upper-cases its input first, so "a101" is looked up as "A101".
     */
    public boolean roomExist(String roomNumber){
    	boolean found = false;
    	if (rooms != null) {
    		for (int i=0; i < rooms.length; i++) {
    			if(rooms[i].getNumber().equals(roomNumber)){
    				found = true;
    				break;
    			}
    		}
    	}
		return found;
    }

    /**
     * The search box is always expanded, and its own submit button is hidden in favour of an arrow
     * button appended to the SearchView's first child, which is cast to LinearLayout. The arrow
     * and the keyboard submit both reach runSearch.
     */
    private void loadSearchView(View view, boolean fragmentType){
    	 SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
         search = (SearchView) view.findViewById(R.id.search);
         search.clearFocus();
 	    // Searchable info comes from the host activity's component, looked up through
 	    // SearchManager.
 	    search.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
 	    search.setIconifiedByDefault(false);
         search.setOnQueryTextListener(this);
         search.setOnCloseListener(this);
 		search.setSubmitButtonEnabled(false);
 		LinearLayout searchLinearLayout = (LinearLayout) search.getChildAt(0);
		Button okButton = new Button(getActivity());
		int pickWidth = (int)getActivity().getResources().getDimension(R.dimen.rooms_arrow_icon_size);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pickWidth, pickWidth);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.rightMargin = (int)getActivity().getResources().getDimension(R.dimen.nhq_default_margin);
		layoutParams.bottomMargin = (int)getActivity().getResources().getDimension(R.dimen.nhq_default_margin);
		layoutParams.topMargin = (int)getActivity().getResources().getDimension(R.dimen.nhq_default_margin);
	    okButton.setLayoutParams(layoutParams);
		okButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_right_arrow));

        okButton.setOnClickListener(new View.OnClickListener() {
        	@Override 
        	public void onClick(View v) { 
                runSearch(search.getQuery().toString());
        	} 
        } );
		searchLinearLayout.addView(okButton);
 		// The inner views are found by the support library's own ids so that their colors and
 		// icons can be replaced.
 		SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) view.findViewById(R.id.search_src_text);
 		searchText.setTextColor(getActivity().getResources().getColor(R.color.black));
 		searchText.setHintTextColor(getActivity().getResources().getColor(R.color.white));

 		ImageView search_close_btn = (ImageView) view.findViewById(R.id.search_close_btn);
 		search_close_btn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_cancel));

 		ImageView search_mag_icon = (ImageView) view.findViewById(R.id.search_mag_icon);
 		search_mag_icon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_action_search));
 		View search_plate = view.findViewById(R.id.search_plate);
 		search_plate.setBackgroundResource(R.color.transparent);
    }
    
    /**
     * Empty input does nothing; otherwise the upper-cased number must be a stored room. In route
     * mode a target equal to the current position shows an error, any other target opens the route
     * map, and a null currentPosition does nothing and keeps the query. In change mode the number
     * is stored as the new position, this fragment is popped off the back stack and one inception
     * level is removed. An unknown number shows the not-exist error with the number in its title.
     * Each case that acts clears the query.
     */
    private void runSearch(String targetPosition){

        // The keyboard is hidden before any error screen, route or back-stack change.
        UIUtils.hideSoftInput(search, getActivity());

    	targetPosition = targetPosition.toUpperCase();
        if (!targetPosition.equals("")){
            
	        if(fragmentType && targetPosition != null && roomExist(targetPosition)){
	        	Log.d(TAG, String.format("onClick currentPosition: %s targetPosition: %s", currentPosition, targetPosition));
	        	if(currentPosition != null && currentPosition.equals(targetPosition)){
	        		showErrorScreen(R.id.root_frame_im_here, getString(R.string.error_title_rooms_same), getString(R.string.error_info_rooms_same));
	        		search.setQuery("", false);
	        	}else if (currentPosition != null) {
	        		MapsActivity.showMapsRoute(getActivity(), currentPosition, targetPosition);
                    search.setQuery("", false);
	        		
	        	}
        	
	        }else if (!fragmentType && targetPosition != null && roomExist(targetPosition)){
	        	
	        	LocalStorage.storeChangedPosition(getActivity(), targetPosition);
	        	
	        	getActivity().getSupportFragmentManager().popBackStack();
	            getBaseActionBarActivity().removeInceptionLevel();
	            search.setQuery("", false);
	        	
	        }else{
	        	showErrorScreen(R.id.root_frame_im_here, getString(R.string.error_title_rooms_not_exist, targetPosition), getString(R.string.error_info_rooms_not_exist));
	        	search.setQuery("", false);
	        }
        }
    }
    
    /**
     * Rebuilds items from local storage on each call; onCreateView and updateDataInAdapter both
     * use it. Example: rooms on levels "L01", "B01" and "L00" give groups in key order B01, L00,
     * L01, each titled by getLevelTitle.
     */
    void loadRoomsFromLocalStorage(){
    	Log.d(TAG, "loadRoomsFromLocalStorage ");
        roomsMap = new TreeMap<String, List<RoomsItem>>();
        rooms = LocalStorage.getRoomsData(getActivity());
        if (rooms != null) {
        	Log.d(TAG, "rooms != null ");
            for (int i=0; i < rooms.length; i++) {
                // The first room seen on a level creates that level's list; later rooms on the
                // same level are appended to it.
                if (roomsMap.get(rooms[i].getLevel()) == null) {
                    List<RoomsItem> roomsList = new ArrayList<RoomsItem>();
                    roomsList.add(rooms[i]);
                    roomsMap.put(rooms[i].getLevel(), roomsList);
                }else
                {
                    List<RoomsItem> roomsList = roomsMap.get(rooms[i].getLevel());
                    roomsList.add(rooms[i]);
                }
            }
        }
        items = new ArrayList<GroupItem>();

        Iterator<Map.Entry<String, List<RoomsItem>>> it =  roomsMap.entrySet().iterator();
        
        // The "my room" group is added only in route mode, when the cached user has an office that
        // differs from the current position; its single child carries the office number and an
        // empty description.
        if ((userResp != null) && fragmentType && userResp.getOffice() != null  && !userResp.getOffice().equals(currentPosition)) {
    		
        	 Log.d("wsienski", "userResp != null");
            GroupItem itemHome = new GroupItem();
            itemHome.title = getActivity().getString(R.string.my_room_title);
            RoomsItem childHome = new RoomsItem();
            
            String myRoom = userResp.getOffice();
            
            childHome.setNumber(myRoom);  
            childHome.setDesc("");

            itemHome.itemsChilds.add(childHome);
            items.add(itemHome);
    	}
        
        while (it.hasNext()) {
        	Map.Entry<String, List<RoomsItem>> pairs = (Map.Entry<String, List<RoomsItem>>)it.next();
        
	        GroupItem item = new GroupItem();	     
	        item.title = getLevelTitle(pairs.getKey());
	        // The level's list is sorted in place, in the reverse of RoomsItem's natural order.
	        Collections.sort((pairs.getValue()), Collections.reverseOrder()); 

        	List<RoomsItem> roomsListOnLevel = pairs.getValue();

        	for(int i=0; i<roomsListOnLevel.size();i++){
	        	// Each child is a new RoomsItem holding only the number and description, so shown
	        	// items carry no level.
	        	RoomsItem child = new RoomsItem();
	        	child.setNumber(roomsListOnLevel.get(i).getNumber());
	        	child.setDesc(roomsListOnLevel.get(i).getDesc());
				item.itemsChilds.add(child);
        	}
			items.add(item);
	        // Removing each entry leaves roomsMap empty after the loop, while rooms still holds
	        // the raw array for roomExist.
	        it.remove(); 
	    }
        // The adapter takes this new list itself as its shown list.
        adapter.setData(items);
    }
  
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paging that onCreateView turned off is turned back on here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
        ((SwipeActivity)getActivity()).getPager().setPagingEnabled(true);
    }
    /**
     * Maps level codes B03 to B01 and L00 to L07 to display titles; any other code is returned
     * unchanged, so "L08" stays "L08".
     */
    private String getLevelTitle(String level){
    	if (level.equals("B03")) {
			level="Poziom -3";
		}else if (level.equals("B02")) {
			level="Poziom -2";
		}else if (level.equals("B01")) {
			level="Poziom -1";
		}else if (level.equals("L00")) {
			level="Poziom 0";
		}else if (level.equals("L01")) {
			level="Poziom 1";
		}else if (level.equals("L02")) {
			level="Poziom 2";
		}else if (level.equals("L03")) {
			level="Poziom 3";
		} else if (level.equals("L04")) {
			level="Poziom 4";
		} else if (level.equals("L05")) {
			level="Poziom 5";
		} else if (level.equals("L06")) {
			level="Poziom 6";
		} else if (level.equals("L07")) {
			level="Poziom 7";
		} 
    	return level;
    }
  
    /**
     * The no-argument constructor starts with an empty list; the two-argument one uses the given
     * list itself.
     */
    private static class GroupItem {
    	String title;
	    List<RoomsItem> itemsChilds = new ArrayList<RoomsItem>();
		public GroupItem(String title, List<RoomsItem> list) {
			this.title = title;
			this.itemsChilds = list;
		}
		public GroupItem() {

		}
    }
    /**
     * Holders are kept in view tags, so recycled rows skip findViewById.
     */
    private static class ChildHolder {
        TextView title;
        TextView hint;
    }
    
    private static class GroupHolder {
        TextView title;
    }
    
    /**
     * items is the shown list and items2 the full set that filterData rebuilds from.
     */
    private class ExpandleListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;
        private List<GroupItem> items;
        private List<GroupItem> items2;
        /**
         * Leaves both lists null, so setData must run before the list view asks for groups.
         */
        public ExpandleListAdapter(Context context) {
        	inflater = LayoutInflater.from(context);

		}
        /**
         * Copies the given groups into both lists, so later changes to the caller's list do not
         * reach this adapter.
         */
        public ExpandleListAdapter(Context context, List<GroupItem> list) {
        	inflater = LayoutInflater.from(context);
        	this.items = new ArrayList<GroupItem>(); 
			this.items.addAll(list);
			this.items2 = new ArrayList<GroupItem>(); 
			this.items2.addAll(list);
		}
        /**
         * Like the two-argument constructor, this keeps the full list apart from the shown one.
         */
        public void setData(List<GroupItem> items) {
            // items is the caller's list itself, so filterData later clears and refills that same
            // list object.
            this.items = items;
            this.items2 = new ArrayList<GroupItem>(items);
        }
        @Override
        public RoomsItem getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).itemsChilds.get(childPosition);
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            RoomsItem item = getChild(groupPosition, childPosition);
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.list_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.textTitle);
                holder.hint = (TextView) convertView.findViewById(R.id.textHint);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            // The row shows the number and the description separated by a space.
            holder.title.setText(item.getNumber()+" "+item.getDesc());
            
            return convertView;
        }
        @Override
        public int getRealChildrenCount(int groupPosition) {
            return items.get(groupPosition).itemsChilds.size();
        }
        @Override
        public GroupItem getGroup(int groupPosition) {
            return items.get(groupPosition);
        }
        @Override
        public int getGroupCount() {
            return items.size();
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;
            GroupItem item = getGroup(groupPosition);
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.group_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.textTitle);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            holder.title.setText(item.title);
            try {
                // The my-room group is recognised by its title matching the string resource and
                // gets white text on the my-room card; every other group gets black text on the
                // plain card. The catch covers a parent that is not a LinearLayout, leaving the
                // title text set.
                if (getString(R.string.my_room_title).equals(item.title)) {
                    ((LinearLayout)holder.title.getParent()).setBackgroundResource(R.drawable.card_myroom_bg_selector);

                    holder.title.setTextColor(0xFFFFFFFF);
                } else {
                    ((LinearLayout)holder.title.getParent()).setBackgroundResource(R.drawable.card_bg_selector);
                    holder.title.setTextColor(0xFF000000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return convertView;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }
        /**
         * An empty query restores every group; otherwise a room stays when its number or
         * description contains the query, ignoring case, and a group left with no rooms is
         * dropped. Example: query "10" keeps "A101" and drops a level whose rooms are "B201" and
         * "B202" with descriptions lacking "10". Matching groups are new GroupItem objects, so
         * items2 keeps its full children.
         */
        public void filterData(String query){

            query = query.toLowerCase();
            Log.v("MyListAdapter", String.valueOf(items.size()));
            items.clear();
            
            if(query.isEmpty()){
                items.addAll(items2);
            } else {

                for(GroupItem continent: items2){
	    		      List<RoomsItem> oldList = continent.itemsChilds;
	    		      List<RoomsItem> newList = new ArrayList<RoomsItem>();

                      for(RoomsItem room: oldList){
                              if(room==null){
                            	  Log.d("wsienski", "room==null");
                              }
                              if(query==null){
                            	  Log.d("wsienski", "query==null");
                            	  
                              }

                          if(room.getNumber().toLowerCase().contains(query) || room.getDesc().toLowerCase().contains(query)){
                              newList.add(room);
                          }
                      }
                      if(newList.size() > 0){
                          GroupItem level = new GroupItem(continent.title, newList);
                          items.add(level);
                      }
                  }
                Log.d("wsienski", "items.size() "+items.size() );

            }

            Log.v("MyListAdapter", String.valueOf(items.size()));
            // Redraws the list after the shown groups change.
            notifyDataSetChanged();
          }

    }
    
 
    private void expandAll() {
        int count = adapter.getGroupCount();
        // Each group starts its own animated expand, one after another.
        for (int i = 0; i < count; i++) {
            listView.expandGroupWithAnimation(i);
        }
    }
	@Override
	public boolean onClose() {
		// Closing the search restores all groups; returning false keeps the SearchView's own close
		// handling.
		adapter.filterData("");
		return false;
	}
	@Override
	public boolean onQueryTextChange(String newText) {
        // Filters on every change of the query text, including one made through setQuery.
        adapter.filterData(newText);
		return false;
	}
	@Override
	public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the SearchView's own submit handling in place after runSearch.
        runSearch(query);
		return false;
	}
	
    @Override
	public void onPause() {
		super.onPause();
        UIUtils.hideSoftInput(search, getActivity());
        // Pairs with the registration in onResume, so broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcast);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Listens for success and error of both the user-info and the rooms-and-parking requests;
        // each action name is the request action plus a suffix.
        final IntentFilter localIntentFilter = new IntentFilter(NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_OK);
        localIntentFilter.addAction(NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_ERROR);
        localIntentFilter.addAction(NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_OK);
        localIntentFilter.addAction(NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_ERROR);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcast, localIntentFilter);
    }

    /**
     * Rebuilds the groups and redraws; before onCreateView has created the adapter, it only logs.
     */
    private void updateDataInAdapter(){
        if (adapter != null) {
        	Log.d(TAG, "updateDataInAdapter ");
        	loadRoomsFromLocalStorage();
            adapter.notifyDataSetChanged();
        }else{
        	Log.d(TAG, "updateDataInAdapter is null");
        }
    }

    public class ImHereRoomsListFragmentReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String errMsg = intent.getStringExtra(NetworkIntentService.EXTRA_ERR_MSG);
            final int errCode = intent.getIntExtra(NetworkIntentService.EXTRA_ERR_CODE, 0);
            Log.d(TAG, String.format("onReceive action: %s errMsg: %s  errCode: %s", action, errMsg, errCode));
            // An unauthorized code sends the user to login whatever the action; the code defaults
            // to 0 when the extra is absent.
            if (CustomErrorHandler.ERROR_HTTP_UNAUTHORIZED == errCode) {
                SessionUtils.callLoginActivity(getActivity(), errMsg);
            } else {
                if ((NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {

                    showOrHideProgressBar(false);

                    // The fresh user replaces the cached one, and its room-update stamp decides
                    // whether rooms are downloaded.
                    userResp = (UserItem) intent.getParcelableExtra(NetworkIntentService.EXTRA_USER_INFO);
                    getRoomsAndParking(userResp.getRoomUpdate());
                    userResp = (UserItem) intent.getParcelableExtra(NetworkIntentService.EXTRA_USER_INFO);

                } else if ((NetworkIntentService.ACTION_USER_INFO + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {

                    showOrHideProgressBar(false);

                } else if ((NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_OK).equals(action)) {

                    showOrHideProgressBar(false);
                    // Records the device time as the local rooms stamp that getRoomsAndParking
                    // compares with the server's stamp.
                    LocalStorage.writeLongSharedPreferences(getActivity(), ImHereFragment.prefRoomsStamp, System.currentTimeMillis());

                    updateDataInAdapter();
                    Log.d("wsienski", "MAM POKOJE");


                } else if ((NetworkIntentService.ACTION_GET_ROOMS_AND_PARKING + NetworkIntentService.ACTION_SUFFIX_ERROR).equals(action)) {

                    showOrHideProgressBar(false);

                    // Shows the error text with a single OK button under the tag
                    // "no_rooms_and_parking".
                    showDialogInfo(errMsg, getString(R.string.btn_ok), null, "no_rooms_and_parking");

                }
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The analytics screen name depends on the mode: the rooms list in route mode, change room
        // otherwise.
        if (fragmentType) {
            ((FloorplansApp)getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_im_here_rooms_list));
        } else {
            ((FloorplansApp)getActivity().getApplication()).sendGoogleAnalyticsScreen(getString(R.string.ga_im_here_change_room));
        }
    }
}
