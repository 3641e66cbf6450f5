/*
 * Holds an event's id and name together with two lists of strings, one filled through addTrue and
 * one through addFalse. The getters return the lists themselves, so callers see and can change
 * later additions.
 */
package ru.almelor.and.app.flashoncallplus;

import java.util.ArrayList;

public class EventOtherApp {

    private ArrayList<String> listTrue;
    private ArrayList<String> listFalse;
    private int id;
    private String name;

    public EventOtherApp(int id, String name) {
        this.id = id;
        this.name = name;
        listTrue = new ArrayList<String>();
        listFalse = new ArrayList<String>();
        // Both lists are new and already empty at this point.
        listTrue.clear();
        listFalse.clear();
    }

    public void addTrue(String str) {
        listTrue.add(str);
    }

    public void addFalse(String str) {
        listFalse.add(str);
    }

    public ArrayList<String> getListTrue() {
        return listTrue;
    }

    public ArrayList<String> getListFalse() {
        return listFalse;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
