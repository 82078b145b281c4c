/*
 * Declares a list manager of C, reachable both by row and through an id map. It adds, removes,
 * looks up by row or id, sorts by ids, compares with another manager, and parses from a JSONArray.
 */
package com.velberel.interfaces;

import java.util.ArrayList;
import java.util.Map;

import org.json.simple.JSONArray;

public interface IListMng<C> extends ICoreObject {
	public boolean add(C c);
	public boolean isInside(C c);
	public boolean isInside(Long id);
	public C getWithRow(int row);
	public C getWithId(Long id);
	public int getRowWithId(Long id);
	public void removeAll();
	public boolean remove(C c);
	public boolean isEqual(IListMng<C> other);
	public ArrayList<C> getList();
	public Map<Long, C> getMap();

	public int size();
	public void sortByIds();

	public boolean remove(Long id);

	public boolean isEmpty();

	public boolean jsonParse(JSONArray array);
}
