/*
 * Holds an account number together with its list of base service names.
 */
package com.evrinix.biz.silkup.model;

import java.util.ArrayList;
import java.util.List;

public class BundleAccount {

    private String accountNumber;
    private List<String> baseServices;


    public BundleAccount() {
        // Starts with an empty list, so getBaseServices does not return null for an object built
        // this way.
        baseServices = new ArrayList<String>();
    }

    public BundleAccount(String accNumber, List<String> services) {
        accountNumber = accNumber;
        // Keeps the caller's list itself, so later changes to that list show through
        // getBaseServices.
        baseServices = services;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public List<String> getBaseServices() {
        return baseServices;
    }

}
