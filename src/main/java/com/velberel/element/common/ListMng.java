/*
 * Keeps CoreObject elements in two places: a map keyed by id for lookups and a list for order and
 * row access. The class is itself a CoreObject with its own id and name. Each add and remove
 * updates both structures inside a lock on the list and sets the changed flag, which nothing here
 * clears again. Null elements and duplicate ids are refused. Subclasses supply createObject so
 * that a JSON array can be turned into elements.
 */
package com.velberel.element.common;

import com.velberel.interfaces.IListMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ListMng <C extends CoreObject> extends CoreObject implements IListMng<C> {

  /**
   * Map and list must hold the same elements; each mutating method changes both under the list's
   * monitor.
   */
  protected final Map<Long, C> map = new HashMap<Long, C>();
  protected final ArrayList<C> list = new ArrayList<C>();

  private boolean changed = false;

  ////////////////////////////////////////////////////////////////////
  // add new obj inside map & list

  public boolean add(C obj) {
    boolean ok = true;
    synchronized ( list ) {
      if (  obj == null || isInside( obj.getId()) ) ok = false;
      else {
        map.put (obj.getId(), obj);
        list.add (obj);
        setChanged(true);
      }

      return ok;
    }
  }


  /**
   * The range check runs after the map put, so map.size() is one more than the list: with 3
   * elements, index 3 inserts at the end, and index -1 or 5 appends.
   */
  public boolean add(C obj, int index  ) {
    boolean ok = true;
    synchronized ( list ) {
      if (  obj == null || isInside( obj.getId()) ) ok = false;
      else {
        map.put (obj.getId(), obj);
        if ( index < 0 || index >= map.size()) list.add (obj);
        else list.add (index, obj);
        setChanged(true);
      }
      return ok;
    }
  }


  ////////////////////////////////////////////////////////////////////
  // remove obj inside map & list
  public boolean remove(C obj) {

    return (obj == null) ? false : remove(obj.getId());
  }

  public boolean remove(Long id) {
    synchronized ( list ) {
      if (id == null) return false;
      C obj = map.get(id);
      if (obj == null) return false;

      map.remove ( id);
      // remove from list if contains
      list.remove ( obj );
      setChanged(true);

      return true;
    }
  }

  public void removeAll() {
    synchronized ( list ) {
      map.clear();
      list.clear();
      setChanged(true);
    }
  }


  // remove the first element
  public boolean removeFirst() {
    // Calls remove while holding the list's monitor; Java monitors are reentrant, so the nested
    // synchronized block proceeds.
    boolean ok = false;
    synchronized ( list ) {
      if (!list.isEmpty() ) {
        C first = getWithRow( 0 );
        ok = remove(first);
      }
      return ok;
    }
  }


  public boolean isInside(C obj) {
    return (obj == null) ? false : isInside(obj.getId());
  }

  public boolean isInside(Long id) {
    if (id == null) return false;
    synchronized ( list ) {
      return map.containsKey(id);
    }
  }


  ////////////////////////////////////////////////////////////////////
  // get, set

  public int size() {
    synchronized ( list ) {
      return list.size();
    }
  }

  public boolean isEmpty() {
    synchronized ( list ) {
      return list.isEmpty();
    }
  }

  public C getWithId(Long id) {
    if ( id == null ) return null;
    synchronized ( list ) {
      return map.get(id);
    }
  }

  public C getWithRow(final int row) {
    synchronized ( list ) {
      if (row >= 0 && row < list.size()) return list.get(row);
      else return null;
    }
  }

  /**
   * Returns -1 when the id is null or not present; indexOf walks the list, so the cost grows with
   * its size.
   */
  public int getRowWithId (Long id) {
    int row = -1;

    C obj = getWithId( id );
    if ( obj != null ) {
      synchronized ( list ) {
        row = list.indexOf( obj );
      }
    }
    return row;
  }

  /**
   * Return the live internal map and list; changes made through them skip the changed flag and can
   * leave map and list out of step.
   */
  public Map<Long, C> getMap() {
    return map;
  }

  public ArrayList<C> getList() {
    return list;
  }


  ////////////////////////////////////////////////////////////////////
  // ICoreObject
  //
  @Override
  public boolean isValid() {
    // Checks the map/list pairing: equal sizes, and each list element valid and mapped by its id
    // to that same instance.
    boolean ok = false;
    if ( list.size() == map.size() ) {
      ok = true;
      for ( C obj : list ) {
        if ( obj==null || !obj.isValid() || !map.containsKey(obj.getId()) || map.get(obj.getId()) != obj) {
          ok = false;
          break;
        }
      }
    } // same size
    return ok;
  }


  @Override
  public String toString () {
    synchronized ( list ) {
      String str = "ListMng sz="+ list.size() +";";
      for ( C core : list ) {
        str += core + ";" ;
      }
      return str;
    }
  }

  public boolean jsonParse(JSONObject jsonObject) {
    return super.jsonParse(jsonObject);
  }

  // create and add one element per json object in the array
  public boolean jsonParse(JSONArray jsonArray) {

    // Elements whose own jsonParse fails, or whose id is already present, are skipped without
    // notice, and the method returns true regardless.
    Iterator<JSONObject> i = jsonArray.iterator();
    while (i.hasNext()) {
      JSONObject jso        = i.next();
      C coreObj = createObject ();
      if ( coreObj.jsonParse(jso)) {
        add( coreObj );
      }
    }

    return true;
  }

  /**
   * Returns null here, so jsonParse(JSONArray) needs a subclass that returns a new element.
   */
  public C createObject () {
    return (null);
  }



  /**
   * Emits only this object's own id, name and property, not the elements.
   */
  public Object jsonGetData() {
    return super.jsonGetData();
  }


  public void sortByIds() {
    synchronized ( list ) {
      // Reorders only the list, by compareTo and so by id; the map is unaffected.
      Collections.sort (list);
    }
  }


  public boolean isChanged() {
    return changed;
  }


  public void setChanged(boolean changed) {
    this.changed = changed;
  }


  @Override
  public boolean isEqual(IListMng<C> other) {

    // Needs equal sizes and each element found by id in other; names and order are not compared,
    // so lists with ids [1,2] and [2,1] are equal.
    boolean same = false;

    synchronized ( list ) {
      if ( this.size() == other.size()) {
        same = true;
        for ( C coreObject : list ) {
          if ( other.isInside( coreObject ) == false ) {
            same = false;
            break;
          }
        } // for
      } // if
    }

    return same;
  }


} // class
