/*
 * Shows three grids of category nodes (style, scene and content), all parsed from one JSON payload
 * whose "list" array must hold the style, scene and content channels at indexes 0, 1 and 2.
 * Loading is lazy: it starts only once the view exists and the page is visible, then parses any
 * cached JSON from SharedPreferences and requests fresh data over the network, which on success is
 * cached and parsed again. Parsing refills the four shared node lists and attaches or refreshes
 * the adapters that read them live. Clicks choose a target activity from the node's type and child
 * flag and pass a RecordV describing the source.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.etiennelawlor.quickreturn.library.views.NotifyingScrollView;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.CategoryActivity;
import com.tortemex.fhdt.activity.CategorySecondActivity;
import com.tortemex.fhdt.activity.IndicatorListener;
import com.tortemex.fhdt.activity.LiveActivity;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.activity.SpecialActivity;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.view.NoScrollGridView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quanqi.circularprogress.CircularProgressView;

public class CategoryFragment extends Fragment {
	private static final String TAG = "CategoryFragment";
	/**
	 * Assigned in onAttach and read in onViewCreated to get the indicator view, so the host
	 * activity must implement IndicatorListener.
	 */
	private IndicatorListener mListener;

	private NoScrollGridView mContentGridview;
	private ArrayList<Node> mContentList;
	/**
	 * Content nodes that do not fit in the content grid, handed to CategoryActivity when the
	 * "more" cell is clicked.
	 */
	private ArrayList<Node> mContentListEx;
	private ContentAdapter mContentAdapter;
	private NoScrollGridView mSceneGridview;
	private ArrayList<Node> mSceneList;
	private SceneAdapter mSceneAdapter;
	private NoScrollGridView mStyleGridview;
	private ArrayList<Node> mStyleList;
	private StyleAdapter mStyleAdapter;
	/**
	 * Set once a cached payload has been parsed, so getCategory skips the spinner because the grid
	 * already has data.
	 */
	private boolean hasLocalJson;
	private CircularProgressView loading;
	private NotifyingScrollView mScrollView;
	/**
	 * Together with visibleToUser and setDataComplete, gates lazyLoad; the load runs only when the
	 * view is built, the page is visible and no network load has yet succeeded.
	 */
	private boolean isPrepared;
	private boolean setDataComplete;
	private boolean visibleToUser;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Visibility can be reported before or after onViewCreated; whichever of the two calls
		// lazyLoad last performs the load.
		visibleToUser=isVisibleToUser;
		if (visibleToUser) {
			onVisible();
		}
	}
	private void onVisible() {
		lazyLoad();
	}

	/**
	 * Both parameters are ignored and no arguments are set.
	 */
	public static CategoryFragment newInstance(String param1, String param2) {
		return new CategoryFragment();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		mContentList=new ArrayList<Node>();
		mContentListEx=new ArrayList<Node>();
		mStyleList=new ArrayList<Node>();
		mSceneList=new ArrayList<Node>();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.fragment_category, container, false);
		loading=(CircularProgressView)v.findViewById(R.id.loading);
		mContentGridview=(NoScrollGridView) v.findViewById(R.id.content_gridview);
		mSceneGridview=(NoScrollGridView) v.findViewById(R.id.scene_gridview);
		mStyleGridview=(NoScrollGridView) v.findViewById(R.id.style_gridview);
		mScrollView=(NotifyingScrollView)v.findViewById(R.id.scrollView);
		mContentGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Log.d(TAG, "mContentGridview, position = " + position);
				// Nodes are read straight from the list because the adapters' getItem returns
				// null.
				Node node = mContentList.get(position);

				// After trimming, the synthetic "more" node always sits at index 15 with id "-1";
				// it has no type or child flag, so this test must run before node.type is read.
				if(position==15&&node.id.equals("-1")){
                    Intent intent=new Intent(getActivity(),CategoryActivity.class);
                    intent.putExtra("list",mContentListEx);
                    intent.putExtra("name",getResources().getString(R.string.more));
                    getActivity().startActivity(intent);
					UmengProxy.onFirstCategoryEvent(getResources().getString(R.string.more));
				}else{
					// Albums and live items open their activities directly with vid2 "0"; every
					// other type is treated as a radio category.
					if (node.type.equals(Const.programType_Special)) { //专辑
						Intent intent = new Intent(getActivity(),
								SpecialActivity.class);
						Bundle data = new Bundle();
						RecordV re = new RecordV();
						re.setPtype("ra");
						re.setType("content");
						re.setVid1(String.valueOf(node.id));
						re.setVid2(("0"));
						data.putParcelable("key_recordv", re);
						intent.putExtras(data);
						startActivity(intent);
					} else if (node.type.equals(Const.programType_Live)) { //直播
						Intent intent = new Intent(getActivity(), LiveActivity.class);
						Bundle data = new Bundle();
						RecordV re = new RecordV();
						re.setPtype("la");
						re.setType("content");
						re.setVid1(String.valueOf(node.id));
						re.setVid2(("0"));
						data.putParcelable("key_recordv", re);
						intent.putExtras(data);
						startActivity(intent);

					} else {      //fm又分为有子节点和没子节点
						// Categories with children open a second-level category page; leaf
						// categories go straight to the program list.
						if (node.isChild.equals(Const.categoryHasChild)) {
							RecordV re = new RecordV();
							re.setPtype("ra");
							re.setType("content");
							re.setVid1(String.valueOf(node.id));
							startSecond(node.name, node.id, node.type,re);
						} else {
							RecordV re = new RecordV();
							re.setPtype("ra");
							re.setType("content");
							re.setVid1(String.valueOf(node.id));
							re.setVid2("0");
							ActivityHelper.toProgramList(getActivity(), node.id, node.name, node.type,re);
						}
					}
					UmengProxy.onFirstCategoryEvent(node.name);
				}

			}
		});

		mSceneGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Log.d(TAG, "mSceneGridview, position = " + position);
				Node node = mSceneList.get(position);

				// Type "2" opens SpecialActivity with vid1 "scene" and the node id in vid2,
				// whereas content albums put the id in vid1.
				if (node.type.equals("2")) {
					Intent intent = new Intent(getActivity(),
							SpecialActivity.class);
					Bundle data = new Bundle();
					RecordV re = new RecordV();
					re.setPtype("ra");
					re.setType("scene");
					re.setVid1("scene");
					re.setVid2(String.valueOf(node.id));
					data.putParcelable("key_recordv", re);
					intent.putExtras(data);
					startActivity(intent);

				} else {
					// Here the RecordV for the child-category page uses type "content" with the
					// node id in vid1, while the leaf branch below records type "scene" with the
					// id in vid2.
					if (node.isChild.equals(Const.categoryHasChild)) {
						RecordV re = new RecordV();
						re.setPtype("ra");
						re.setType("content");
						re.setVid1(String.valueOf(node.id));
						startSecond(node.name, node.id, node.type,re);
					} else {
						RecordV re = new RecordV();
						re.setPtype("ra");
						re.setType("scene");
						re.setVid1(String.valueOf("scene"));
						re.setVid2(node.id);
						ActivityHelper.toProgramList(getActivity(), node.id, node.name, node.type,re);
					}

				}
				UmengProxy.onFirstCategoryEvent(node.name);
			}
		});

		mStyleGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Log.d(TAG, "mStyleGridview, position = " + position);
				Node node = mStyleList.get(position);

				// Same routing as the scene grid, with "style" as the RecordV type and vid1.
				if (node.type.equals("2")) {
					Intent intent = new Intent(getActivity(),
							SpecialActivity.class);
					Bundle data = new Bundle();
					RecordV re = new RecordV();
					re.setPtype("ra");
					re.setType("style");
					re.setVid1("style");
					re.setVid2(String.valueOf(node.id));
					data.putParcelable("key_recordv", re);
					intent.putExtras(data);
					startActivity(intent);

				} else {

					if (node.isChild.equals(Const.categoryHasChild)) {
						RecordV re = new RecordV();
						re.setPtype("ra");
						re.setType("content");
						re.setVid1(String.valueOf(node.id));
						startSecond(node.name, node.id, node.type,re);
					} else {
						RecordV re = new RecordV();
						re.setPtype("ra");
						re.setType("style");
						re.setVid1(String.valueOf("style"));
						re.setVid2(node.id);
						ActivityHelper.toProgramList(getActivity(), node.id, node.name, node.type,re);
					}

				}
				UmengProxy.onFirstCategoryEvent(node.name);

			}
		});

		return v;
	}

	private void lazyLoad() {
		// Parses the cached copy first so the grids fill at once, then fetches; hasLocalJson is
		// set before getCategory reads it to decide on the spinner.
		if (isPrepared && visibleToUser&&!setDataComplete) {
			getCategoryFromNative();
			getCategory();
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");


		// headerTranslation is the negative indicator height plus 3dp; for example a 48px
		// indicator and 3dp = 6px at density 2 gives -42.
		int defaultHeight = getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
		int miniPlayHeight = QuickReturnUtils.dp2px(getActivity(),3);
		int headerTranslation = -defaultHeight + miniPlayHeight;
		// 设置这个页面的scrollhideMiniPlay
		((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(
				mScrollView, mListener.getIndicator(), headerTranslation);

		// Marks the view ready before trying the load, covering the case where visibility was
		// reported first.
		isPrepared=true;
		lazyLoad();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (IndicatorListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the host activity that lacks the interface.
			throw new ClassCastException(activity.toString()
					+ " must implement IndicatorListener");
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isPrepared=false;
		// Resetting both flags makes a re-created view load again; nulling the adapters makes
		// parseJson build new ones bound to the new grid views.
		setDataComplete=false;
		mContentAdapter=null;
		mSceneAdapter=null;
		mStyleAdapter=null;
		// Cancels requests sent under this class name as tag, the same tag getCategory passes to
		// RequestTool.
		FMApplication.getAppContext().cancelPendingRequests(CategoryFragment.class.getName());
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// The lists are only created in onCreate, so they are emptied and dropped here rather than
		// in onDestroyView.
		mContentList.clear();
		mContentList=null;
		mContentListEx.clear();
		mContentListEx=null;
		mStyleList.clear();
		mStyleList=null;
		mSceneList.clear();
		mSceneList=null;
		mScrollView=null;
		mContentGridview=null;
		mContentAdapter=null;
		mSceneGridview=null;
		mSceneAdapter=null;
		mStyleGridview=null;
		mStyleAdapter=null;
		mListener=null;
		
		FMApplication.getAppContext().cancelPendingRequests(CategoryFragment.class.getName());
	}
	@Override
	public void onDetach() {
		super.onDetach();

		mListener = null;
	}
    /**
     * Passes name, id and type as string extras and the RecordV as a parcelable under
     * "key_recordv" to CategorySecondActivity.
     */
    private void startSecond(String name,String id,String type,RecordV re){
        Intent intent=new Intent(getActivity(),CategorySecondActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("id", id);
		Bundle  mbundle=new Bundle();
		mbundle.putParcelable("key_recordv", re);
		intent.putExtras(mbundle);
        intent.putExtra("type", type);
        getActivity().startActivity(intent);
    }
	private void getCategory(){
		if (!hasLocalJson) {
			loading.setVisibility(View.VISIBLE);
		}
		Log.d(TAG, "getCategory");
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
				// The spinner is hidden for every response, including empty or unsuccessful ones
				// that leave the current grids unchanged.
				loading.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(result)) {
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(result);
					if (br!=null) {
						int resultCode = br.getCode();
						if (RequestTool.httpResponseSuccess(resultCode)) {
							// Only the "data" part is cached, and it is what parseJson expects,
							// with the "list" key at its top level.
							saveJson(br.getData().toString());
							parseJson(br.getData().toString());
							// Only a successful network result sets this; a cache hit alone leaves
							// it false, so the next visible call retries the request.
							setDataComplete=true;
						} 
					}
				}
			}
		};
		// On a network error the grids keep whatever the cache supplied, or stay empty.
		final Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {		
				loading.setVisibility(View.GONE);
			}
		};
		RequestTool.getCategory(listener, errorListener, CategoryFragment.class.getName());
	}

	private void getCategoryFromNative() {
		Log.d(TAG, "getCategoryFromNative");
		SharedPreferences sp = getActivity().getSharedPreferences("category",
				Context.MODE_PRIVATE);
		// An empty default means no cache yet, in which case nothing is parsed and the spinner
		// will show.
		String json = sp.getString("category", "");
		Log.d(TAG, "json = " + json);

		if (!TextUtils.isEmpty(json)) {
			hasLocalJson = true;
			parseJson(json);
		}
	}

	private void saveJson(String json) {
		SharedPreferences sp = getActivity().getSharedPreferences("category",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("category", json);
		// apply writes asynchronously, so the next call to getCategoryFromNative may still read
		// the previous value.
		editor.apply();
	}

	private void parseJson(String json) {
		Log.d(TAG, "parseJson");
		// All four lists are emptied first so that a second parse (cache, then network) replaces
		// rather than appends.
		mContentList.clear();
		mContentListEx.clear();
		mStyleList.clear();
		mSceneList.clear();
		try {
			JSONObject jo = new JSONObject(json);
			// getJSONArray and getString throw on a missing key, and get throws when the array has
			// fewer than three channels; the catch below then leaves the lists filled only up to
			// that point, in style, scene, content order.
			JSONArray jsonArray = jo.getJSONArray("list");

			JSONArray styleArray = ((JSONObject) jsonArray.get(0))
					.getJSONArray("channelContent");
			JSONArray sceneArray = ((JSONObject) jsonArray.get(1))
					.getJSONArray("channelContent");
			JSONArray contentArray = ((JSONObject) jsonArray.get(2))
					.getJSONArray("channelContent");

			for (int i = 0, size = styleArray.length(); i < size; i++) {
				Node node = new Node();
				node.name = ((JSONObject) styleArray.get(i))
						.getString("nodeName");
				node.logoUrl = ((JSONObject) styleArray.get(i))
						.getString("nodeLogo");
				node.id = ((JSONObject) styleArray.get(i)).getString("id");
				node.type = ((JSONObject) styleArray.get(i))
						.getString("categoryType");
				node.isChild = ((JSONObject) styleArray.get(i))
						.getString("isChild");

				mStyleList.add(node);
			}
			for (int i = 0, size = sceneArray.length(); i < size; i++) {
				Node node = new Node();
				node.name = ((JSONObject) sceneArray.get(i))
						.getString("nodeName");
				node.logoUrl = ((JSONObject) sceneArray.get(i))
						.getString("nodeLogo");
				node.id = ((JSONObject) sceneArray.get(i)).getString("id");
				node.type = ((JSONObject) sceneArray.get(i))
						.getString("categoryType");
				node.isChild = ((JSONObject) sceneArray.get(i))
						.getString("isChild");
				mSceneList.add(node);
				Log.d(TAG, "sceneArray,node.name = " + node.name);
				Log.d(TAG, "sceneArray,node.type = " + node.type);
			}
			for (int i = 0, size = contentArray.length(); i < size; i++) {
				Node node = new Node();
				node.name = ((JSONObject) contentArray.get(i))
						.getString("nodeName");
				node.logoUrl = ((JSONObject) contentArray.get(i))
						.getString("nodeLogo");
				node.id = ((JSONObject) contentArray.get(i)).getString("id");
				node.type = ((JSONObject) contentArray.get(i))
						.getString("categoryType");
				node.isChild = ((JSONObject) contentArray.get(i))
						.getString("isChild");
				mContentList.add(node);
			}
			// 超过16个时只留15个，其余移到更多列表，第16格放"更多"节点
			if (mContentList.size() > 16) {
				// Example with 20 content nodes: the loop moves nodes 19, 18, 17 and 16 to the
				// extra list, the next line moves node 15, and the "more" node takes index 15, so
				// the grid shows nodes 0 to 14 plus "more" and the extra list holds nodes 19 down
				// to 15 in that reversed order. With exactly 16 nodes nothing is moved.
				while(mContentList.size() > 16){
					mContentListEx.add(mContentList.remove(mContentList.size() - 1));
				}
				mContentListEx.add(mContentList.remove(mContentList.size() - 1));
				Node node = new Node(); 
				node.name = getResources().getString(R.string.more);
				node.logoUrl = "";
				// The id "-1" is the marker the click handler and ContentAdapter look for; type
				// and isChild stay null.
				node.id = "-1";
				mContentList.add(node);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after a parse failure so the grids are bound to the lists; the first parse
			// creates each adapter and later parses only notify it.
			if (mContentAdapter == null) {
				mContentAdapter = new ContentAdapter(getActivity());
				mContentGridview.setAdapter(mContentAdapter);
			} else {
				mContentAdapter.notifyDataSetChanged();
			}
			if (mStyleAdapter == null) {
				mStyleAdapter = new StyleAdapter(getActivity());
				mStyleGridview.setAdapter(mStyleAdapter);
			} else {
				mStyleAdapter.notifyDataSetChanged();
			}
			if (mSceneAdapter == null) {
				mSceneAdapter = new SceneAdapter(getActivity());
				mSceneGridview.setAdapter(mSceneAdapter);
			} else {
				mSceneAdapter.notifyDataSetChanged();
			}
		}
		// The scroll view is shown after every parse, even a failed one.
		mScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Serializable so the ArrayList of overflow nodes can travel as an intent extra to
	 * CategoryActivity.
	 */
	public static class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public String id;
		public String type;
		public String isChild;
		public String logoUrl;
	}

	/**
	 * Shared by all three adapters, since they inflate the same item layout.
	 */
	static class ViewHolder {
		RoundedImageView logo;
		TextView name;
	}

	private class StyleAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public StyleAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the outer list live, so notifyDataSetChanged after a parse picks up the new
			// size.
			return mStyleList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.adapter_category_circlelistitem, null);
				vh.logo = (RoundedImageView) convertView
						.findViewById(R.id.logo);
				vh.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Nodes with an empty logo URL show the launcher icon; others load their logo through
			// Picasso.
			if (TextUtils.isEmpty(mStyleList.get(position).logoUrl)) {
				vh.logo.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
			} else {
				Picasso.with(mContext)
						.load(mStyleList.get(position).logoUrl)
						.into(vh.logo);
			}
			vh.name.setText(mStyleList.get(position).name);
			return convertView;
		}

	}

	private class SceneAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public SceneAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mSceneList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.adapter_category_circlelistitem, null);
				vh.logo = (RoundedImageView) convertView
						.findViewById(R.id.logo);
				vh.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			if (TextUtils.isEmpty(mSceneList.get(position).logoUrl)) {
				vh.logo.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
			} else {
				Picasso.with(mContext)
						.load(mSceneList.get(position).logoUrl)
						.into(vh.logo);
			}
			vh.name.setText(mSceneList.get(position).name);
			return convertView;
		}

	}

	/**
	 * Differs from the other two adapters only in drawing the "more" cell.
	 */
	private class ContentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ContentAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mContentList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.adapter_category_circlelistitem, null);
				vh.logo = (RoundedImageView) convertView
						.findViewById(R.id.logo);
				vh.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

            // Checked before the empty-URL case because the "more" node has an empty logoUrl and
            // would otherwise get the launcher icon.
            if(mContentList.get(position).id.equals("-1")){
                vh.logo.setImageResource(R.drawable.more);
            }else if (TextUtils.isEmpty(mContentList.get(position).logoUrl)) {
				vh.logo.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
			} else {
				Picasso.with(mContext)
						.load(mContentList.get(position).logoUrl).into(vh.logo);
			}
			vh.name.setText(mContentList.get(position).name);
			return convertView;
		}

	}


}
