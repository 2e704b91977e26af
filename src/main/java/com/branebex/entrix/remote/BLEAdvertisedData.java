/*
 * Holds a list of UUIDs and a name, both set once in the constructor and returned as given by the
 * getters.
 */
package com.branebex.entrix.remote;

import java.util.List;
import java.util.UUID;

public class BLEAdvertisedData{
    private List<UUID> mUuids;
    private String mName;

    public BLEAdvertisedData(List<UUID> uuids, String name){
        mUuids = uuids;
        mName = name;
    }

    public List<UUID> getUuids(){
        return mUuids;
    }

    public String getName(){
        return mName;
    }

}
