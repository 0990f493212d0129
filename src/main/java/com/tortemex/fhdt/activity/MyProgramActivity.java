/*
 * Shows a paged, two-column list of programs fetched from the server: the signed-in user's own
 * programs, or another user's programs when the "from" extra is 1. The first onResume starts the
 * first request. Each successful response appends to mProgramList, advances nextPage, posts a
 * ProgramLoadedEvent and calls spiltProgramList, which rebuilds the rows of two that MyAdapter
 * renders. Reaching the list's end calls onLoadMore, which requests the next page until the list
 * size reaches the count the server reported. onDestroy cancels requests tagged with this class
 * name.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.event.ProgramLoadedEvent;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProgramActivity extends TouchEventBaseActivity  implements LoadMoreListView.OnLoadMoreListener{
	
	public static String TAG = MyProgramActivity.class.getSimpleName();
	
	/**
	 * Page number sent with each request. It starts at 1 and is incremented only when a response
	 * adds at least one program, so an empty page leaves it unchanged.
	 */
	private int nextPage = 1;
	
    private LoadMoreListView mListView;
    private MyAdapter mMyAdapter;
    /**
     * Stays null until the first onResume, and that null check is what makes the first load run
     * only once; later resumes keep the loaded list.
     */
    private ArrayList<Program> mProgramList;
	/**
	 * Total program count reported by the server; onLoadMore compares the loaded list size against
	 * it to decide whether more pages exist.
	 */
	private int mProgramCount;
	
	/**
	 * Rows shown by the adapter, each holding up to two programs; rebuilt in full by
	 * spiltProgramList and set to null in onDestroy.
	 */
	private ArrayList<DoubleProgramNode> mDoubleProgramList = new ArrayList<MyProgramActivity.DoubleProgramNode>();
	

    /**
     * Display fields copied from one Program; position is that program's index in mProgramList.
     */
    public static class ProgramNode{
    	public boolean isDefault;
    	public int position;
    	public String programId;
    	public String logoUrl;
    	public String subscribesNumShow;
    	public String programName;
    
    }
    
    /**
     * One list row; node2 stays null when the last row has only one program.
     */
    public static class DoubleProgramNode{
    	
    	public ProgramNode node1;
    	public ProgramNode node2;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myprogram_main);
        
        hideTopBar();
        
        mListView = (LoadMoreListView)findViewById(R.id.listview);
        mListView.setOnLoadMoreListener(this);
        mMyAdapter = new MyAdapter(this);
        mListView.setAdapter(mMyAdapter);
        setScrollHideMiniPlayer(mListView);
        
     
    }
    
    @Override
    protected void onResume() {

        super.onResume();
        
        if (mProgramList == null) {
            mProgramList = new ArrayList<Program>();
            // A "from" value of 1 loads another user's programs, using the "userId" extra; any
            // other value, including a missing extra (0), loads the signed-in user's own programs.
            int from = getIntent().getIntExtra("from", 0);
            if ( 1 == from) {
                getMyPersonProgram();
            } else {
                getMyProgram();
            }
        }
        
    }

	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Picasso.with(this).cancelTag(this);
        // Uses the same tag the requests were sent with, so responses still pending are dropped
        // instead of reaching a destroyed activity.
        FMApplication.getAppContext().cancelPendingRequests(MyProgramActivity.class.getName());
        mDoubleProgramList.clear();
        mDoubleProgramList = null;
    }
    
    /** Pairs the programs into rows of two, skipping a leading placeholder entry with id -1. */
    private void spiltProgramList(){
      
        // Clearing first means every call rebuilds the rows from the whole of mProgramList, not
        // just the newly added page.
        mDoubleProgramList.clear();
        
        if(mProgramList == null || mProgramList.size() <= 0){
        }
        else{
        	
        	int startPos = 0;
        	// A leading entry with id -1 is skipped. For example, 5 entries with that placeholder
        	// give rows (1,2) and (3,4); 5 entries without it give (0,1), (2,3) and (4) with node2
        	// null.
        	if(mProgramList.get(0).getId() == -1){
        		startPos = 1;
        	}
        	
        	
    		for(  int index = startPos; index < mProgramList.size(); index = index + 2 ) {
    			
    			Log.d(TAG, "index = " + index);
    			
    			DoubleProgramNode doubleProgramNode = new DoubleProgramNode();
    			doubleProgramNode.node1 = new MyProgramActivity.ProgramNode();
    			
    			doubleProgramNode.node1.programId = String.valueOf(mProgramList.get(index).getId());
    			doubleProgramNode.node1.logoUrl = mProgramList.get(index).getImg370_370();
    			doubleProgramNode.node1.subscribesNumShow = String.valueOf(mProgramList.get(index).getSubscribesNumShow());
    			doubleProgramNode.node1.programName = mProgramList.get(index).getProgramName();
    			doubleProgramNode.node1.isDefault = (mProgramList.get(index).getIsDefault() == 1);
    			// Stores the index in mProgramList, which differs from the row index because each
    			// row covers two programs.
    			doubleProgramNode.node1.position = index;
    			
    			if(index + 1 < mProgramList.size()){
        			doubleProgramNode.node2 = new MyProgramActivity.ProgramNode();
        			
        			doubleProgramNode.node2.programId = String.valueOf(mProgramList.get(index + 1).getId());
        			doubleProgramNode.node2.logoUrl = mProgramList.get(index + 1).getImg370_370();
        			doubleProgramNode.node2.subscribesNumShow = String.valueOf(mProgramList.get(index + 1).getSubscribesNumShow());
        			doubleProgramNode.node2.programName = mProgramList.get(index + 1).getProgramName();
        			doubleProgramNode.node2.isDefault = (mProgramList.get(index + 1).getIsDefault() == 1);
        			doubleProgramNode.node2.position = index + 1;
    			}
    			
    			mDoubleProgramList.add(doubleProgramNode);
    		}
                	
        }
        
        // Called even when the list is empty, so the view also empties when there is nothing to
        // show.
        mMyAdapter.notifyDataSetChanged();
        
    }
    
    /**
     * Holds the views of both halves of one row, cached in the row view's tag so a recycled row
     * skips the findViewById lookups.
     */
    static class ViewHolder {
    	public RelativeLayout root1;
        public RoundedImageView logo1;
        public TextView name1;
        public TextView subscribenumber1; 
        public ImageButton item1;
        
    	public RelativeLayout root2;
        public RoundedImageView logo2;
        public TextView name2;
        public TextView subscribenumber2; 
        public ImageButton item2;

        
    }

    
    /**
     * Serves one row per DoubleProgramNode; getItem returns null, so rows are looked up by
     * position in mDoubleProgramList.
     */
    private class MyAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

    
        public MyAdapter(Context context){
            mContext = context;
            mInflater = LayoutInflater.from(context);
            
        }
        
        @Override
        public int getCount() {
        	return mDoubleProgramList.size();
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder vh = null;
            if(view == null) {
                vh = new ViewHolder();
                view = mInflater.inflate(R.layout.adapter_myprogram_item, parent, false);
                
                vh.root1 = (RelativeLayout)view.findViewById(R.id.root1);
                vh.logo1 = (RoundedImageView)view.findViewById(R.id.logo1);
                vh.name1 = (TextView)view.findViewById(R.id.name1);
                vh.subscribenumber1 = (TextView)view.findViewById(R.id.subscribenumber1);
                vh.item1 = (ImageButton)view.findViewById(R.id.item1);
                
                vh.root2 = (RelativeLayout)view.findViewById(R.id.root2);
                vh.logo2 = (RoundedImageView)view.findViewById(R.id.logo2);
                vh.name2 = (TextView)view.findViewById(R.id.name2);
                vh.subscribenumber2 = (TextView)view.findViewById(R.id.subscribenumber2);
                vh.item2 = (ImageButton)view.findViewById(R.id.item2);
                
                view.setTag(vh);                
            }
            else {
                vh = (ViewHolder)view.getTag();
            }
            
            // Both halves are hidden before binding because row views are recycled; otherwise a
            // reused row that once showed two programs would show a stale second cell for a
            // single-program row.
            vh.root1.setVisibility(View.INVISIBLE);
            vh.root2.setVisibility(View.INVISIBLE);
            final DoubleProgramNode doubleProgramNode = mDoubleProgramList.get(position);
         
            if(doubleProgramNode.node1 != null){
            	
                // An empty logo URL shows the launcher icon instead of starting an image load.
                if(TextUtils.isEmpty(doubleProgramNode.node1.logoUrl)) {
                    vh.logo1.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
                } else {
                    Picasso.with(mContext).load(doubleProgramNode.node1.logoUrl).into(vh.logo1);
                }
            	
            	vh.name1.setText(doubleProgramNode.node1.programName);
            	vh.subscribenumber1.setText(mContext.getString(R.string.subscribe) + " " + doubleProgramNode.node1.subscribesNumShow);
                
            	// The listener is replaced on each bind, so it captures this row's node and not
            	// the node of the row the view was last used for.
            	vh.item1.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0) {
                        
                    	// Every RecordV field here is a fixed value except vid3, which carries the
                    	// clicked program's id.
                    	RecordV recordV = new RecordV();
            			recordV.setPtype("ra");
            			recordV.setType("other");
            			recordV.setVid1("other");
            			recordV.setVid2("upload");
            			recordV.setVid3(doubleProgramNode.node1.programId);
                      	ActivityHelper.toProgramDetail(MyProgramActivity.this, String.valueOf(doubleProgramNode.node1.programId),"0",recordV);           
                    }
                });
                
                
            	vh.root1.setVisibility(View.VISIBLE);
            }
            
            if(doubleProgramNode.node2 != null){
            	
                if(TextUtils.isEmpty(doubleProgramNode.node2.logoUrl)) {
                    vh.logo2.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
                } else {
                    Picasso.with(mContext).load(doubleProgramNode.node2.logoUrl).into(vh.logo2);
                }
            	
            	vh.name2.setText(doubleProgramNode.node2.programName);
            	vh.subscribenumber2.setText(mContext.getString(R.string.subscribe) + " " + doubleProgramNode.node2.subscribesNumShow);
                
            	vh.item2.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0) {
                       	RecordV recordV = new RecordV();
            			recordV.setPtype("ra");
            			recordV.setType("other");
            			recordV.setVid1("other");
            			recordV.setVid2("upload");
            			recordV.setVid3(doubleProgramNode.node2.programId);
                      	ActivityHelper.toProgramDetail(MyProgramActivity.this, String.valueOf(doubleProgramNode.node2.programId),"0",recordV);         
                    }
                });
                
            	vh.root2.setVisibility(View.VISIBLE);
            }
            
            return view;
        }

    }
    
    public void backClick(View view){
    	finish();
    }
    /**
     * Requests the signed-in user's programs and expects the response data to be an object holding
     * a "list" array and a "count" number.
     */
    private void getMyProgram(){
    	
    	Log.d(TAG, "getMyProgram");
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            	// Runs before any early return, so the load-more footer resets on every response
            	// path.
            	mListView.onLoadMoreComplete();
            	
            	if(TextUtils.isEmpty(response)){
            		return;
            	}
            	FMHttpResponse httpResponse = RequestTool.parseBaseHttpResponse(response);

                if (null == httpResponse)
                    return;

                if(RequestTool.httpResponseSuccess(httpResponse.getCode())) {
                
	        		Log.d(TAG, "getMyProgram,response = " + response);
	        	}
	        	else {
	        		
	        		// A non-success code shows the no-connection toast and leaves the list and
	        		// page number unchanged.
	        		ToastTool.showDefaultNoConnectionError(getApplicationContext());
	        		return;
	        	}
        
                JsonElement dataJsonElement = httpResponse.getData();
                // Missing, null or primitive data ends the handler without rebuilding the rows.
                if (dataJsonElement == null || dataJsonElement.isJsonNull() || dataJsonElement.isJsonPrimitive()) {
                    return;
                }
                JsonObject dataObj = dataJsonElement.getAsJsonObject();
                
                JsonArray dataArray = dataObj.get("list").getAsJsonArray();
                mProgramCount = dataObj.get("count").getAsInt();
                
                Type collectionType = new TypeToken<ArrayList<Program>>(){}.getType(); 
                ArrayList<Program> tempList = JsonTool.<Program>parseArrayList(dataArray.toString(), collectionType);
                // Only a non-empty page is appended, advances nextPage and is broadcast with the
                // current list and total count.
                if (tempList != null && tempList.size() > 0) {
                    mProgramList.addAll(tempList);
                    nextPage++;
                    
                    EventBus.getDefault().post(new ProgramLoadedEvent(nextPage, mProgramList, mProgramCount));
                }
                

                // Runs even when the page was empty, so the rows always match mProgramList after a
                // parsed response.
                spiltProgramList();
                
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "getMyProgram error = " + error.toString());
                mListView.onLoadMoreComplete();
            }
        };
        
        // Tagged with the class name that onDestroy cancels; sends the signed-in user's id and the
        // current page.
        RequestTool.getMyProgram(listener, errorListener, MyProgramActivity.class.getName(),  AccountHelper.getUserId(), String.valueOf(nextPage));
       
    }
    
    /**
     * Requests another user's programs and parses the raw JSON with org.json: a string "code" of
     * "0" means success, and "data" holds "listProgramCount" as a string and "listProgram" as an
     * array.
     */
    private void getMyPersonProgram(){
    	
    	Log.d(TAG, "getMyProgram");
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
        		
        		mListView.onLoadMoreComplete();
        		if( !TextUtils.isEmpty(response) ) {
	        	    Log.d(TAG, "getMyProgram,response = " + response);
				    try {
					    JSONObject huozhuJsonObject = new JSONObject(response);
					    String code = huozhuJsonObject.getString("code");
			            Log.d(TAG, "code = " + code);
			            
			            // Any other code is only logged: no toast is shown and the list is not
			            // rebuilt.
			            if(code.equals("0")){
			            	
			            	 JSONObject dataJsonObject = huozhuJsonObject.getJSONObject("data");
			            	 mProgramCount = Integer.valueOf(dataJsonObject.getString("listProgramCount"));
			            	 Log.d(TAG, "mProgramCount = " + mProgramCount);
			            	 JSONArray listProgramArray = dataJsonObject.getJSONArray("listProgram");
			            	 
			            	 Type collectionType = new TypeToken<ArrayList<Program>>(){}.getType();   
			                 
			                 
			                 ArrayList<Program> tempList = JsonTool.<Program>parseArrayList(listProgramArray.toString(), collectionType);
			                 if (tempList != null && tempList.size() > 0) {
			                     mProgramList.addAll(tempList);
			                     nextPage++;
			                    
			                     EventBus.getDefault().post(new ProgramLoadedEvent(nextPage, mProgramList, mProgramCount));
			                 }
			                

			                 spiltProgramList();
			            }
			            
    		        } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Exception e = " + e);
                    }
        		
        		}
        		
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// Unlike getMyProgram's error handler, this one also shows the no-connection
            	// toast.
            	mListView.onLoadMoreComplete();
            	ToastTool.showDefaultNoConnectionError(getApplicationContext());
            }
        };
        Intent intent = getIntent();
        // The user whose programs are listed, sent together with the signed-in user's id.
        String userId = intent.getStringExtra("userId");
        RequestTool.getPersonProgram(listener, errorListener, MyProgramActivity.class.getName(), AccountHelper.getUserId(),  userId, String.valueOf(nextPage), "1");
    }
    
    @Override
    public void onLoadMore() {
        
    	// Ignored until the first page has added programs, so an empty list never triggers a
    	// second request from here.
    	if(mProgramList == null || mProgramList.size() == 0){
    		return;
    	}
    	
    	Log.e(TAG, "onLoadMore");
    	
        // For example, with a count of 25, 20 loaded programs trigger another request, while 25
        // loaded programs mark the list as having no more to load.
        if (mProgramList.size() >= mProgramCount) {
        	
        	mListView.setNoMoreToLoad();
        }
        else if (1 == getIntent().getIntExtra("from", 0)) {
            getMyPersonProgram();
        }
        else {
            getMyProgram();
        }
    }

}
