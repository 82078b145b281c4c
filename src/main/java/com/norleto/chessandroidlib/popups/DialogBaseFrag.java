/*
 * Hosts a tabbed modal dialog, keeping only one open at a time. openDialog closes any earlier
 * dialog, builds a new one from the tab fragments plus an optional extra page, and commits it into
 * the dialog container. init inflates the frame, wires the close and back buttons through
 * GraphicBtnMng, adds every tab fragment hidden, then shows either the extra page or tab 0. Extra
 * pages form a stack on top of the tabs: addExtraTab pushes one and hides all tabs, while
 * closeExternalTab pops one and restores the remembered tab only once the stack is empty. The
 * static dialogBaseFrag is set by the constructor and cleared by closeDialog, and every "is open"
 * query reads it.
 */
package com.norleto.chessandroidlib.popups;

import android.app.FragmentTransaction;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.boardfrag.BasicFragment;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.components.GraphicBtnMng;
import com.norleto.chessandroidlib.facade.IButtonClick;

import java.util.ArrayList;
import java.util.List;

public class DialogBaseFrag extends BasicFragment implements IButtonClick {
	/**
	 * Draws the frame background; set in init, then sized in guiReady and hidden in closeDialog.
	 */
	private PopupBkView popupBkView=null;
	private List<DialogBaseTabFrag> tabFragmentList=null;
	/**
	 * Stack of extra pages shown over the tabs; the last element is the top page.
	 */
	private ArrayList<DialogBaseTabFrag> extraDialogBaseTabFragArray = new ArrayList<DialogBaseTabFrag>();
	protected List<ImageButton> tabButtonList= new ArrayList<ImageButton>();	
	/**
	 * Index of the tab picked last, restored by closeExternalTab when the stack empties.
	 */
	private int currentActiveTag=0;
	private enum DialogInternalBtnFunc {Close, Back};
	/**
	 * Rows of view id, drawable, second drawable or -1, and the tag that buttonClicked compares
	 * against the enum ordinals.
	 */
	private static final int[][] btnIds={
		{ R.id.closeDialogBtn,	R.drawable.close,	R.drawable.close_d,	DialogInternalBtnFunc.Close.ordinal() },
		{ R.id.dlBackBtn,		R.drawable.back,	-1,					DialogInternalBtnFunc.Back.ordinal() } };
	/**
	 * Paired by index with tabTextViewIds; the length of these arrays is the number of tab slots
	 * setupTabBtns can show.
	 */
	private static final int[] tabBtnIds={R.id.dlTabButton0, R.id.dlTabButton1, R.id.dlTabButton2, R.id.dlTabButton3};
	private static final int[] tabTextViewIds={R.id.dlTabText0, R.id.dlTabText1, R.id.dlTabText2, R.id.dlTabText3};
	/**
	 * The open dialog, or null; shared by all static queries.
	 */
	private static DialogBaseFrag dialogBaseFrag=null;

	public static synchronized DialogBaseFrag openDialog(List<DialogBaseTabFrag> tabFragmentList) {
		return openDialog(tabFragmentList,null);
	}
	
	/**
	 * Does nothing and returns null when the list is null or empty.
	 */
	public static synchronized DialogBaseFrag openDialog(List<DialogBaseTabFrag> tabFragmentList,DialogBaseTabFrag extraDialogBaseTabFrag) {
		BasicActivity.resetIdleTime();
		
		DialogBaseFrag frag=null;
		
		if (tabFragmentList!=null && !tabFragmentList.isEmpty()) {
			if (dialogBaseFrag!=null) {
				// This must run before the constructor, because closeDialog sets dialogBaseFrag to
				// null; closing afterwards would wipe the reference to the new dialog.
				dialogBaseFrag.closeDialog();
			}
			
			frag = new DialogBaseFrag(tabFragmentList,extraDialogBaseTabFrag);
			BasicActivity.getInstance().getFragmentManager()
				.beginTransaction()
				.replace(R.id.dialogFragment,frag)
				.commit();
		}
		return frag;
	}

	/**
	 * Tells each extra page and each tab Close, then removes them together with this fragment in
	 * one transaction. Any exception is swallowed, so the static reference is still cleared below.
	 */
	public synchronized void closeDialog() {
		BasicActivity.hideKeyboard();
		BasicActivity.resetIdleTime();
		
		try {
			FragmentTransaction transaction=getFragmentManager().beginTransaction();
			if (!extraDialogBaseTabFragArray.isEmpty()) {
				for (DialogBaseTabFrag dialogBaseTabFrag: extraDialogBaseTabFragArray) {
					dialogBaseTabFrag.activeTab(DialogBaseTabFrag.TabAction.Close);
					transaction.remove(dialogBaseTabFrag);
				}
				extraDialogBaseTabFragArray.clear();
			}
			for (DialogBaseTabFrag tabFragment: tabFragmentList) {
				tabFragment.activeTab(DialogBaseTabFrag.TabAction.Close);
				transaction.remove(tabFragment);
			}
			popupBkView.setVisibility(View.INVISIBLE);
				
			transaction.remove(this);
			transaction.commit();
		} catch(Exception e) {
		}
		
		dialogBaseFrag = null;
	}
	
	public static void closeAllDialogs() {
		if (dialogBaseFrag!=null) {
			dialogBaseFrag.closeDialog();
		}
	}

	public static DialogBaseFrag getDialogBaseFrag() {
		return dialogBaseFrag;
	}

	public static boolean isADialogOpening() {
		return dialogBaseFrag!=null;
	}

	/**
	 * Private, so instances come only from openDialog; it registers itself as the open dialog
	 * before its transaction commits.
	 */
	private DialogBaseFrag(List<DialogBaseTabFrag> tabFragmentList, DialogBaseTabFrag extraDialogBaseTabFrag) {
		super();
		this.tabFragmentList = tabFragmentList;
		
		if (extraDialogBaseTabFrag!=null) {
			extraDialogBaseTabFragArray.add(extraDialogBaseTabFrag);
		}
		dialogBaseFrag=this;
	}	

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dialog_base, container, false);
		popupBkView = (PopupBkView)mainView.findViewById(R.id.popupBkView);
		
		new GraphicBtnMng(this,btnIds);
		
		// An empty click listener makes the frame consume taps, so they do not reach the views
		// behind the dialog.
		mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing
			}
		});
		
		setupTabBtns();
		
		if (!extraDialogBaseTabFragArray.isEmpty()) {
			// addExtraTab pushes it again, so it is taken off the stack first.
			addExtraTab(extraDialogBaseTabFragArray.remove(0));
		} else {
			// Shows the first tab; the closeExternalTab inside activeTab is a no-op here because
			// the stack is empty.
			activeTab(0);
		}
	}

	@Override
	public void guiReady() {
		// Runs after layout, when dlMainFrame has real bounds; the background frame is drawn
		// around those bounds, with the outer area dimmed.
		LinearLayout layout=(LinearLayout)mainView.findViewById(R.id.dlMainFrame);
		popupBkView.setup(PopupBkView.Property_WhiteBk|PopupBkView.Property_HalfTransOuterBk
				,new RectF(layout.getLeft(), layout.getTop()
				, layout.getRight(), layout.getBottom()));
	}

	@Override
	public void buttonClicked(View btn, int tag) {
		BasicActivity.resetIdleTime();
		// Close ends the whole dialog; Back pops only the top extra page.
		if (tag==DialogInternalBtnFunc.Close.ordinal()) {
			closeDialog();
		} else if (tag==DialogInternalBtnFunc.Back.ordinal()) {
			closeExternalTab();
		}
	}
	
	/**
	 * Reads the shared static, so it reports any open dialog, not just this instance.
	 */
	public boolean isThereOpeningDialog() {
		return dialogBaseFrag!=null;
	}
	
	/**
	 * Each slot i below the list size gets tag i and is appended to tabButtonList, so button and
	 * fragment share an index. Its fragment is added to dialogContent hidden, and a null name
	 * keeps the layout's text. Unused slots are set to GONE, and the whole setup goes through one
	 * transaction.
	 */
	private void setupTabBtns() {
		View.OnClickListener tabClick = new View.OnClickListener() {
			public void onClick(View v) {
				int tag=(Integer)v.getTag();
				activeTab(tag);
			}
		};

		BasicFragment tabFragment;
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		for (int i=0;i<tabBtnIds.length;i++) {
			ImageButton tabBtn=(ImageButton)mainView.findViewById(tabBtnIds[i]);
			TextView textView=(TextView)mainView.findViewById(tabTextViewIds[i]);
			if (i<tabFragmentList.size()) {
				tabBtn.setTag(i);
				tabBtn.setOnClickListener(tabClick);
				tabButtonList.add(tabBtn);
				tabFragment = tabFragmentList.get(i);
				ft.add(R.id.dialogContent,tabFragment);
				ft.hide(tabFragment);
				String name=tabFragment.getName();
				if (name!=null) {
					textView.setText(name);
				}
			} else {
				tabBtn.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
			}
		}
		ft.commit();
	}
	
	/**
	 * The index is stored first so that, if popping the extra page empties the stack,
	 * closeExternalTab restores this new tab and not the old one.
	 */
	protected void activeTab(int activeTag) {
		currentActiveTag=activeTag;
		closeExternalTab();
		activeTab_(activeTag);
	}	
	
	/**
	 * The tab whose button tag equals activeTag gets the selected drawable, is shown, marked and
	 * told Active, and is raised with its label. Every other tab is hidden and told Deactive.
	 * Passing -1 matches no tab and hides them all, which is how the tabs stay hidden under an
	 * extra page.
	 */
	private void activeTab_(int activeTag) {
		BasicActivity.hideKeyboard();
		
		// The tab line is raised first so that the selected button, raised later, sits above it.
		View dlTabLineImageView=mainView.findViewById(R.id.dlTabLineImageView);
		dlTabLineImageView.bringToFront();
		
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		for (int i=0;i<tabFragmentList.size();i++) {
			ImageButton tabBtn=tabButtonList.get(i);
			TextView tabTextView=(TextView)mainView.findViewById(tabTextViewIds[i]);
			DialogBaseTabFrag tabFragment=tabFragmentList.get(i);
			
			// Convert tag to int to be sure those types of objects can match ...
			int tabBtnRes;
			if ((Integer)tabBtn.getTag()==activeTag) {
				tabBtnRes=R.drawable.tab_d;
				ft.show(tabFragment);
				tabFragment.hasBeenActive=true;
				tabFragment.activeTab(DialogBaseTabFrag.TabAction.Active);
				tabBtn.bringToFront();
				tabTextView.bringToFront();
			} else {
				tabBtnRes=R.drawable.tab;
				ft.hide(tabFragment);
				tabFragment.activeTab(DialogBaseTabFrag.TabAction.Deactive);
			}
			tabBtn.setImageResource(tabBtnRes);
		}
		
		ft.commit();
		BasicActivity.resetIdleTime();
	}
	
	/**
	 * Top of the stack, or null when no extra page is open.
	 */
	public DialogBaseTabFrag getExtraDialogBaseTabFrag() {
		return extraDialogBaseTabFragArray.isEmpty() ? null
			  : extraDialogBaseTabFragArray.get(extraDialogBaseTabFragArray.size()-1);
	}
	
	/**
	 * A null page is ignored. Otherwise the page is pushed, added over the tabs and told Active,
	 * the back button appears, and all tabs are hidden through activeTab_(-1).
	 */
	public void addExtraTab(DialogBaseTabFrag extraDialogBaseTabFrag) {
		if (extraDialogBaseTabFrag!=null) {
			extraDialogBaseTabFragArray.add(extraDialogBaseTabFrag);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
			ft.add(R.id.dialogContent,extraDialogBaseTabFrag);
			extraDialogBaseTabFrag.hasBeenActive=true;
			extraDialogBaseTabFrag.activeTab(DialogBaseTabFrag.TabAction.Active);
			ft.commit();
	
			mainView.findViewById(R.id.dlBackBtn).setVisibility(View.VISIBLE);
				
			activeTab_(-1);
		}
	}

	/**
	 * Pops and removes only the top page, without sending it a Close notice. Once the stack is
	 * empty the back button hides and the remembered tab returns; otherwise the tabs stay hidden.
	 */
	public void closeExternalTab() {
		if (!extraDialogBaseTabFragArray.isEmpty()) {
			FragmentTransaction ft=getFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
			int idx=extraDialogBaseTabFragArray.size()-1;
			DialogBaseTabFrag extraDialogBaseTabFrag=extraDialogBaseTabFragArray.get(idx);
			extraDialogBaseTabFragArray.remove(idx);
			ft.remove(extraDialogBaseTabFrag);
			ft.commit();

			if (extraDialogBaseTabFragArray.isEmpty())  {
				mainView.findViewById(R.id.dlBackBtn).setVisibility(View.GONE);
				activeTab_(currentActiveTag);
			} else {
				activeTab_(-1);
			}
		}
	}

}
