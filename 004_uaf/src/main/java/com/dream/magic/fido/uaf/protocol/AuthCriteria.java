package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;

import java.util.ArrayList;

/**
 * Class represents methods ad its functionality.<br>
 * 
 * 
 */
public class AuthCriteria {
    private ArrayList<MatchCriteria> criteria;

    public AuthCriteria() {
        this.criteria = new ArrayList<MatchCriteria>();
    }

    public AuthCriteria(ArrayList<MatchCriteria> authcriteria) {
        // Keeps the given list itself, so later changes made through either reference are seen by
        // both.
        this.criteria = authcriteria;
    }

    /** Methods to pass criteria array */
    public AuthCriteria(MatchCriteria[] criteriaArray) {
        this.criteria = new ArrayList<MatchCriteria>();
        for (MatchCriteria mc : criteriaArray) {
            this.criteria.add(mc);
        }
    }

    public void addMatchCriteria(MatchCriteria mc) {
        this.criteria.add(mc);
    }

    public void removeAuthPolicy(MatchCriteria mc) {
        // Removes the first element equal to mc, if there is one.
        this.criteria.remove(mc);
    }

    public MatchCriteria getMatchCriteria(int index) {
        return this.criteria.get(index);
    }

    public int size() {
        return this.criteria.size();
    }

    public boolean isEmpty() {
        return this.criteria.isEmpty();
    }

    /** Methods to convert the criteria list to an array */
    public MatchCriteria[] toArray() {
        return (MatchCriteria[]) this.criteria
                .toArray(new MatchCriteria[this.criteria.size()]);
    }

    /** Methods to return criteria */
    public ArrayList<MatchCriteria> getAuthCriteria() {
        // Returns the live list, not a copy.
        return this.criteria;
    }

    /** Methods to get a string to describe JSON String */
    public String toJSON() {
        MatchCriteria[] criteriaArray = this.toArray();
        // Serialized as a bare JSON array of criteria, which is the shape fromJSON expects.
        String authcriteria = GJson.gson.toJson(criteriaArray);
        return authcriteria;
    }

    /** Methods to build the criteria from a JSON array string */
    public static AuthCriteria fromJSON(String authcriteria) {
        // Returns a new object on each call. The criteria keep the order of the JSON array.
        MatchCriteria[] criteriaArray = GJson.gson.fromJson(authcriteria,
                MatchCriteria[].class);
        return new AuthCriteria(criteriaArray);
    }
}
