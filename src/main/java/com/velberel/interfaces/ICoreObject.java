/*
 * Base contract combining id and name, validity, JSON, isEqual and ordering, plus a Long property
 * and sameId.
 */
package com.velberel.interfaces;

public interface ICoreObject extends IHasId, IIsValid, IJSon, IEquals<ICoreObject>, Comparable<ICoreObject>{
    public void setProperty(Long property);
    public Long getProperty();
    public boolean sameId(ICoreObject c);
}
