/*
 * Clan record filled from a JSON object with short keys. jsonParse lets the base class read the
 * shared fields and, only if that succeeds, reads badge, country, size, points, two trophy counts,
 * join type and description. Absent keys keep the current value, except the badge, which falls
 * back to 0. jsonGetData writes back only the base fields plus the badge, and updateFrom copies
 * every field from another clan with the same id.
 */
package com.velberel.elelement.clan;

import com.velberel.element.common.CoreObject;
import com.velberel.interfaces.IClan;

import java.util.Map;

import org.json.simple.JSONObject;

public class Clan extends CoreObject implements IClan {
    /**
     * Join policy. get maps an index to a value: get(1) is InviteOnly, while get(-1) or get(3)
     * falls back to AnyoneCanJoin.
     */
    public enum ClanJoinType {
        AnyoneCanJoin, InviteOnly, Closed;
        static ClanJoinType allClanJoinType[] =
            {AnyoneCanJoin, InviteOnly, Closed};
        public static ClanJoinType get(int k) {
            return k < 0 || k >= allClanJoinType.length? AnyoneCanJoin : allClanJoinType[k];
        }
    };

    /**
     * Stays -1 until set; jsonParse always stores a badge, using 0 when the key is absent.
     */
    private int badgeIdx = -1;
    private String desc;
    private int size;
    private int point;
    private int countryIdx;
    private int trophy0;
    private int trophy1;
    private ClanJoinType joinType = ClanJoinType.AnyoneCanJoin;

    @Override
    public int getBadgeIdx() {
        return badgeIdx;
    }

    public void setBadgeIdx(int badgeIdx) {
        this.badgeIdx = badgeIdx;
    }

    @Override
    public boolean jsonParse(JSONObject jsonObject) {
        boolean validData;
        if (super.jsonParse(jsonObject)) {
            // json-simple parses whole numbers as Long, hence the casts; a non-integer value here
            // would throw ClassCastException.
            Long bid = (Long) jsonObject.get("bad");
            if (bid == null) bid = 0l;
            setBadgeIdx(bid.intValue());

            Long loc = (Long) jsonObject.get("loc");
            if (loc != null) setCountryIdx(loc.intValue());

            Long sz = (Long) jsonObject.get("sz");
            if (sz != null) setSize(sz.intValue());

            Long pt = (Long) jsonObject.get("pt");
            if (pt != null) setPoint(pt.intValue());

            Long t0 = (Long) jsonObject.get("trp0");
            if (t0 != null) setTrophy0(t0.intValue());

            Long t1 = (Long) jsonObject.get("trp1");
            if (t1 != null) setTrophy1(t1.intValue());

            Long jot = (Long) jsonObject.get("jot");
            // Unknown join type codes become AnyoneCanJoin via ClanJoinType.get.
            if (jot != null) setJoinType(ClanJoinType.get(jot.intValue()));

            String des = (String) jsonObject.get("des");
            if (des != null) setDesc(des);
            validData=true;
        } else {
            validData=false;
        }
        return validData;
    }

    @Override
    public void jsonGetData(Map data) {
        super.jsonGetData(data);
        // Only the badge is added on top of the base fields; the other properties are not written.
        data.put("bad", getBadgeIdx());
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    @Override
    public int getCountryIdx() {
        return countryIdx;
    }

    public void setCountryIdx(int countryIdx) {
        this.countryIdx = countryIdx;
    }

    @Override
    public int getTrophy0() {
        return trophy0;
    }

    public void setTrophy0(int trophy0) {
        this.trophy0 = trophy0;
    }

    @Override
    public int getTrophy1() {
        return trophy1;
    }

    public void setTrophy1(int trophy1) {
        this.trophy1 = trophy1;
    }

    @Override
    public ClanJoinType getJoinType() {
        return joinType;
    }

    public void setJoinType(ClanJoinType joinType) {
        this.joinType = joinType;
    }

    @Override
    public void updateFrom(IClan other) {
        // The do/while(false) block lets break skip all copies when other is null or has a
        // different id. This clan's getId() must not be null.
        do {
            if (other == null || !getId().equals(other.getId())) break;
            // A null name is ignored, but a null description does overwrite the current one.
            if (other.getName() != null) setName(other.getName());
            setDesc(other.getDesc());
            setBadgeIdx(other.getBadgeIdx());
            setJoinType(other.getJoinType());
            setTrophy0(other.getTrophy0());
            setTrophy1(other.getTrophy1());
            setCountryIdx(other.getCountryIdx());
            setPoint(other.getPoint());
            setSize(other.getSize());
        } while (false);
    }

}
