/*
 * Base for tabs showing a list fetched on demand. init wraps the ListView around mainAdapter, adds
 * an optional header and an empty-message footer, and needs mainView and mainAdapter set before it
 * runs. The query runs only once the tab has first become active and the GUI is ready.
 * updateListView shows the footer whenever tableData is empty; doQuery, addHeaderView and
 * mainListItemClick are empty hooks.
 */
package com.norleto.chessandroidlib.popups.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;

import java.util.ArrayList;
import java.util.List;

public class DialogTabListView<C> extends DialogBaseTabFrag {

	protected ListView mainListView; 
	protected ArrayAdapter<?> mainAdapter;

	protected List<C> tableData = new ArrayList<C>();
	protected View footerWithEmptyMsgView = null;
	
	protected boolean first = true;
	protected boolean shouldQuery = false;
	protected boolean indicatorShowing = false;
	protected boolean hasHeader = false;
	
	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mainView must already be inflated, since the list is looked up inside it.
		mainListView = (ListView)mainView.findViewById(R.id.tabListView);	
		
		this.addHeaderView(inflater);

        this.addFooterEmptyMsg(inflater);
        this.showEmptyMsgFooter(false);
		
		mainListView.setAdapter(mainAdapter);
		mainListView.setClickable(true);
		
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// positions include the header row, so shift them to data indices
				if ( hasHeader ) {
					// Example: with a header, the first data row arrives as position 1 and is
					// passed on as 0; a click on the header itself becomes -1.
					position -= 1;
				}
				Log.v("TABLIST", "DialogTabListView, onItemClick, position=" + position + ", hasHeader=" + hasHeader);
				mainListItemClick(parent, view, position, id);
			}
			
		});
		
		// Header is detected after the listener is set; the listener reads hasHeader at click
		// time, so it still sees the right value.
		if ( mainListView.getHeaderViewsCount() > 0 ) {
			Log.v("TABLIST", "DialogTabListView, has header" );
			hasHeader = true;
		}
	}

	protected void updateListView() {
        showEmptyMsgFooter(tableData.isEmpty());

        mainAdapter.notifyDataSetChanged();
	}
	
	protected void doQuery() {}
	
	protected void mainListItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}	
	
	protected void addHeaderView(LayoutInflater inflater)
	{
	}

	protected void showActivityIndicatorView(boolean show)
	{
		indicatorShowing = show;
		ProgressBar progressBar = (ProgressBar)this.mainView.findViewById(R.id.tabProgressBar);
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}


    protected void addFooterEmptyMsg(LayoutInflater inflater)
    {
        // The footer stays in the list for good; only its message text view is hidden or shown.
        View view = inflater.inflate(R.layout.footer_with_empty_msg, null);
        this.mainListView.addFooterView(view);
        this.footerWithEmptyMsgView = view.findViewById(R.id.listEmtyMsgTextView);
        footerWithEmptyMsgView.setVisibility(View.GONE);
    }

    protected void showEmptyMsgFooter(boolean show)
    {
        if(this.footerWithEmptyMsgView != null)
        {
            this.footerWithEmptyMsgView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

	@Override
	public void activeTab(TabAction tabAction) {
		// Only the first activation arms the query; guiReady also calls autoQuery, so whichever of
		// the two arrives last sends it.
		if ( ( tabAction == TabAction.Active ) && first ) {
			first = false;
			shouldQuery = true;
			autoQuery();
		}
	}

	@Override
	public void guiReady() {
		autoQuery();
	}


	protected void autoQuery() {
		if ( shouldQuery && isGuiReady) {
			doQuery();
		}
	}
	
}
