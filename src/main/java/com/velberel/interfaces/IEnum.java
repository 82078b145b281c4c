/*
 * Enum-like lookup by Long id or by name, returning an IEnum.
 */
package com.velberel.interfaces;

public interface IEnum extends IHasId {
    public IEnum get(Long id);
    public IEnum get(String name);
}
