package com.velberel.elelement.clan;

import com.velberel.element.common.ListMng;

/**
 * Typed ListMng for Clan or any subclass; it adds no members of its own.
 */
public class ClanMng<C extends Clan> extends ListMng<C> {

}
