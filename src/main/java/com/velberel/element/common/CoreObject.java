/*
 * Holds the id, name and optional numeric property of a data object and moves them to and from
 * JSON maps under Cmd.KEY_ID, KEY_NAME and KEY_PROPERTY. jsonParse overwrites all three fields,
 * jsonUpdate merges into a matching object, and jsonGetData writes them back out.
 */
package com.velberel.element.common;

import com.velberel.interfaces.ICoreObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class CoreObject implements ICoreObject  {

  // Properties (core)
  private Long   id;
  private String name;

  // Property
  private Long  property;



  //////////////////////////////////////////////////////////////
  // get, set

  public Long getProperty() {
    return property;
  }

  public void setProperty(Long property) {
    this.property = property;
  }

  public String toString () {
    return id + "; " + name;
  }

  /////////////////////////////////////////////////////////////////////
  // get, set
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


  ////////////////////////////////////////////////////////////////////
  // implement ICoreObject
  @Override
  public boolean isValid() {
    // Valid only with a non-negative id and a non-empty name; the property may be null.
    return ( id != null && id >= 0 && name != null && name.length() > 0 );
  }


  @Override
  public boolean jsonParse(JSONObject jsonObject) {
    // Absent keys set the field to null, so a parse fully replaces earlier values; the result is
    // true whatever was found.
    setId( (Long) jsonObject.get( Cmd.KEY_ID ));
    setName( (String) jsonObject.get( Cmd.KEY_NAME ));
    setProperty( ((Long) jsonObject.get( Cmd.KEY_PROPERTY )));
    return true;
  }


  @Override
  public Object jsonGetData() {
    Map jsonObject = new LinkedHashMap();
    jsonGetData( jsonObject );
    return jsonObject;
  }

  /**
   * Returns null if the map is null or its id is missing or differs from this id; otherwise it
   * copies whichever name and property are present, keeps the old ones for absent keys, and
   * returns this.
   */
  public CoreObject jsonUpdate(JSONObject jsonObject) {
    CoreObject coreObject = this;

    if ( jsonObject == null ) coreObject = null;
    else {
      Long id = (Long) jsonObject.get( Cmd.KEY_ID );
      if ( id == null || !id.equals(this.id)) coreObject = null;
      else {

        String name = (String) jsonObject.get( Cmd.KEY_NAME );
        if ( name != null ) 
          setName(name);
       
        Long property = (Long) jsonObject.get( Cmd.KEY_PROPERTY);
        if  ( property != null ) 
          setProperty( property );

        }
    }
    return coreObject;
  }


  @Override
  public void jsonGetData(Map map) {
    // The id entry is written even when null, while name and property are left out when null.
    map.put ( Cmd.KEY_ID, getId() );

    if ( getName() != null )
      map.put ( Cmd.KEY_NAME, getName() );

    if ( getProperty() != null )  map.put ( Cmd.KEY_PROPERTY, getProperty() );
  }


  // compare id
  @Override
  public int compareTo(ICoreObject o) {
    // Orders by id alone; this object's id must be set.
    return ( getId().compareTo(o.getId() ) );
  }


  @Override
  public boolean sameId(ICoreObject o) {
    return ( o != null &&  getId() != null && getId().equals(o.getId()) );
  }


  /**
   * Compares id and name but not property; this object's id and name must be non-null.
   */
  public boolean isEqual(ICoreObject other) {
    boolean ok = false;
    if ( getId().equals(other.getId()) && getName().equals(other.getName())) {
      ok = true;
    }
    return ok;
  }


}
