/*
 * Stores one side's attacks as a map from an attacked piece's mask bit to the OR of its attackers'
 * mask bits. Callers narrow these maps with key-only intersection and subtraction, then read their
 * OR summaries.
 */
package com.velberel.xq.chess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttackBits {

	public Map<Integer, Integer> map = new HashMap<Integer, Integer>();
    
    public AttackBits copy() {
    	AttackBits copy = new AttackBits();
    	copy.map.putAll(this.map);
    	return copy;
    }

    /**与that求交集：从自身删除that中没有的键，忽略值
     */
    public void intersection(AttackBits that) {
        // Keys are gathered first and removed afterwards, because removing from the map while
        // iterating keySet would make the iterator throw ConcurrentModificationException.
        List<Integer> removeList = new ArrayList<Integer>();
        for (Integer key : this.map.keySet()) {
        	if (!that.map.containsKey(key)) {
        		removeList.add(key);
        	}
        }
        for (Integer key:removeList) {
        	this.map.remove(key);
        }
    }
    
    /**
     * Removes every key present in that, whatever its value.
     */
    public void subtract(AttackBits that) {
        for (Integer key : that.map.keySet()) {
        	if (this.map.containsKey(key)) {
        		this.map.remove(key);
        	}
        }
    }

    /** map中的键和值都必须含有掩码位（高16位），且不能含有棋子位（低16位）
	 */
    public boolean isValid() {
    	for (Integer key : this.map.keySet()) {
    		if ((key & 0xFFFF0000) == 0) {
    			return false;
    		}
    		if ((key & 0xFFFF) != 0) {
    			return false;
    		}
    		Integer attackers = this.map.get(key);
    		if (attackers == null) {
    			return false;
    		}
    		if ((attackers & 0xFFFF0000) == 0) {
    			return false;
    		}
    		if ((attackers & 0xFFFF) != 0) {
    			return false;
    		}
    	}
        return true;
    }
    
    @Override
    public String toString() {
        return "map sz=" + map.size();
    }

    /**
     * ORs all keys together and gives 0 for an empty map; for example, keys 0x10000 and 0x20000
     * give 0x30000.
     */
    public int attacked() {
        Integer bits = 0;
        for (Integer key : this.map.keySet()) {
        	bits |= key;
        }
        return bits;
    }

    /**
     * Same OR over the values, giving every piece that takes part in any attack.
     */
    public int attackers() {
        Integer bits = 0;
        for (Integer key : this.map.keySet()) {
        	bits |= this.map.get(key);
        }
        return bits;
    }
}
