/*
 * Describes a clan: size, points, description, join type, country and badge indices, two trophy
 * values, and updateFrom another clan.
 */
package com.velberel.interfaces;

import com.velberel.elelement.clan.Clan;

public interface IClan extends ICoreObject {
	public void updateFrom(IClan clan2);

	public int getSize();

	public int getPoint();

	public String getDesc();

	public Clan.ClanJoinType getJoinType();

	public int getCountryIdx();

	public int getTrophy0();

	public int getTrophy1();

	public int getBadgeIdx();
}
