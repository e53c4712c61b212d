package com.minonix.iportal.search;

import java.io.Serializable;

/** A contact found by the portal search. */
public class SearchSimpleUser implements Serializable {
    public String userId;
    public String userName;
    public String deptName;
}
