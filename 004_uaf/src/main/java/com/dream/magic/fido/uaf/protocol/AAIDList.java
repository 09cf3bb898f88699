package com.dream.magic.fido.uaf.protocol;

import java.util.ArrayList;

/**
 * Class represents methods and its functionality.<br>
 * 
 * 
 */
public class AAIDList {
    private ArrayList<String> aaidList;

    public AAIDList() {
        this.aaidList = new ArrayList<String>();
    }

    /** Methods to initialize the member */
    public AAIDList(String[] aaids) {
        // aaids must not be null. Order and duplicates are kept.
        aaidList = new ArrayList<String>();
        for (int i = 0; i < aaids.length; i++) {
            aaidList.add(aaids[i]);
        }
    }

    public void addAAID(String aaid) {
        aaidList.add(aaid);
    }

    /** Methods to provide AAIDs to the specified policy */
    public void addAAIDs(String[] aaids) {
        for (int i = 0; i < aaids.length; i++) {
            addAAID(aaids[i]);
        }
    }

    public void removeAAID(String aaid) {
        // Removes only the first equal entry, so a duplicate stays in the list.
        aaidList.remove(aaid);
    }

    public String getAAID(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
        return aaidList.get(index);
    }

    public int size() {
        return aaidList.size();
    }

    public boolean isEmpty() {
        return aaidList.isEmpty();
    }

    /** Methods to hold the AAIDs */
    public String[] toArray() {
        // Returns a new array, so changes to it do not affect the list.
        return aaidList.toArray(new String[aaidList.size()]);
    }
}
