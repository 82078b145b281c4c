/*
 * Shows every ISO country as a single-choice list in the dialog's extra tab, with selectedIdx
 * checked and scrolled into view. Names and indices both come from the one static code array, so a
 * row's position, the index passed in and the index passed to callBack agree.
 */
package com.norleto.chessandroidlib.popups.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.facade.IButtonPressed;
import com.norleto.chessandroidlib.popups.DialogBaseFrag;
import com.norleto.chessandroidlib.popups.DialogBaseTabFrag;

import java.util.Locale;

/**
 * Extra tab listing the countries. A country's index (a clan's "loc") is its position in
 * Locale.getISOCountries(); names are in the device language. A pick reports (name, index) and
 * closes the tab.
 */
public class CountrySelector extends DialogBaseTabFrag {
	/**
	 * Loaded once per class; the order of this array is what every index means, so sorting or
	 * filtering it would shift which country an index names.
	 */
	private static final String[] countryCodes = Locale.getISOCountries();
	private final int selectedIdx;
	private final IButtonPressed callBack;

	public CountrySelector(int selectedIdx, IButtonPressed callBack) {
		this.selectedIdx = selectedIdx;
		this.callBack = callBack;
	}

	/**
	 * An index outside the list gives "".
	 */
	public static String getCountryName(int idx) {
		// A locale with an empty language and only the country code makes getDisplayCountry return
		// just the country name, in the default locale's language.
		return idx >= 0 && idx < countryCodes.length ? new Locale("", countryCodes[idx]).getDisplayCountry() : "";
	}

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dialog_country, container, false);
		String[] names = new String[countryCodes.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = getCountryName(i);
		}
		ListView listView = (ListView) mainView.findViewById(R.id.countryListView);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
		listView.setItemChecked(selectedIdx, true);
		listView.setSelection(selectedIdx);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The callback runs before the tab closes, with the same position that indexes
				// countryCodes.
				callBack.buttonPressed(getCountryName(position), position);
				DialogBaseFrag.getDialogBaseFrag().closeExternalTab();
			}
		});
	}
}
