/*
 * Bundles one navigation request: a NavigationType plus whatever ids, animation list, back-stack
 * flag, arguments or Context the chosen constructor takes. Fields that constructor skips stay 0,
 * false or null, so readers must know which form produced the event before trusting a field.
 */
package com.peldafen.passenger.events;

import android.content.Context;
import android.os.Bundle;

import com.peldafen.passenger.data.NavigationType;

import java.util.ArrayList;

public class NavigationEvent {

    public NavigationType mType;
    public int mContainerId;
    public int mStringId;
    public ArrayList<Integer> mStringIds;
    public Context mContext;
    public boolean mAddBackstack;
    public ArrayList<Integer> mAnimList;
    public Bundle mArgs;


    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animlist, boolean addBackStack) {
        mType = type;
        mContainerId = containerId;
        mAnimList = animlist;
        mStringId = stringId;
        mAddBackstack = addBackStack;
    }

    public NavigationEvent(NavigationType type, int stringId, int containerId, ArrayList<Integer> animlist, boolean addBackStack, Bundle args) {
        mType = type;
        mContainerId = containerId;
        mAnimList = animlist;
        mStringId = stringId;
        mAddBackstack = addBackStack;
        mArgs = args;
    }


    /**
     * Sets mStringIds instead of mStringId, which stays 0.
     */
    public NavigationEvent(NavigationType type, ArrayList<Integer> stringIds, int containerId, ArrayList<Integer> animlist, boolean addBackStack) {
        mType = type;
        mContainerId = containerId;
        mAnimList = animlist;
        mStringIds = stringIds;
        mAddBackstack = addBackStack;
    }


    /**
     * Takes no animation list or arguments, so mAnimList and mArgs stay null.
     */
    public NavigationEvent(NavigationType type, int stringId, int containerId, boolean addBackStack) {
        mType = type;
        mContainerId = containerId;
        mStringId = stringId;
        mAddBackstack = addBackStack;
    }

    /**
     * Only the type is set; every other field keeps its default.
     */
    public NavigationEvent(NavigationType type){
        mType = type;
    }

    /**
     * The only constructor that sets mContext; it takes no container id, so mContainerId stays 0.
     */
    public NavigationEvent(NavigationType type, int stringId, Context context){
        mType = type;
        mStringId = stringId;
        mContext = context;
    }
}
